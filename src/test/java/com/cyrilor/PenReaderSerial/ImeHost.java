/*
 * Simulates the Android system around an input method, so tests can drive a service as a device
 * would. createService builds and attaches the service, newEditor gives it an editor to type into,
 * and connect binds the two and draws the service's window once. stroke and the key helpers then
 * feed it events. idle runs the main looper's posted work. settle also waits on the wall clock,
 * for work that runs on other threads. Every helper expects to run on the main looper of a
 * Robolectric test.
 */
package com.cyrilor.PenReaderSerial;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, for the tests and the start: what Android does around the app (the service's
 * creation, the editor bound to the input method, the window drawn, the finger on the screen, the
 * device's storage size). It plays no part of the app.
 */
public final class ImeHost {
	private ImeHost() {}

	public static void idle() {
		// Runs every message already queued on the main looper, so posted callbacks and layout
		// passes finish before the caller checks anything.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives the device's data partition free room, as a phone has. */
	public static void setFreeStorage(long bytes) {
		// Counts the room in 4096-byte blocks, with one more block in total than are free, so the
		// total is never zero. For 64 MiB that is 16384 free blocks and 16385 in all; for 0 bytes
		// it is 0 free blocks and 1 in all.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (bytes / 4096) + 1,
				(int) (bytes / 4096), (int) (bytes / 4096));
	}

	/** Creates a service as ActivityThread does, with its own context whose outer context it is. */
	public static <T extends Service> T createService(Class<T> cls) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		T service = cls.getDeclaredConstructor().newInstance();
		// Gives the service a context of its own, built from the application's base context and
		// configuration, rather than sharing the application's context.
		Context base = app.getBaseContext().createConfigurationContext(app.getResources().getConfiguration());
		// Makes the service the outer context of its base context, so calls that ask for the outer
		// context get the service back.
		ReflectionHelpers.callInstanceMethod(base, "setOuterContext", from(Context.class, service));
		// Calls the hidden Service.attach by reflection, with no thread, token or activity
		// manager; only the base context, the class name and the application are real.
		ReflectionHelpers.callInstanceMethod(Service.class, service, "attach",
				from(Context.class, base),
				from(ActivityThread.class, null),
				from(String.class, cls.getName()),
				from(IBinder.class, null),
				from(Application.class, app),
				from(Object.class, null));
		// onCreate must come after attach, because any context call it makes needs the base
		// context set.
		service.onCreate();
		idle();
		return service;
	}

	/** An editor on an activity's screen, as the app that the user types into has. */
	public static EditText newEditor(int inputType) {
		// setup() takes the activity through create, start and resume, so its window exists before
		// the editor is placed in it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditText editor = new EditText(activity);
		editor.setInputType(inputType);
		// The editor must be in a window, or requestFocus and onCreateInputConnection later act on
		// a detached view.
		activity.setContentView(editor);
		idle();
		return editor;
	}

	/**
	 * Binds the input method to the editor as the system does and shows its window; then draws
	 * the input method's window once, as the screen does.
	 */
	public static InputMethod connect(InputMethodService ime, EditText editor) {
		InputMethod im = ime.onCreateInputMethodInterface();
		// Robolectric's window manager does not attach the service's window context to a display
		// area; mark it attached as the system would.
		Object controller = ReflectionHelpers.getField(ime, "mController");
		ReflectionHelpers.setField(controller, "mAttachedToDisplayArea", 1);
		// The window token must be attached before showSoftInputWithToken, or the input method has
		// no window to show.
		im.attachToken(new Binder());
		editor.requestFocus();
		EditorInfo info = new EditorInfo();
		// The package name and field id are filled in by hand; onCreateInputConnection then adds
		// the editor's input type and options to the same EditorInfo.
		info.packageName = editor.getContext().getPackageName();
		info.fieldId = editor.getId();
		InputConnection ic = editor.onCreateInputConnection(info);
		// The binding names this test's own uid and pid, so the input method sees the editor as
		// coming from the same process.
		im.bindInput(new InputBinding(ic, new Binder(), Process.myUid(), Process.myPid()));
		im.startInput(ic, info);
		im.showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, new Binder(), null);
		// Idling here lays out the shown window before the draw, so the draw gets real sizes.
		idle();
		// Draws the window once, so every view in it has been through onDraw before the first
		// touch arrives, as on a device.
		draw(ime.getWindow().getWindow().getDecorView());
		idle();
		return im;
	}

	/** Draws a view into a bitmap, as the screen does; returns the bitmap. */
	public static Bitmap draw(View view) {
		View root = view.getRootView();
		// createBitmap rejects a zero width or height, so a view that has not been laid out is
		// still drawn into a 1 x 1 bitmap.
		int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Draws the whole root view, not just the view passed in.
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static void savePng(View view, File file) throws Exception {
		// getParentFile is null for a bare file name, so the file must have a parent directory.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 has no effect.
		draw(view).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * A finger drawing one stroke through the points {x0, y0, x1, y1, ...} on the view, with
	 * steps of at most 5 px between the touch events.
	 */
	public static void stroke(View view, float... xy) {
		// Every event in the stroke shares this down time, which makes them one gesture.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		// xy must hold an even number of values, at least one pair. A single pair gives just a
		// down and an up at the same point.
		for (int i = 2; i < xy.length; i += 2) {
			float dx = xy[i] - xy[i - 2], dy = xy[i + 1] - xy[i - 1];
			// Splits each segment into equal moves of at most 5 px along its longer axis. From
			// (250, 100) to (200, 102), dx is -50, so there are 10 moves of -5 px in x and 0.2 px
			// in y. A segment of zero length gives no moves.
			int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / 5f);
			for (int s = 1; s <= steps; s++) {
				// Sleeping 1 ms before each move gives every move a later event time than the one
				// before it.
				SystemClock.sleep(1);
				view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
						MotionEvent.ACTION_MOVE, xy[i - 2] + dx * s / steps, xy[i - 1] + dy * s / steps, 0));
			}
		}
		// The up event lands on the last point, even when the last segment had no moves.
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
				xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	/** Waits for the recognition timers, which run on their own threads, then idles the looper. */
	public static void settle(long millis) {
		// Uses the wall clock rather than the looper's clock, because the timers on other threads
		// run in real time.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				// Idles the looper every 20 ms, so work those threads post is run while waiting.
				// For 300 ms that is about 15 rounds, and a wait of zero or less runs none.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, without a final idle.
				return;
			}
			idle();
		}
	}
}
