/*
 * Exercises the copybook screens under Robolectric. It covers the languages page, the letter grid
 * with its search and D-pad focus, and the variants screen with usage setting, the magnifier,
 * flings and drawing. One test checks that setting a variant's usage to 2 changes what the input
 * method recognises. Screens are chained with follow, which takes the intent the previous screen
 * started and builds that activity. Cells are reached through the TableLayout, where separators
 * sit between all rows and columns.
 */
package com.cyrilor.PenReaderSerial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The copybook, from its languages page down to a letter's variants. */
@RunWith(RobolectricTestRunner.class)
public class CopyBookTest {

	/**
	 * The controller of the activity follow built most recently.
	 * dpadMovesOverTheGridAndOpensALetter uses it to give the grid window focus.
	 */
	private ActivityController<? extends Activity> last;

	@Before
	public void storage() {
		// Runs before each test: 64 MiB of free storage.
		ImeHost.setFreeStorage(64L * 1024 * 1024);
	}

	/** Starts the screen that from asked for, as Android does. */
	private <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails when the screen that was started is not the expected class.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		last = controller;
		return controller.get();
	}

	private static View child(Activity activity, int index) {
		return ((ViewGroup) ScreensTest.content(activity)).getChildAt(index);
	}

	private static TableLayout table(Activity grid, int index) {
		return (TableLayout) ((ViewGroup) child(grid, index)).getChildAt(0);
	}

	/** The cells of a grid of four columns (separators between them), row by row. */
	private static View cell(TableLayout table, int index) {
		// Rows and cells sit at odd child indexes, with separators at the even ones. Cell 5 is row
		// child 1+2*1 = 3, cell child 1+2*1 = 3.
		return ((TableRow) table.getChildAt(1 + 2 * (index / 4))).getChildAt(1 + 2 * (index % 4));
	}

	private static String letters(PRCopyBookLetter grid) {
		TableLayout table = table(grid, 2);
		StringBuilder shown = new StringBuilder();
		// Removing the leading separator and halving gives the row count, and four cells are read
		// per row. For example, 15 children give (15-1)/2*4 = 28.
		for (int i = 0; i < (table.getChildCount() - 1) / 2 * 4; i++)
			shown.append(((TextView) cell(table, i)).getText());
		return shown.toString();
	}

	private PRCopyBookLetter english() {
		PRCopyBookLang lang = Robolectric.buildActivity(PRCopyBookLang.class).setup().get();
		((ViewGroup) child(lang, 0)).getChildAt(1).performClick();
		SelectCBLang list = follow(lang, SelectCBLang.class);
		ScreensTest.clickRow((ListView) ScreensTest.content(list), 0);
		return follow(list, PRCopyBookLetter.class);
	}

	/** A finger tapping the letter at index of the grid. */
	private static void tap(PRCopyBookLetter grid, int index) {
		ImeHost.idle();
		TableLayout table = table(grid, 2);
		View letter = cell(table, index);
		float x = letter.getLeft() + letter.getWidth() / 2f;
		// The cell's top is relative to its row, so the row's top plus half the cell's height
		// gives y in table coordinates.
		float y = ((View) letter.getParent()).getTop() + letter.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at one point make a tap, not a long press.
		table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		table.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ImeHost.idle();
	}

	/** The D-pad: the system hands each key to the focused window, which moves the focus. */
	private static void dpad(Activity activity, int... keys) {
		for (int key : keys) {
			// Keys go through the view root, so focus moves the way the framework's own focus
			// search moves it rather than being set directly.
			activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			ImeHost.idle();
		}
	}

	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ImeHost.idle();
	}

	private PRCopyBookVariant variantsOf(PRCopyBookLetter grid, int index) {
		tap(grid, index);
		return follow(grid, PRCopyBookVariant.class);
	}

	private static int usage(PRCopyBookVariant variants, int index) {
		// Reads the cell's usage_ field directly.
		return ReflectionHelpers.getField(cell(table(variants, 1), index), "usage_");
	}

	private static void setUsage(PRCopyBookVariant variants, int index, int usage) {
		cell(table(variants, 1), index).performClick();
		// The click opens a usage dialog, and clicking item usage selects it; these tests use 0, 1
		// and 2.
		shadowOf(ScreensTest.latestDialog()).clickOnItem(usage);
	}

	@Test
	public void languagesPageOpensItsListsAndALanguagesGrid() {
		PRCopyBookLang lang = Robolectric.buildActivity(PRCopyBookLang.class).setup().get();
		((ViewGroup) child(lang, 0)).getChildAt(2).performClick();
		SelectCBLang special = follow(lang, SelectCBLang.class);
		assertEquals("Punctuation", ScreensTest.rowText(((ListView) ScreensTest.content(special)).getAdapter(), 1));
		((ViewGroup) child(lang, 0)).getChildAt(3).performClick();
		PRCopyBookLetter macro = follow(lang, PRCopyBookLetter.class);
		ListView symbols = (ListView) child(macro, 0);
		assertEquals("{NAME=Space}", symbols.getAdapter().getItem(0).toString());
		ScreensTest.clickRow(symbols, 3);
		PRCopyBookVariant backspace = follow(macro, PRCopyBookVariant.class);
		assertEquals('\b', backspace.getIntent().getCharExtra(PRCopyBookLetter.SAVE_SYMB_ID, ' '));

		PRCopyBookLetter grid = english();
		// English shows its 26 letters in order, so index 5 is f.
		assertEquals("abcdefghijklmnopqrstuvwxyz", letters(grid));
		assertEquals('f', variantsOf(grid, 5).getIntent().getCharExtra(PRCopyBookLetter.SAVE_SYMB_ID, ' '));
	}

	@Test
	public void searchNarrowsTheGridAndShowsItAllWithoutAMatch() {
		PRCopyBookLetter grid = english();
		EditText search = (EditText) child(grid, 1);
		search.setText("Ex");
		// The search ignores case: "Ex" leaves e and x, so index 1 is x.
		assertEquals("ex", letters(grid));
		assertEquals('x', variantsOf(grid, 1).getIntent().getCharExtra(PRCopyBookLetter.SAVE_SYMB_ID, ' '));
		search.setText("9?");
		// Text that matches no letter brings back the full grid, not an empty one.
		assertEquals("abcdefghijklmnopqrstuvwxyz", letters(grid));
	}

	@Test
	public void dpadMovesOverTheGridAndOpensALetter() {
		PRCopyBookLetter grid = english();
		// Key events move focus only once the window has focus.
		last.windowFocusChanged(true);
		// into the search field, down to the grid, then one right, one down and the centre
		dpad(grid, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
				KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		Intent variants = shadowOf(grid).getNextStartedActivity();
		assertEquals('f', variants.getCharExtra(PRCopyBookLetter.SAVE_SYMB_ID, ' '));
	}

	@Test
	public void usageIsSavedOnLeavingReadBackAndRestored() {
		PRCopyBookLetter grid = english();
		PRCopyBookVariant variants = variantsOf(grid, 5);
		// Usage starts at 0. After leaving and reopening f, the values set before back are read
		// back.
		assertEquals(0, usage(variants, 0));
		setUsage(variants, 0, 2);
		setUsage(variants, 1, 1);
		back(variants);
		variants = variantsOf(grid, 5);
		assertEquals(2, usage(variants, 0));
		assertEquals(1, usage(variants, 1));

		PRCopyBookLang lang = Robolectric.buildActivity(PRCopyBookLang.class).setup().get();
		((ViewGroup) child(lang, 0)).getChildAt(4).performClick();
		ScreensTest.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(0, usage(variantsOf(grid, 5), 0));
	}

	@Test
	public void longPressAnimatesTheMagnifiedVariantAndAFlingTurnsTheLetter() {
		PRCopyBookVariant variants = variantsOf(english(), 5);
		cell(table(variants, 1), 0).performLongClick();
		AlertDialog magnified = ScreensTest.latestDialog();
		assertTrue(magnified.isShowing());
		View copy = ((ViewGroup) shadowOf(magnified).getView()).getChildAt(0);
		// cur_point_to_draw starts at 1. This polls up to 50 times, 20 ms apart, until the
		// animation moves past it.
		for (int i = 0; i < 50 && (int) ReflectionHelpers.getField(copy, "cur_point_to_draw") == 1; i++)
			ImeHost.settle(20);
		assertNotEquals(1, (int) ReflectionHelpers.getField(copy, "cur_point_to_draw"));
		// A click on the magnified copy closes its dialog.
		copy.performClick();
		assertFalse(magnified.isShowing());

		// a fling to the right over the screen's text shows the next letter, to the left the one before;
		// the usage set on the one left reaches the core
		setUsage(variants, 0, 2);
		// Starting at f: +200 gives g, two flings of -200 give f and then e, and +200 returns to
		// f, whose usage 2 must have survived.
		fling(variants, 200);
		assertEquals('g', (char) ReflectionHelpers.getField(variants, "char_to_show"));
		fling(variants, -200);
		fling(variants, -200);
		assertEquals('e', (char) ReflectionHelpers.getField(variants, "char_to_show"));
		fling(variants, 200);
		assertEquals(2, usage(variants, 0));
	}

	@Test
	public void aStrokeOfTwoPointsIsDrawn() {
		// the second variant of f: its bar runs from (16,24) to (38,24) on the 60-unit grid
		View f = cell(table(variantsOf(english(), 5), 1), 1);
		int[] at = new int[2];
		f.getLocationInWindow(at);
		Bitmap shown = ImeHost.draw(f);
		// The sample point lies at 34/60 of the width and 24/60 of the height, inside the bar
		// spanning 16..38, and should be opaque blue.
		assertEquals(0xFF0000FF, shown.getPixel(at[0] + f.getWidth() * 34 / 60, at[1] + f.getHeight() * 24 / 60));
	}

	@Test
	public void aVariantUsedNeverIsLeftOutOfRecognition() throws Exception {
		EditText editor = ImeHost.newEditor(InputType.TYPE_CLASS_TEXT);
		PenReader ime = ImeHost.createService(PenReader.class);
		ImeHost.connect(ime, editor);
		View pane = ime.getWindow().getWindow().getDecorView().findViewById(R.id.input_view);
		// the only variant of v, as a finger draws it on the pane
		float[] v = { 104, 100, 152, 196, 200, 100 };
		ImeHost.stroke(pane, v);
		ImeHost.settle(300);
		// With no usage changed yet, the stroke types "v".
		assertEquals("v", editor.getText().toString());

		PRCopyBookVariant variants = variantsOf(english(), 21);
		// Index 21 of the grid is v. After usage 2 on its only variant, the same stroke still
		// types a character but no longer v.
		setUsage(variants, 0, 2);
		back(variants);
		ImeHost.stroke(pane, v);
		ImeHost.settle(300);
		assertEquals('v', editor.getText().charAt(0));
		assertNotEquals('v', editor.getText().charAt(1));
	}

	/** A finger swiping dx pixels across the top of the screen in 30 ms. */
	private static void fling(Activity activity, float dx) {
		int[] at = new int[2];
		child(activity, 0).getLocationInWindow(at);
		// The swipe is centred on x = 160, 5 px below the top of the first child; for dx = 200 it
		// runs from 60 to 260 in three moves.
		float x = 160 - dx / 2, y = at[1] + 5;
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 3; i++)
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 3, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y, 0));
		ImeHost.idle();
	}
}
