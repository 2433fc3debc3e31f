/*
 * Drives PenReader through ImeHost the way Android does. Each test first sets the preferences and
 * free storage it needs, then calls start, which creates an editor and the service and binds the
 * two. It then writes on the pane with shapes taken from a 60 x 60 grid, or taps buttons, keys and
 * dialog items. Finally it checks the editor's text, the candidate bar's suggestions (read by
 * reflection), the dialogs shown and the activities started. After each test the service's static
 * extraction flag is reset, so the next test starts as a new process would.
 */
package com.cyrilor.PenReaderSerial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** PenReader as Android drives it, on an editor, with a finger on its pane. */
@RunWith(RobolectricTestRunner.class)
public class InputMethodTest {

	// letter shapes on a 60 x 60 grid, as a finger draws them
	static final float[] H = { 18, 6, 18, 44, 18, 32, 23, 24, 31, 21, 38, 24, 41, 31, 41, 44 };
	static final float[] I = { 26, 20, 26, 40, 29, 44, 36, 44 };
	static final float[] T = { 16, 20, 42, 20, 28, 6, 28, 40, 31, 44, 40, 43 };
	static final float[] E = { 18, 33, 41, 33, 40, 26, 34, 21, 26, 20, 19, 24, 16, 32, 18, 40, 25, 45, 34, 45, 41, 41 };
	static final float[] N = { 18, 20, 18, 44, 18, 30, 23, 23, 31, 20, 38, 23, 41, 31, 41, 44 };
	/**
	 * One vertical line. The tests read it as "l" in English and as "1" with numerals or in number
	 * and phone fields.
	 */
	static final float[] LINE_DOWN = { 30, 6, 30, 54 };
	/**
	 * Space gesture: down, then right along the bottom.
	 */
	static final float[] SPACE = { 10, 16, 10, 42, 50, 42 };
	/**
	 * Backspace gesture: a long stroke from right to left, then back toward the middle.
	 */
	static final float[] BACKSPACE = { 52, 28, 8, 28, 30, 38 };
	/**
	 * Enter gesture: down, then left along the bottom.
	 */
	static final float[] ENTER = { 46, 10, 46, 40, 12, 40 };
	/**
	 * Next-language gesture: up, then right along the top.
	 */
	static final float[] NEXT_LANGUAGE = { 12, 50, 12, 12, 50, 12 };

	/**
	 * ime, im and editor are set only by start; every test calls start before it uses them.
	 */
	private PenReader ime;
	private InputMethod im;
	private EditText editor;

	@After
	public void restartProcess() {
		// a new process starts with its statics cleared
		ReflectionHelpers.setStaticField(PenReader.class, "dat_file_or_dict_are_not_extracted", false);
	}

	/**
	 * Storage room must be set before the service is created, because startup extraction checks
	 * it; the editor must exist before connect binds to it.
	 */
	private void start(int inputType, long freeBytes) throws Exception {
		ImeHost.setFreeStorage(freeBytes);
		editor = ImeHost.newEditor(inputType);
		ime = ImeHost.createService(PenReader.class);
		im = ImeHost.connect(ime, editor);
	}

	private void start(int inputType) throws Exception {
		// 64 MiB is 67108864 bytes, which is 16384 free blocks of 4096 bytes.
		start(inputType, 64L * 1024 * 1024);
	}

	private void setPreference(String key, String value) {
		// commit writes the value at once, so it is already in place when start creates the
		// service; values set after start are not checked here.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	private View view(int id) {
		// The pane's views live in the input method's own window, not in the editor's activity.
		return ime.getWindow().getWindow().getDecorView().findViewById(id);
	}

	/** Writes one shape on the pane, scaled from the grid, its left edge at x. */
	private void write(float[] grid, float x, float scale, long wait) {
		// Each point maps to (x + gx * scale, 20 + gy * scale). With the defaults of x 40 and
		// scale 4, H's first point (18, 6) lands at (112, 44), and the grid spans 240 px.
		float[] xy = new float[grid.length];
		for (int i = 0; i < grid.length; i += 2) {
			xy[i] = x + grid[i] * scale;
			xy[i + 1] = 20 + grid[i + 1] * scale;
		}
		ImeHost.stroke(view(R.id.input_view), xy);
		// A wait of 0 lets the next letter follow before any recognition timer ends; this is how
		// the word-mode tests write a whole word.
		ImeHost.settle(wait);
	}

	private void write(float[] grid) {
		write(grid, 40, 4, 300);
	}

	private String text() {
		return editor.getText().toString();
	}

	private String[] candidates() {
		// Reads the suggestions in the order the bar shows them.
		List<String> shown = ReflectionHelpers.getField(ime.mCandidateView.only_vars_view, "mSuggestions");
		return shown.toArray(new String[0]);
	}

	private void tapCandidate(int index) {
		CandidateView bar = ime.mCandidateView.only_vars_view;
		int[] left = ReflectionHelpers.getField(bar, "mWordLeft");
		int[] right = ReflectionHelpers.getField(bar, "mWordRight");
		// Taps the middle of the word's span; a word from 100 to 180 px is tapped at 140, 10 px
		// from the top.
		float x = (left[index] + right[index]) / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 10, 0));
		ImeHost.settle(100);
	}

	private void key(int keyCode, int metaState) {
		// Only a down event is sent, straight to the service, with the given meta state; no key-up
		// follows.
		ime.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
		ImeHost.idle();
	}

	private void restartInput(int inputType) {
		editor.setInputType(inputType);
		// A fresh EditorInfo, filled by onCreateInputConnection with the new input type, starts
		// input again on the same binding.
		EditorInfo info = new EditorInfo();
		im.startInput(editor.onCreateInputConnection(info), info);
		ImeHost.idle();
	}

	private CharSequence languageButton() {
		return ((TextView) view(R.id.button_change_language)).getText();
	}

	private AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void clickDialogItem(int position) {
		ListView items = latestDialog().getListView();
		// getChildAt needs the item laid out as a child; position is also passed as the item id.
		items.performItemClick(items.getChildAt(position), position, position);
		ImeHost.idle();
	}

	@Test
	public void letterModeComposesLettersAndCommitsAPickedDictionaryWord() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		write(H);
		write(I);
		assertEquals("hi", text());
		// The composed "hi" is already in the editor while the dictionary words are offered.
		assertEquals("[hi, high, him, his]", Arrays.toString(candidates()));
		// Index 2 is "him". Picking it replaces the composed "hi" and adds a space.
		tapCandidate(2);
		assertEquals("him ", text());
	}

	@Test
	public void wordModeOffersVariantsAndNoInputDropsTheWord() throws Exception {
		// Pane content "1" gathers the letters written side by side into one word with variants.
		setPreference("pane_content_preference", "1");
		start(InputType.TYPE_CLASS_TEXT);
		// At scale 1.2 each letter is 72 px wide and starts 70 px after the last, at x = 10, 80,
		// 150 and 220, with no wait between them.
		float[][] word = { T, H, E, N };
		for (int i = 0; i < word.length; i++)
			write(word[i], 10 + 70 * i, 1.2f, 0);
		ImeHost.settle(1500);
		assertEquals("then", candidates()[0]);
		assertTrue(Arrays.asList(candidates()).contains("them"));
		assertEquals(View.VISIBLE, ime.mCandidateView.do_not_input.getVisibility());
		tapCandidate(Arrays.asList(candidates()).indexOf("them"));
		assertEquals("them ", text());

		for (int i = 0; i < word.length; i++)
			write(word[i], 10 + 70 * i, 1.2f, 0);
		ImeHost.settle(1500);
		assertEquals("then", candidates()[0]);
		// Dropping the word leaves the text from the last pick unchanged.
		ime.mCandidateView.do_not_input.performClick();
		ImeHost.settle(100);
		assertEquals("them ", text());

		// the pane goes on with the next word
		write(H, 10, 1.2f, 0);
		write(I, 80, 1.2f, 0);
		ImeHost.settle(1500);
		assertEquals("hi", candidates()[0]);
		tapCandidate(0);
		assertEquals("them hi ", text());

		// a strike-out deletes a letter; one too short to strike out is written instead
		ImeHost.stroke(view(R.id.input_view), 250, 100, 200, 102, 150, 104);
		ImeHost.settle(100);
		assertEquals("them hi", text());
		// A 30 px stroke is too short to delete, so it is read as a one-letter candidate.
		ImeHost.stroke(view(R.id.input_view), 200, 100, 170, 101);
		ImeHost.settle(1500);
		assertEquals("them hi", text());
		assertEquals(1, candidates()[0].length());
	}

	@Test
	public void backKeyTakesTheBestVariantAndLeavesAnEmptyPaneAlone() throws Exception {
		// Pane content "4" also collects a word's variants; this test checks the back key against
		// them.
		setPreference("pane_content_preference", "4");
		start(InputType.TYPE_CLASS_TEXT);
		// With nothing on the pane, back is still consumed and nothing is typed.
		assertTrue(ime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("", text());
		write(H, 10, 1.2f, 0);
		write(I, 80, 1.2f, 0);
		ImeHost.settle(1500);
		assertEquals("hi", candidates()[0]);
		// With variants shown, back commits the first one plus a space.
		ime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ImeHost.idle();
		assertEquals("hi ", text());
	}

	@Test
	public void gesturesDeleteSpaceBreakAndSwitchLanguage() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		write(H);
		write(I);
		// a strike-out from right to left deletes a letter
		ImeHost.stroke(view(R.id.input_view), 250, 100, 200, 102, 150, 104);
		ImeHost.settle(100);
		assertEquals("h", text());
		write(I);
		// Backspace drawn as a shape removes the "i" just composed.
		write(BACKSPACE);
		assertEquals("h", text());
		write(SPACE);
		assertEquals("h ", text());
		// with nothing composed, the strike-out deletes from the editor
		ImeHost.stroke(view(R.id.input_view), 250, 100, 200, 102, 150, 104);
		ImeHost.settle(100);
		assertEquals("h", text());
		write(I);
		write(ENTER);
		write(H);
		// The enter gesture puts a line break between the words.
		assertEquals("hi\nh", text());
		write(NEXT_LANGUAGE);
		assertEquals(" 123 ", languageButton().toString());
	}

	@Test
	public void hardwareKeysReachTheEditor() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		key(KeyEvent.KEYCODE_A, 0);
		key(KeyEvent.KEYCODE_B, 0);
		assertEquals("ab", text());
		key(KeyEvent.KEYCODE_DEL, 0);
		assertEquals("a", text());
		// Shift pressed alone capitalises only the next letter, so "d" stays lower case.
		key(KeyEvent.KEYCODE_SHIFT_LEFT, 0);
		key(KeyEvent.KEYCODE_B, 0);
		key(KeyEvent.KEYCODE_D, 0);
		assertEquals("aBd", text());
		key(KeyEvent.KEYCODE_2, 0);
		assertEquals("aBd2", text());
		// a capital C is a letter, not a delete; a key with no character is left to the system
		key(KeyEvent.KEYCODE_C, KeyEvent.META_SHIFT_ON);
		assertEquals("aBd2C", text());
		// A key that gives no character returns false, leaving it to the system.
		assertFalse(ime.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals("aBd2C", text());
	}

	@Test
	public void languageButtonCyclesAndItsLongPressOpensTheMenu() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		Button language = (Button) view(R.id.button_change_language);
		assertEquals(" En ", languageButton().toString());
		language.performClick();
		assertEquals(" 123 ", languageButton().toString());
		write(LINE_DOWN);
		assertEquals("1", text());
		language.performClick();
		assertEquals(" En ", languageButton().toString());

		// a long press, as the finger does it
		long t = SystemClock.uptimeMillis();
		language.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Advances the looper's clock past the long-press timeout, so the long press fires before
		// the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		language.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		ImeHost.idle();
		AlertDialog menu = latestDialog();
		assertTrue(menu.isShowing());
		// The long press opens the menu without cycling the language.
		assertEquals(2, menu.getListView().getCount());
		assertEquals(" En ", languageButton().toString());
		clickDialogItem(1);
		assertEquals(" 123 ", languageButton().toString());
	}

	@Test
	public void numberAndPhoneFieldsWriteDigits() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		write(LINE_DOWN);
		// In a text field the vertical line is read as the letter l.
		assertEquals("l", text());
		restartInput(InputType.TYPE_CLASS_NUMBER);
		editor.setText("");
		write(LINE_DOWN);
		assertEquals("1", text());
		// Number fields hide the language button.
		assertEquals(View.GONE, view(R.id.button_change_language).getVisibility());
		restartInput(InputType.TYPE_CLASS_PHONE);
		editor.setText("");
		write(LINE_DOWN);
		assertEquals("1", text());
	}

	@Test
	public void minimizeMaximizeAndTheOptionsMenu() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		view(R.id.button_minimize).performClick();
		ImeHost.idle();
		assertTrue(view(R.id.button_maximize).isShown());
		// While minimized the service does not ask for fullscreen.
		assertFalse(ime.onEvaluateFullscreenMode());
		// keys typed on the small bar go in at once, with no suggestions
		key(KeyEvent.KEYCODE_A, 0);
		assertEquals("a", text());
		assertFalse(ime.mCandidateView.isShown());
		view(R.id.button_maximize).performClick();
		ImeHost.idle();
		assertTrue(view(R.id.input_view).isShown());
		assertTrue(ime.onEvaluateFullscreenMode());

		// Each menu position is matched with the activity it opens; position 1 is null, so only
		// the menu's size is checked for it.
		String[] opens = { PenReaderSettings.class.getName(), null, ViewHelp.class.getName(),
				EnterSNActivity.class.getName() };
		for (int item = 0; item < opens.length; item++) {
			// The menu is opened again in every round before its item is clicked.
			view(R.id.button_options).performClick();
			ImeHost.idle();
			assertEquals(4, latestDialog().getListView().getCount());
			if (opens[item] == null)
				continue;
			clickDialogItem(item);
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(opens[item], started.getComponent().getClassName());
		}
	}

	@Test
	public void firstStartShowsTheGestureHelpThenTheLanguageChoice() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		// On the first start the gesture help shows first; dismissing it brings up the language
		// choice.
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		help.dismiss();
		ImeHost.idle();
		AlertDialog choice = latestDialog();
		assertNotSame(help, choice);
		assertTrue(choice.isShowing());
		// English off, Numerals on
		clickDialogItem(0);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ImeHost.idle();
		assertEquals("3", PreferenceManager.getDefaultSharedPreferences(ime).getString("languages_to_configuration", ""));

		restartInput(InputType.TYPE_CLASS_TEXT);
		assertEquals(" 123 ", languageButton().toString());
		write(LINE_DOWN);
		assertEquals("1", text());

		// the next start shows neither
		ime.onFinishInputView(true);
		PenReader again = ImeHost.createService(PenReader.class);
		ImeHost.connect(again, ImeHost.newEditor(InputType.TYPE_CLASS_TEXT));
		// Neither dialog returns, so the last dialog shown is still the help, not an AlertDialog.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	public void demoReminderAfterFifteenSymbolsAndAStoredSerialIsRefused() throws Exception {
		setPreference(PenReader.SN_STORED_VALUE, "1234-5678-9ABC");
		// a password field: no prediction, each letter goes straight in
		start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Dismisses the first-start help and then the language choice, so only the reminder can
		// appear later.
		ShadowDialog.getLatestDialog().dismiss();
		ImeHost.idle();
		ShadowDialog.getLatestDialog().dismiss();
		ImeHost.idle();
		// Fourteen letters, alternating H and I, each committed straight away; the fifteenth
		// brings the reminder.
		for (int i = 0; i < 14; i++)
			write(i % 2 == 0 ? H : I, 40, 4, 150);
		assertEquals("hihihihihihihi", text());
		// A password field shows no candidate bar, whether or not one was created.
		assertTrue(ime.mCandidateView == null || !ime.mCandidateView.isShown());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		write(H, 40, 4, 150);
		AlertDialog reminder = latestDialog();
		assertTrue(reminder.isShowing());
		assertEquals(ime.getResources().getStringArray(R.array.demo_version_messages)[0],
				((TextView) shadowOf(reminder).getView()).getText().toString());
		// the serial was refused: the reminder offers its entry
		assertEquals(ime.getString(R.string.enter_serial_number),
				reminder.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The reminder's positive button opens serial entry.
		reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ImeHost.idle();
		assertEquals(EnterSNActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startExtractsTheDataOrSaysThereIsNoRoom() throws Exception {
		start(InputType.TYPE_CLASS_TEXT);
		File files = ime.getFilesDir();
		assertTrue(new File(files, "pprsm.dt").length() > 0);
		assertTrue(new File(files, "En.wlb").length() > 0);
		// The version stored after the first extraction is 1.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(ime).getInt("En-Version", 0));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// an update over older files replaces both of them
		long data = new File(files, "pprsm.dt").length(), dictionary = new File(files, "En.wlb").length();
		Files.write(new File(files, "pprsm.dt").toPath(), "old".getBytes());
		Files.write(new File(files, "En.wlb").toPath(), "old".getBytes());
		// Version 0 marks both files as older, so InitCore must extract them again.
		PreferenceManager.getDefaultSharedPreferences(ime).edit().putInt(PenReader.DAT_FILE_VERSION, 0)
				.putInt(PenReader.ENG_DICT_VERSION, 0).commit();
		PenReader.InitCore(ime);
		assertEquals(data, new File(files, "pprsm.dt").length());
		assertEquals(dictionary, new File(files, "En.wlb").length());
	}

	@Test
	public void noRoomForTheDataShowsTheErrorScreen() throws Exception {
		// Zero bytes gives 0 free blocks, so extraction has no room.
		start(InputType.TYPE_CLASS_TEXT, 0);
		assertFalse(new File(ime.getFilesDir(), "pprsm.dt").exists());
		// The error screen is started as an activity, and its message is passed as an extra.
		Intent error = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ErrorDialogActivity.class.getName(), error.getComponent().getClassName());
		assertEquals(ime.getString(R.string.not_enougth_space_for_data),
				error.getStringExtra(ErrorDialogActivity.ERROR_STRING));
	}
}
