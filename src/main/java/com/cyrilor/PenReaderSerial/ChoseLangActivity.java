/*
 * Lets the user pick the main languages and, for each language, its extra charsets. Both are
 * stored in the default SharedPreferences as "-"-joined lists of id strings. A tap re-reads every
 * check and passes them to ApplyLanguages. That method either commits the choice or returns an
 * intent for LoadOneDictionary when a checked language has no dictionary, and the list is rebuilt
 * when that activity returns. Dictionary presence comes from HardcodedConstants.LoadOldPathes, and
 * the missing dictionary's size and version are fetched from the server just before the intent is
 * built. The static helpers are shared with ChoseLangDialogHolder.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Chooses the main languages ("languages_to_configuration") and, on a long press, the additional
 * charsets of one language ("<ShortName>_adlang"). A chosen language whose dictionary is missing
 * is downloaded by LoadOneDictionary, which stores the new configuration when it is done.
 */
public class ChoseLangActivity extends Activity {

	/**
	 * Ties the result in onActivityResult to the LoadOneDictionary launch.
	 */
	public static final int LOAD_ONE_DICTIONARY_REQUEST_CODE = 113;

	private ListView lview;
	/**
	 * Parallel resource arrays: index i of the values, short names and names always refers to the
	 * same language.
	 */
	private String[] LanguagesValues;
	private String[] LanguagesShortNames;
	private Context this_context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LanguagesValues = getResources().getStringArray(R.array.languages_digits_values);
		LanguagesShortNames = getResources().getStringArray(R.array.languages_digits_short_names);

		lview = new ListView(this);
		lview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The whole selection is re-read rather than just the tapped position, because
				// ApplyLanguages stores the full list.
				boolean[] checked = new boolean[LanguagesValues.length];
				for (int i = 0; i < checked.length; i++)
					checked[i] = lview.isItemChecked(i);
				Intent load = ApplyLanguages(this_context, checked);
				if (load != null)
					startActivityForResult(load, LOAD_ONE_DICTIONARY_REQUEST_CODE);
			}
		});
		lview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showAdditionalLanguages(position);
				return true;
			}
		});
		setContentView(lview);
		showStoredLanguages();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked. The list is rebuilt from the stored preferences either
		// way, so a cancelled download shows the old choice again and a finished one shows the new
		// dictionary state.
		if (requestCode == LOAD_ONE_DICTIONARY_REQUEST_CODE)
			showStoredLanguages();
	}

	/** The languages, marked with their dictionaries' state, and the stored choice checked. */
	private void showStoredLanguages() {
		// A new adapter is set, not an update of the old one, so the downloaded or not-downloaded
		// labels are read again.
		lview.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice,
				getLanguagesNames(this)));
		boolean[] checked = GetStoredLanguages(this);
		for (int i = 0; i < checked.length; i++)
			lview.setItemChecked(i, checked[i]);
	}

	private void showAdditionalLanguages(int position) {
		final String key = LanguagesShortNames[position] + "_adlang";
		final String[] add_values = getResources().getStringArray(R.array.add_languages_values);
		final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
		// The marker separates "never configured" from a stored empty value. An empty value parses
		// to null and checks nothing, while the marker selects the macro, special and punctuation
		// charsets by default.
		String stored = shp.getString(key, "not_configured");
		String[] vals;
		if (stored.equals("not_configured"))
			vals = new String[] { "" + (int) PenReader.crmLanguage.crmLanguageMacro.get_value(),
					"" + (int) PenReader.crmLanguage.crmLanguageSpec.get_value(),
					"" + (int) PenReader.crmLanguage.crmLanguageSpecPunct.get_value() };
		else
			vals = parseStoredValue(stored);
		// The array is final and shared by both listeners. Clicks edit it in place and only OK
		// writes it out, so Cancel leaves the stored value as it was.
		final boolean[] checked = new boolean[add_values.length];
		for (int i = 0; i < add_values.length; i++)
			checked[i] = contains(vals, add_values[i]);

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.add_languages_name,
						getResources().getStringArray(R.array.languages_digits_names)[position]))
				.setMultiChoiceItems(R.array.add_languages_names, checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = shp.edit();
						// The key is, for example, "Fr_adlang". The order of the joined ids
						// follows add_values, not the order of the clicks.
						editor.putString(key, joinChecked(add_values, checked));
						editor.commit();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create().show();
	}

	/**
	 * The main languages' names, each marked with whether its dictionary is present.
	 */
	static String[] getLanguagesNames(Context context) {
		String[] names = context.getResources().getStringArray(R.array.languages_digits_names);
		boolean[] downloaded = GetDownloadedDictionaries(context);
		String[] out = new String[names.length];
		for (int i = 0; i < names.length; i++)
			out[i] = names[i] + " (" + context.getString(downloaded[i] ? R.string.dict_downloaded
					: R.string.dict_not_downloaded) + ")";
		return out;
	}

	private static boolean[] GetDownloadedDictionaries(Context context) {
		String[] values = context.getResources().getStringArray(R.array.languages_digits_values);
		boolean[] downloaded = new boolean[values.length];
		// LoadOldPathes fills one downloaded flag per value. The paths array is a throwaway of the
		// same length, since only the flags are used here.
		HardcodedConstants.LoadOldPathes(context, new String[values.length], downloaded, values);
		return downloaded;
	}

	static boolean[] GetStoredLanguages(Context context) {
		String[] values = context.getResources().getStringArray(R.array.languages_digits_values);
		// When nothing is stored the parse gives null, which contains treats as no match, so every
		// language starts unchecked.
		String[] stored = parseStoredValue(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("languages_to_configuration", ""));
		boolean[] checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++)
			checked[i] = contains(stored, values[i]);
		return checked;
	}

	/**
	 * Stores the checked main languages, or, when one of them has no dictionary yet, returns the
	 * intent that starts LoadOneDictionary for it; that activity stores the new configuration
	 * once the dictionary is there, and keeps the old one otherwise.
	 */
	static Intent ApplyLanguages(Context context, boolean[] checked) {
		String[] values = context.getResources().getStringArray(R.array.languages_digits_values);
		String[] short_names = context.getResources().getStringArray(R.array.languages_digits_short_names);
		SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
		String old_configuration = shp.getString("languages_to_configuration", "");
		// Built before the loop so the stored value and the intent carry the same string.
		String new_configuration = joinChecked(values, checked);
		boolean[] downloaded = GetDownloadedDictionaries(context);

		// At most one download per call: the first checked language without a dictionary, in
		// resource order, is the one handed to the loader.
		for (int i = 0; i < values.length; i++) {
			if (checked[i] && !downloaded[i]) {
				long[] sizes = new long[values.length];
				long[] versions = new long[values.length];
				// Both files are fetched on every such call. If a fetch fails, its array keeps 0
				// for every language and the intent still carries that 0.
				GetDictionariesAttributes(context.getString(R.string.dictionaries_size_file_address),
						context, short_names, "dict_sizes.txt", sizes);
				GetDictionariesAttributes(context.getString(R.string.dictionaries_versions_file_address),
						context, short_names, "dict_versions.txt", versions);
				Intent load = new Intent();
				load.setClass(context, LoadOneDictionary.class);
				load.putExtra(HardcodedConstants.EXTERNAL_NEW_LANGUAGE_ID, values[i]);
				load.putExtra(HardcodedConstants.EXTERNAL_NEW_CONFIGURATION_STRING, new_configuration);
				load.putExtra(HardcodedConstants.EXTERNAL_OLD_CONFIGURATION_STRING, old_configuration);
				load.putExtra(HardcodedConstants.EXTERNAL_DICTIONARY_SIZE, sizes[i]);
				load.putExtra(HardcodedConstants.EXTERNAL_DICTIONARY_VERSION, versions[i]);
				// Nothing is written on this path. The old and new configurations travel in the
				// intent for the loader to choose between.
				return load;
			}
		}
		// Reached only when every checked language has its dictionary. With nothing checked this
		// stores "".
		SharedPreferences.Editor editor = shp.edit();
		editor.putString("languages_to_configuration", new_configuration);
		editor.commit();
		return null;
	}

	private static String joinChecked(String[] values, boolean[] checked) {
		// For example, values {"5","6","7"} with checks {true,false,true} give "5-7". Checking
		// out's length keeps a "-" from leading the string.
		String out = "";
		for (int i = 0; i < values.length; i++)
			if (checked[i])
				out += (out.length() > 0 ? "-" : "") + values[i];
		return out;
	}

	private static boolean contains(String[] vals, String value) {
		if (vals != null)
			for (int i = 0; i < vals.length; i++)
				if (vals[i].trim().equals(value))
					return true;
		return false;
	}

	/**
	 * Splits a stored "-"-joined id list such as "5-3"; null when nothing is stored.
	 */
	public static String[] parseStoredValue(String stored) {
		// Both null and "" give null, so callers must accept a null array; contains does.
		if (stored == null || stored.length() == 0)
			return null;
		// String.split drops trailing empty strings, so "5-" gives {"5"}.
		return stored.split("-");
	}

	/**
	 * Fetches a sizes or versions file from the dictionary server, keeps it in the files dir as
	 * fileName and fills out[i] with the number given for shortNames[i]. Each line of the file is
	 * "<ShortName> <number>". Returns false when the server can't be read.
	 */
	public static boolean GetDictionariesAttributes(final String address, Context context,
			String[] shortNames, String fileName, long[] out) {
		// The file in the files dir is replaced on each successful fetch, and the numbers are then
		// read back from the file rather than from the network stream.
		final File file = new File(context.getFilesDir(), fileName);
		// The one-element array lets the worker report success. The caller reads it only after
		// join, which makes the worker's write visible.
		final boolean[] fetched = new boolean[1];
		// The network is not read on the main thread.
		Thread fetcher = new Thread(new Runnable() {
			public void run() {
				try {
					URLConnection cn = new URL(address).openConnection();
					cn.setConnectTimeout(HardcodedConstants.CONNECTION_TIMEOUT);
					cn.setReadTimeout(HardcodedConstants.CONNECTION_TIMEOUT);
					InputStream in = cn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[4096];
					int numread;
					while ((numread = in.read(buf)) > 0)
						fos.write(buf, 0, numread);
					fos.close();
					in.close();
					fetched[0] = true;
				} catch (IOException e) {
				}
			}
		});
		fetcher.start();
		try {
			// join makes the caller wait until the download ends or its timeouts expire; only the
			// network work runs on the other thread.
			fetcher.join();
		} catch (InterruptedException e) {
			return false;
		}
		// After any IOException in the worker, including a timeout, out is left untouched and
		// false is returned.
		if (!fetched[0])
			return false;

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines with fewer than two fields are skipped, and fields after the number are
				// ignored. For example, "De 535" sets out[i] = 535 where shortNames[i] is "De".
				String[] parts = line.trim().split("\\s+");
				if (parts.length < 2)
					continue;
				// The out.length bound keeps a shorter out array from being overrun. A later line
				// with the same name overwrites an earlier one.
				for (int i = 0; i < shortNames.length && i < out.length; i++)
					if (shortNames[i].equals(parts[0]))
						out[i] = Long.parseLong(parts[1]);
			}
			reader.close();
		} catch (IOException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
}
