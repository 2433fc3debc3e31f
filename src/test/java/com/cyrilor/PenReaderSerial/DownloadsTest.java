/*
 * Drives dictionary downloads and updates against a local HTTP server on DictionaryServer.PORT.
 * The cases are choosing a language without a dictionary, downloading into the files dir or onto a
 * mounted card, back during a download or after a connection error, a cut-short body, choosing
 * extra charsets, version checks with a reload, and the silent update after a package update. Most
 * tests tap ChoseLangActivity to get the LoadOneDictionary intent, build that activity, press its
 * start button and wait for it to finish. Tests that replace the server with serve start
 * DictionaryServer again in finally, so later tests find the usual one. Calls into the native core
 * confirm that the loaded dictionary is used.
 */
package com.cyrilor.PenReaderSerial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrilor.PenNative.NativeFunctionsHolder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dictserver.DictionaryServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Dictionaries downloaded from the dictionary server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(app);

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for the class; tests that stop it start it again in their finally blocks.
		DictionaryServer.start();
	}

	/** Lets the download threads run and their messages reach the main looper, until done. */
	private static void awaitFinish(Activity activity) {
		// At most 100 settles of 100 ms, about ten seconds; the assertions run after that whether
		// or not the activity finished.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++)
			ImeHost.settle(100);
	}

	/** ChoseLangActivity with a tap on the row of the language at position. */
	private static ChoseLangActivity tapLanguage(ChoseLangActivity chose, int position) {
		ListView list = (ListView) ScreensTest.content(chose);
		// performItemClick runs the activity's listener, which re-reads all checks and calls
		// ApplyLanguages.
		list.performItemClick(null, position, position);
		return chose;
	}

	/** Plays a mounted card with room to spare; gives its folder. */
	private static File mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File card = Environment.getExternalStorageDirectory();
		// Registers total, free and available blocks for the card path, so a free-space check on
		// it finds room.
		ShadowStatFs.registerStats(card, 16385, 16384, 16384);
		return card;
	}

	/**
	 * Plays the dictionary server on its port, giving these versions; it sends each dictionary's
	 * full length but ends the connection after cut bytes (0: sends them all); served counts the
	 * dictionaries asked for.
	 */
	private static HttpServer serve(final String versions, final int cut, final AtomicInteger served) throws IOException {
		DictionaryServer.stop();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", DictionaryServer.PORT), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String name = new File(exchange.getRequestURI().getPath()).getName();
				// The versions text comes from the caller and the sizes are fixed, with "De 535"
				// matching the expected German size. Any other name is read from
				// stubs/dictserver/files.
				byte[] body = name.equals("dict_versions.txt") ? versions.getBytes()
						: name.equals("dict_sizes.txt") ? "En 2808\nDe 535\nFr 438\n".getBytes()
						: Files.readAllBytes(new File("stubs/dictserver/files", name).toPath());
				// The header declares the full length, so writing only cut bytes and closing
				// leaves the client short. For example, 100 of 535.
				exchange.sendResponseHeaders(200, body.length);
				// Only dictionary requests (.wlb) are counted.
				if (name.endsWith(".wlb"))
					served.incrementAndGet();
				exchange.getResponseBody().write(body, 0, name.endsWith(".wlb") && cut > 0 ? cut : body.length);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	/** Starts the input method on an editor, the stored dictionaries version one older than the packaged. */
	private void startAfterAPackageUpdate() throws Exception {
		// Stored version 1 is set before the service starts, so its startup sees the dictionaries
		// as older.
		shp.edit().putInt(PenReader.DICTIONARIES_VERSION, 1).commit();
		ImeHost.setFreeStorage(64L * 1024 * 1024);
		ImeHost.connect(ImeHost.createService(PenReader.class), ImeHost.newEditor(InputType.TYPE_CLASS_TEXT));
	}

	private static String firstText(Activity activity) {
		return ((TextView) ((ViewGroup) ScreensTest.content(activity)).getChildAt(0)).getText().toString();
	}

	@Test
	public void choosingGermanDownloadsItsDictionaryAndTheCoreReloads() {
		ImeHost.setFreeStorage(64L * 1024 * 1024);
		// InitCore runs first, so the core exists and can reload once the download ends.
		PenReader.InitCore(app);
		// Position 1 is German. With no De.wlb yet, the tap yields a load intent instead of
		// storing the choice.
		ChoseLangActivity chose = tapLanguage(Robolectric.setupActivity(ChoseLangActivity.class), 1);
		Intent load = shadowOf(chose).getNextStartedActivityForResult().intent;
		// 535 comes from the line "De 535" of dict_sizes.txt, read by GetDictionariesAttributes.
		assertEquals(535, load.getLongExtra(HardcodedConstants.EXTERNAL_DICTIONARY_SIZE, 0));

		LoadOneDictionary loader = Robolectric.buildActivity(LoadOneDictionary.class, load).setup().get();
		loader.findViewById(R.id.Start_Stop_Load).performClick();
		awaitFinish(loader);
		// After a finished download the loader, not ChoseLangActivity, writes the configuration
		// "6" and De-Version 1.
		assertEquals(6, shadowOf(loader).getResultCode());
		assertEquals(535, new File(app.getFilesDir(), "De.wlb").length());
		assertEquals("6", shp.getString("languages_to_configuration", ""));
		assertEquals(1, shp.getInt("De-Version", 0));

		char[][] words = new char[1][];
		// Activates charset 6 and asks for one word by prefix; finding "danke" shows the core
		// reloaded the new file.
		NativeFunctionsHolder.crSetActiveCharSets(new char[] { 6 }, 0);
		assertEquals(1, NativeFunctionsHolder.crGetWordsByPrefix("dank".toCharArray(), 1, words));
		assertEquals("danke", new String(words[0]));
	}

	@Test
	public void withACardMountedTheDictionaryIsDownloadedOntoItAndTheCoreReloads() {
		ImeHost.setFreeStorage(64L * 1024 * 1024);
		File card = mountCard();
		PenReader.InitCore(app);
		ChoseLangActivity chose = tapLanguage(Robolectric.setupActivity(ChoseLangActivity.class), 1);
		LoadOneDictionary loader = Robolectric.buildActivity(LoadOneDictionary.class,
				shadowOf(chose).getNextStartedActivityForResult().intent).setup().get();
		loader.findViewById(R.id.Start_Stop_Load).performClick();
		awaitFinish(loader);
		// With a card mounted, the file lands in PenReader/ on the card.
		assertEquals(535, new File(card, "PenReader/De.wlb").length());
		NativeFunctionsHolder.crSetActiveCharSets(new char[] { 6 }, 0);
		assertEquals(1, NativeFunctionsHolder.crGetWordsByPrefix("dank".toCharArray(), 1, new char[1][]));
	}

	@Test
	public void backDuringADownloadKeepsTheOldLanguages() {
		ImeHost.setFreeStorage(64L * 1024 * 1024);
		PenReader.UnzipDatFile(app);
		// English (position 0) already has its dictionary, so that tap stores "5". French
		// (position 2) then needs a download.
		ChoseLangActivity chose = tapLanguage(tapLanguage(Robolectric.setupActivity(ChoseLangActivity.class), 0), 2);
		LoadOneDictionary loader = Robolectric.buildActivity(LoadOneDictionary.class,
				shadowOf(chose).getNextStartedActivityForResult().intent).setup().get();
		loader.findViewById(R.id.Start_Stop_Load).performClick();
		loader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ImeHost.settle(2000);
		// Back during the download gives result 10, and the "5" from the first tap stays stored.
		assertEquals(10, shadowOf(loader).getResultCode());
		assertEquals("5", shp.getString("languages_to_configuration", ""));
	}

	@Test
	public void aDictionaryCutShortIsAnErrorNotADownload() throws Exception {
		ImeHost.setFreeStorage(64L * 1024 * 1024);
		PenReader.UnzipDatFile(app);
		// Every dictionary response stops after 100 bytes.
		HttpServer server = serve("En 2\nDe 1\nFr 1\n", 100, new AtomicInteger());
		try {
			ChoseLangActivity chose = tapLanguage(Robolectric.setupActivity(ChoseLangActivity.class), 1);
			LoadOneDictionary loader = Robolectric.buildActivity(LoadOneDictionary.class,
					shadowOf(chose).getNextStartedActivityForResult().intent).setup().get();
			loader.findViewById(R.id.Start_Stop_Load).performClick();
			for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++)
				ImeHost.settle(100);
			// The partial file is not kept, and the loader's dialog shows the timeout message.
			assertFalse(new File(app.getFilesDir(), "De.wlb").exists());
			assertEquals("The connection timed out.", ((TextView) ShadowDialog.getLatestDialog()
					.findViewById(R.id.LoadBase_Message)).getText().toString());
		} finally {
			server.stop(0);
			DictionaryServer.start();
		}
	}

	@Test
	public void aLongPressChoosesTheExtraSymbolsOfOneLanguage() {
		ChoseLangActivity chose = Robolectric.setupActivity(ChoseLangActivity.class);
		ListView list = (ListView) ScreensTest.content(chose);
		// The long-click listener is called directly for position 2, French.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		AlertDialog extra = ScreensTest.latestDialog();
		assertEquals("Extra symbols for French", shadowOf(extra).getTitle().toString());
		// gestures, special symbols and punctuation are on until chosen otherwise; laid out, the
		// list marks them
		extra.getListView().measure(480, 800);
		extra.getListView().layout(0, 0, 480, 800);
		// Two items are toggled from their default checks. The stored string lists the checked
		// values in add_languages_values order.
		shadowOf(extra).clickOnItem(0);
		shadowOf(extra).clickOnItem(4);
		extra.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ImeHost.idle();
		assertEquals("2-38-3", shp.getString("Fr_adlang", ""));
	}

	@Test
	public void dictionaryVersionsOfferTheNewerEnglishAndReloadIt() {
		ImeHost.setFreeStorage(64L * 1024 * 1024);
		PenReader.UnzipDatFile(app);
		CheckVersionOfDictionaries check = Robolectric.setupActivity(CheckVersionOfDictionaries.class);
		assertEquals("Newer dictionaries are on the server:\nEnglish\n", firstText(check));
		((ViewGroup) ((ViewGroup) ScreensTest.content(check)).getChildAt(2)).getChildAt(0).performClick();

		Intent next = shadowOf(check).getNextStartedActivity();
		ReloadDictionaries reload = Robolectric.buildActivity(ReloadDictionaries.class, next).setup().get();
		reload.findViewById(R.id.Start_Stop_Load).performClick();
		awaitFinish(reload);
		assertEquals(6, shadowOf(reload).getResultCode());
		// 2808 matches "En 2808" in the sizes file. After the reload En-Version is 2 and a new
		// check finds everything current.
		assertEquals(2808, new File(app.getFilesDir(), "En.wlb").length());
		assertEquals(2, shp.getInt("En-Version", 0));
		assertEquals("All dictionaries are current.",
				firstText(Robolectric.setupActivity(CheckVersionOfDictionaries.class)));
	}

	@Test
	public void withACardMountedTheReloadedDictionaryGoesOntoIt() {
		ImeHost.setFreeStorage(64L * 1024 * 1024);
		File card = mountCard();
		PenReader.UnzipDatFile(app);
		CheckVersionOfDictionaries check = Robolectric.setupActivity(CheckVersionOfDictionaries.class);
		((ViewGroup) ((ViewGroup) ScreensTest.content(check)).getChildAt(2)).getChildAt(0).performClick();
		ReloadDictionaries reload = Robolectric.buildActivity(ReloadDictionaries.class,
				shadowOf(check).getNextStartedActivity()).setup().get();
		reload.findViewById(R.id.Start_Stop_Load).performClick();
		awaitFinish(reload);
		assertEquals(2808, new File(card, "PenReader/En.wlb").length());
		// The reloaded file goes onto the card, and none is left in the files dir.
		assertFalse(new File(app.getFilesDir(), "En.wlb").exists());
	}

	@Test
	public void anUnreachableServerShowsTheConnectionErrorAndBackKeepsTheOldLanguages() throws Exception {
		ImeHost.setFreeStorage(64L * 1024 * 1024);
		PenReader.UnzipDatFile(app);
		// With the server stopped, both the version check and the download fail to connect.
		DictionaryServer.stop();
		try {
			assertEquals("The dictionary server can't be read.",
					firstText(Robolectric.setupActivity(CheckVersionOfDictionaries.class)));
			ChoseLangActivity chose = tapLanguage(Robolectric.setupActivity(ChoseLangActivity.class), 0);
			// English has its dictionary, so this tap stores "5" without needing the server.
			assertEquals("5", shp.getString("languages_to_configuration", ""));
			tapLanguage(chose, 2);
			// French needs a download, and the intent is built even though sizes and versions
			// could not be fetched.
			Intent load = shadowOf(chose).getNextStartedActivityForResult().intent;
			LoadOneDictionary loader = Robolectric.buildActivity(LoadOneDictionary.class, load).setup().get();
			loader.findViewById(R.id.Start_Stop_Load).performClick();
			for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++)
				ImeHost.settle(100);
			assertEquals("No connection to the dictionary server.", ((TextView) ShadowDialog.getLatestDialog()
					.findViewById(R.id.LoadBase_Message)).getText().toString());

			loader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(10, shadowOf(loader).getResultCode());
			assertEquals("5", shp.getString("languages_to_configuration", ""));
			assertFalse(new File(app.getFilesDir(), "Fr.wlb").exists());
		} finally {
			DictionaryServer.start();
		}
	}

	@Test
	public void aNewerPackagedDictionariesVersionUpdatesTheDictionariesSilently() throws Exception {
		startAfterAPackageUpdate();
		// Polls up to about ten seconds for the silent update to write DICTIONARIES_VERSION 2.
		for (int i = 0; i < 100 && shp.getInt(PenReader.DICTIONARIES_VERSION, 0) != 2; i++)
			ImeHost.settle(100);
		assertEquals(2, shp.getInt(PenReader.DICTIONARIES_VERSION, 0));
		assertEquals(2808, new File(app.getFilesDir(), "En.wlb").length());
		assertEquals(2, shp.getInt("En-Version", 0));
	}

	@Test
	public void aSilentUpdateOfADictionaryOnTheCardLeavesItThere() throws Exception {
		File card = mountCard();
		// A one-byte German file on the card, with the server reporting De 2. After the update the
		// file is 535 bytes at the same place.
		File german = new File(card, "PenReader/De.wlb");
		german.getParentFile().mkdirs();
		Files.write(german.toPath(), new byte[] { 0 });
		HttpServer server = serve("En 1\nDe 2\nFr 1\n", 0, new AtomicInteger());
		try {
			startAfterAPackageUpdate();
			for (int i = 0; i < 100 && shp.getInt(PenReader.DICTIONARIES_VERSION, 0) != 2; i++)
				ImeHost.settle(100);
			assertEquals(535, german.length());
			assertEquals(2, shp.getInt("De-Version", 0));
		} finally {
			server.stop(0);
			DictionaryServer.start();
		}
	}

	@Test
	public void aSilentUpdateCutShortIsNotCountedAsDone() throws Exception {
		AtomicInteger served = new AtomicInteger();
		HttpServer server = serve("En 2\nDe 1\nFr 1\n", 100, served);
		try {
			startAfterAPackageUpdate();
			// it tries three times
			for (int i = 0; i < 100 && served.get() < 3; i++)
				ImeHost.settle(100);
			// Another 300 ms lets the last attempt end. DICTIONARIES_VERSION must stay 1, and
			// En.wlb must keep its earlier 2781 bytes.
			ImeHost.settle(300);
			assertEquals(1, shp.getInt(PenReader.DICTIONARIES_VERSION, 0));
			assertEquals(2781, new File(app.getFilesDir(), "En.wlb").length());
		} finally {
			server.stop(0);
			DictionaryServer.start();
		}
	}
}
