/*
 * Robolectric tests that drive PRUserDictionary the way the settings reach it. open builds a
 * settings screen, picks a language in the dictionary dialog and starts the dictionary from the
 * resulting intent. add opens the word dialog through the options menu, and enter types into it
 * and reports any message dialog that replaced it. words reads the list rows back. One test covers
 * adding, editing, deleting and keeping words per language; the other covers each refusal message.
 */
package com.cyrilor.PenReaderSerial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The user dictionary of one language, as the settings open it. */
@RunWith(RobolectricTestRunner.class)
public class UserDictionaryTest {

	/**
	 * The controller is kept so the test can pause, stop and destroy the screen before opening it
	 * again.
	 */
	private ActivityController<PRUserDictionary> controller;
	private PRUserDictionary dictionary;

	@Before
	public void storage() {
		ImeHost.setFreeStorage(64L * 1024 * 1024);
	}

	/** Opens the user dictionary of the language at position in the settings' language list. */
	private void open(int position) {
		// Each call builds a fresh settings screen and replaces both fields. The position selects
		// a row of the language dialog: position 1, for instance, carries SAVE_LANGUAGE_ID 6.
		PenReaderSettings settings = Robolectric.buildActivity(PenReaderSettings.class).setup().get();
		ScreensTest.clickPreference(settings, "User dictionary");
		shadowOf(ScreensTest.latestDialog()).clickOnItem(position);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		controller = Robolectric.buildActivity(PRUserDictionary.class, intent).setup();
		dictionary = controller.get();
	}

	private List<String> words() {
		ListView rows = (ListView) ScreensTest.content(dictionary);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			shown.add(ScreensTest.rowText(rows.getAdapter(), i));
		return shown;
	}

	/** Types the word into the open word dialog and presses OK; returns the message shown, if any. */
	private String enter(String word) {
		AlertDialog entry = ScreensTest.latestDialog();
		((EditText) shadowOf(entry).getView()).setText(word);
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ImeHost.idle();
		AlertDialog shown = ScreensTest.latestDialog();
		// A successful entry leaves the entry dialog as the latest one, so null means it was
		// accepted. Otherwise the title of the newer dialog is the refusal message.
		return shown == entry ? null : String.valueOf(shadowOf(shown).getTitle());
	}

	private String add(String word) {
		shadowOf(dictionary).clickMenuItem(PRUserDictionary.MENU_ITEM_INSERT);
		return enter(word);
	}

	private void clickWord(String word) {
		ScreensTest.clickRow((ListView) ScreensTest.content(dictionary), words().indexOf(word));
	}

	@Test
	public void wordsAreAddedEditedDeletedAndSurviveLeavingTheScreen() {
		open(0);
		assertEquals("[]", words().toString());
		assertEquals(null, add("Zorbix"));
		assertEquals(null, add("blimp"));
		assertEquals(null, add("quuxle"));
		// The list is shown sorted, with "Zorbix" stored in lower case.
		assertEquals("[blimp, quuxle, zorbix]", words().toString());

		clickWord("quuxle");
		// Item 0 of a word's menu is edit; the new word replaces the old one and the list sorts
		// again.
		shadowOf(ScreensTest.latestDialog()).clickOnItem(0);
		assertEquals(null, enter("aardvarkish"));
		assertEquals("[aardvarkish, blimp, zorbix]", words().toString());

		clickWord("blimp");
		// Item 1 of a word's menu is delete, and it needs the positive button of a confirming
		// dialog.
		shadowOf(ScreensTest.latestDialog()).clickOnItem(1);
		ScreensTest.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ImeHost.idle();
		assertEquals("[aardvarkish, zorbix]", words().toString());

		// Back is pressed and the screen is taken down before reopening, so the words must outlast
		// the activity. Language 1 stays empty, which shows that each language keeps its own list.
		dictionary.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dictionary.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		controller.pause().stop().destroy();
		open(0);
		assertEquals("[aardvarkish, zorbix]", words().toString());
		open(1);
		assertEquals("[]", words().toString());
	}

	@Test
	public void eachRefusalShowsItsMessage() {
		open(0);
		// In order, the cases refused are a blank word, a standard word, a repeat that differs
		// only in case, a word with a digit and a single letter.
		assertEquals("The word is empty.", add("  "));
		assertEquals("The word is already in the standard dictionary.", add("the"));
		assertEquals(null, add("zorbix"));
		assertEquals("The word is already in the user dictionary.", add("ZORBIX"));
		assertEquals("The word has symbols that are not in this language.", add("zor9ix"));
		assertEquals("The word is too short or too long.", add("z"));

		// edits are refused alike and leave the word as it was
		clickWord("zorbix");
		shadowOf(ScreensTest.latestDialog()).clickOnItem(0);
		assertEquals("The word is already in the standard dictionary.", enter("then"));
		assertEquals("[zorbix]", words().toString());
	}
}
