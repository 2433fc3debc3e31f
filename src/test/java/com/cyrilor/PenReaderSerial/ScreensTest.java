/*
 * Robolectric tests that build each screen of the app, reach its views by child position under
 * android.R.id.content and check what a click starts, shows or stores. Each click is followed by
 * ImeHost.idle before any state is read. The static helpers are shared with UserDictionaryTest.
 * The input-method test swaps a recording proxy into a static service cache of the platform, and
 * the @After method clears that cache so the next test reaches the service anew.
 */
package com.cyrilor.PenReaderSerial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The launcher, the settings, the serial entry and the small dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Returns the first child of the content frame, which is the view the activity set as its
	 * content; callers cast it to the layout they expect that screen to build.
	 */
	static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Rows of the launcher and user-dictionary lists are HashMaps whose shown text is under "key";
	 * an adapter holding other items fails this cast.
	 */
	@SuppressWarnings("unchecked")
	static String rowText(ListAdapter adapter, int position) {
		return ((HashMap<String, String>) adapter.getItem(position)).get("key");
	}

	static AlertDialog latestDialog() {
		// An AlertDialog is expected here; a dialog of another class throws ClassCastException.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String started(Activity activity) {
		// This takes the next started intent off the shadow's queue, so each call uses up one
		// start; if nothing was started, the null intent throws NullPointerException.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	static void clickRow(ListView rows, int position) {
		// The row view comes from the adapter itself, and the position is passed as both position
		// and id.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		ImeHost.idle();
	}

	@Test
	public void launcherListsItsRowsAndOpensEachScreen() {
		QuickStart start = Robolectric.buildActivity(QuickStart.class).setup().get();
		ListView rows = (ListView) content(start);
		ListAdapter adapter = rows.getAdapter();
		// The five rows come in a fixed order, and the clicks below rely on those positions.
		assertEquals(5, adapter.getCount());
		assertEquals("Getting started", rowText(adapter, 0));
		assertEquals("Help", rowText(adapter, 1));
		assertEquals("Uninstall", rowText(adapter, 2));
		assertEquals("Enter serial number", rowText(adapter, 3));
		assertEquals("About", rowText(adapter, 4));

		clickRow(rows, 0);
		assertEquals(QuickManualActivity.class.getName(), started(start));
		clickRow(rows, 1);
		assertEquals(ViewHelp.class.getName(), started(start));
		clickRow(rows, 2);
		// The uninstall row starts no component, only ACTION_DELETE with the app's package URI, so
		// it is read as a raw intent rather than through started().
		Intent uninstall = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.cyrilor.PenReaderSerial", uninstall.getDataString());
		clickRow(rows, 3);
		assertEquals(EnterSNActivity.class.getName(), started(start));
		clickRow(rows, 4);
		assertEquals(AboutActivity.class.getName(), started(start));
	}

	@Test
	public void helpPagesLoadFromTheAssetsAndTheManualMovesInItsHistory() throws Exception {
		QuickManualActivity quick = Robolectric.buildActivity(QuickManualActivity.class).setup().get();
		WebView page = (WebView) ((ViewGroup) content(quick)).getChildAt(0);
		assertEquals("file:///android_asset/quick.htm", shadowOf(page).getLastLoadedUrl());
		// Opening and closing the asset throws IOException if quick.htm is not packaged, so the
		// test proves the loaded URL names a real file.
		quick.getAssets().open("quick.htm").close();

		ViewHelp help = Robolectric.buildActivity(ViewHelp.class).setup().get();
		ViewGroup layout = (ViewGroup) content(help);
		ViewGroup buttons = (ViewGroup) layout.getChildAt(0);
		WebView manual = (WebView) layout.getChildAt(1);
		String helpUrl = "file:///android_asset/help.htm", quickUrl = "file:///android_asset/quick.htm";
		assertEquals(helpUrl, shadowOf(manual).getLastLoadedUrl());
		help.getAssets().open("help.htm").close();
		// the web engine shows the page, then the reader follows a link in it
		shadowOf(manual).pushEntryToHistory(helpUrl);
		shadowOf(manual).pushEntryToHistory(quickUrl);
		buttons.getChildAt(0).performClick();
		assertEquals(helpUrl, manual.getUrl());
		buttons.getChildAt(1).performClick();
		assertEquals(quickUrl, manual.getUrl());
	}

	@Test
	public void aboutShowsTheVersionAndTheLinks() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView text = (TextView) ((ViewGroup) content(about)).getChildAt(0);
		// The text is also a Spanned whose two URLSpans come in this order: the support link
		// first, then the site.
		assertTrue(text.getText().toString().startsWith("PenReader 1.0\n"));
		Spanned spanned = (Spanned) text.getText();
		URLSpan[] links = spanned.getSpans(0, spanned.length(), URLSpan.class);
		assertEquals(2, links.length);
		assertEquals("http://localhost/support", links[0].getURL());
		assertEquals("http://localhost/", links[1].getURL());
	}

	static int position(ListView list, CharSequence title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(((Preference) list.getAdapter().getItem(i)).getTitle()))
				return i;
		// No preference with that title ends the test with an AssertionError that names the title.
		throw new AssertionError(title);
	}

	static View clickPreference(Activity settings, String title) {
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		int i = position(list, title);
		View row = list.getAdapter().getView(i, null, list);
		list.performItemClick(row, i, i);
		ImeHost.idle();
		// The row view is returned so callers can look inside custom preference layouts, such as
		// About and Input method.
		return row;
	}

	@Test
	public void settingsShowEveryPreferenceAndOpenTheirScreens() {
		PenReaderSettings settings = Robolectric.buildActivity(PenReaderSettings.class).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (String key : new String[] { "pane_content_preference", "show_suggestions_sample",
				"use_multyletter_autospace", "seek_bar_timeout", "seek_bar_pen_width",
				"pen_color_picker", "bk_color_picker" })
			assertTrue(key, screen.findPreference(key) != null);
		// A value of 30 is already stored once setup has finished, before any preference is
		// touched.
		assertEquals(30, screen.getSharedPreferences().getInt("seek_bar_timeout", 0));

		clickPreference(settings, "Languages");
		assertEquals(ChoseLangActivity.class.getName(), started(settings));
		clickPreference(settings, "Copybook");
		assertEquals(PRCopyBookLang.class.getName(), started(settings));
		clickPreference(settings, "Dictionary versions");
		assertEquals(CheckVersionOfDictionaries.class.getName(), started(settings));
		clickPreference(settings, "Help");
		assertEquals(ViewHelp.class.getName(), started(settings));

		clickPreference(settings, "User dictionary");
		assertEquals("Dictionary language", shadowOf(latestDialog()).getTitle());
		shadowOf(latestDialog()).clickOnItem(1);
		Intent dictionary = shadowOf(settings).getNextStartedActivity();
		assertEquals(PRUserDictionary.class.getName(), dictionary.getComponent().getClassName());
		// The language dialog's position does not equal the language id: item 1 sends
		// SAVE_LANGUAGE_ID 6.
		assertEquals(6, dictionary.getIntExtra("SAVE_LANGUAGE_ID", 0));

		View about = clickPreference(settings, "About");
		assertTrue(((TextView) ((ViewGroup) about).getChildAt(0)).getText().toString().startsWith("PenReader 1.0"));
		// A preference built in code and added after setup must show the same version text as the
		// one already on the screen.
		AboutPreference made = new AboutPreference(settings);
		made.setTitle("About, made in code");
		screen.addPreference(made);
		ImeHost.idle();
		about = clickPreference(settings, "About, made in code");
		assertTrue(((TextView) ((ViewGroup) about).getChildAt(0)).getText().toString().startsWith("PenReader 1.0"));

		// The recording proxy is installed before the row is built and touched, so the service
		// calls the tap makes land in the returned list.
		List<String> system = systemInputMethodCalls();
		ViewGroup ime = (ViewGroup) clickPreference(settings, "Input method");
		long t = SystemClock.uptimeMillis();
		// A down and an up at (5, 5), 50 ms apart, make a tap on the row's first child. The
		// failure message lists every recorded call.
		ime.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ime.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(system.toString(), system.contains("showInputMethodPickerFromClient"));

		// what is chosen there is stored as the input method reads it
		clickPreference(settings, "Pen colour");
		assertEquals(0, latestDialog().getListView().getCheckedItemPosition());
		shadowOf(latestDialog()).clickOnItem(1);
		ImeHost.idle();
		// The pen colour dialog opens with item 0 checked, and item 1 stores 0xFF000000, which as
		// an int is -16777216, the same value getInt returns.
		assertEquals(0xFF000000, screen.getSharedPreferences().getInt("pen_color_picker", 0));
	}

	/**
	 * The static field sServiceCache of this class holds the input method service the app talks
	 * to; the class is loaded by name through reflection.
	 */
	private static final String INVOKER = "android.view.inputmethod.IInputMethodManagerGlobalInvoker";

	@After
	public void systemServiceBack() {
		// the next test reaches the system's input method service anew
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(ScreensTest.class.getClassLoader(), INVOKER),
				"sServiceCache", null);
	}

	/** The system's input method service, which records what the app asks of it. */
	private static List<String> systemInputMethodCalls() {
		// The list is returned live and fills as the app calls the service through the proxy.
		final List<String> calls = new ArrayList<String>();
		Class<?> service = ReflectionHelpers.loadClass(ScreensTest.class.getClassLoader(),
				"com.android.internal.view.IInputMethodManager");
		// The proxy implements the internal IInputMethodManager interface and records each method
		// name. It answers with the default for the return type, such as 0, false or null, so
		// callers that expect a primitive get a value.
		Object proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
				new InvocationHandler() {
					public Object invoke(Object self, Method method, Object[] args) {
						calls.add(method.getName());
						return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
					}
				});
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(ScreensTest.class.getClassLoader(), INVOKER),
				"sServiceCache", proxy);
		return calls;
	}

	@Test
	public void serialEntryRefusesANumberOffersRetryAndCancelAndStoresNothing() {
		EnterSNActivity entry = Robolectric.buildActivity(EnterSNActivity.class).setup().get();
		ViewGroup layout = (ViewGroup) content(entry);
		// In the entry layout, child 1 is the number field and child 2 is the OK button.
		EditText number = (EditText) layout.getChildAt(1);
		Button ok = (Button) layout.getChildAt(2);

		number.setText("ABCD-1234-EFGH");
		ok.performClick();
		AlertDialog refusal = latestDialog();
		assertEquals("The serial number is not correct.",
				((TextView) shadowOf(refusal).getView()).getText().toString());
		// The positive button means retry: the dialog closes, the field is emptied and the screen
		// stays open.
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ImeHost.idle();
		assertFalse(refusal.isShowing());
		assertEquals("", number.getText().toString());
		assertFalse(entry.isFinishing());

		// an empty entry is refused too; cancel leaves the screen
		ok.performClick();
		refusal = latestDialog();
		assertEquals("The serial number is not correct.",
				((TextView) shadowOf(refusal).getView()).getText().toString());
		// The negative button means cancel and finishes the activity. Neither path stores
		// SN_STORED_VALUE.
		refusal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ImeHost.idle();
		assertTrue(entry.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.contains("SN_STORED_VALUE"));
	}

	@Test
	public void errorScreenShowsItsTextAndTheReloadDialogClosesOnItsButton() {
		Intent error = new Intent(RuntimeEnvironment.getApplication(), ErrorDialogActivity.class)
				.putExtra(ErrorDialogActivity.ERROR_STRING, "No room");
		Activity shown = Robolectric.buildActivity(ErrorDialogActivity.class, error).setup().get();
		// ErrorDialogActivity's whole content is a TextView that shows the ERROR_STRING extra.
		assertEquals("No room", ((TextView) content(shown)).getText().toString());

		ReloadDictionariesDialog reload = Robolectric.buildActivity(ReloadDictionariesDialog.class,
				new Intent(RuntimeEnvironment.getApplication(), ReloadDictionariesDialog.class)).setup().get();
		((ViewGroup) content(reload)).getChildAt(1).performClick();
		assertTrue(reload.isFinishing());
	}
}
