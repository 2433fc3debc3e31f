/*
 * Drives the app end to end under Robolectric and prints what each step shows. It starts the local
 * dictionary server and sets free storage, then builds QuickStart and prints its rows. Next it
 * creates the PenReader service on an EditText and dismisses, in order, the two dialogs that
 * appear on first start. Finally it writes two strokes and saves bitmaps. Results go to stdout and
 * PNG files rather than assertions, so only an exception makes it fail.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dictserver.DictionaryServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app with Robolectric as its host (not a test, so a plain `mvn test` skips
 * it):  mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 * It does the host's part only: launches QuickStart, starts the input method on an editor, moves
 * a finger on its pane, and saves each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	public static void main(String[] args) {
		// Running through JUnit puts the Robolectric runner in place; the exit code is 0 only when
		// run succeeded.
		Result r = JUnitCore.runClasses(AppHost.class);
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		DictionaryServer.start();
		// 512 MiB of free storage, enough for the first start to go ahead.
		ImeHost.setFreeStorage(512L * 1024 * 1024);
		File screens = new File("target/screens");

		Activity start = Robolectric.buildActivity(QuickStart.class).setup().get();
		// QuickStart's list is taken as the first child of the content frame.
		ListView rows = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		ImeHost.savePng(rows, new File(screens, "quickstart.png"));
		System.out.print("QuickStart shows:");
		for (int i = 0; i < rows.getChildCount(); i++)
			System.out.print(" [" + ((TextView) rows.getChildAt(i)).getText() + "]");
		System.out.println();

		EditText editor = ImeHost.newEditor(InputType.TYPE_CLASS_TEXT);
		PenReader ime = ImeHost.createService(PenReader.class);
		ImeHost.connect(ime, editor);
		View window = ime.getWindow().getWindow().getDecorView();
		// The gesture help must be dismissed and the looper idled before the language choice
		// appears; getLatestDialog then returns a different dialog.
		Dialog first = ShadowDialog.getLatestDialog();
		System.out.println("first start shows the gesture help: " + (first != null && first.isShowing()));
		first.dismiss();
		ImeHost.idle();
		Dialog languages = ShadowDialog.getLatestDialog();
		System.out.println("then the language choice: " + (languages != first && languages.isShowing()));
		languages.dismiss();
		ImeHost.idle();

		View pane = window.findViewById(R.id.input_view);
		// h, i: the finger on the pane, letter by letter
		write(pane, 18, 6, 18, 44, 18, 32, 23, 24, 31, 21, 38, 24, 41, 31, 41, 44);
		write(pane, 26, 20, 26, 40, 29, 44, 36, 44);
		ImeHost.draw(window);
		ImeHost.savePng(window, new File(screens, "pane.png"));
		System.out.println("the editor shows: \"" + editor.getText() + "\"");
		System.out.println("the pane is " + pane.getWidth() + " x " + pane.getHeight()
				+ "; its language button reads \"" + ((TextView) window.findViewById(R.id.button_change_language)).getText() + "\"");
		ImeHost.savePng(editor, new File(screens, "editor.png"));
		System.out.println("screens saved in " + screens.getAbsolutePath());
	}

	/** One stroke of grid points (60 x 60), drawn 4 times larger on the pane. */
	private static void write(View pane, float... grid) {
		float[] xy = new float[grid.length];
		for (int i = 0; i < grid.length; i++)
			xy[i] = 40 + grid[i] * 4;
		ImeHost.stroke(pane, xy);
		// Settling after every stroke lets it be handled before the next one starts.
		ImeHost.settle(300);
	}
}
