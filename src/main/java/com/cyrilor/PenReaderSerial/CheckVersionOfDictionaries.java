/*
 * Checks whether dictionaries already on the device have newer versions on the server and offers
 * to reload them. Init loads the language arrays from resources and marks the languages that have
 * a dictionary through HardcodedConstants.LoadOldPathes. It then fetches the server size and
 * version tables through ChoseLangActivity.GetDictionariesAttributes and flags each downloaded
 * language whose server version exceeds the stored one. onCreate runs Init first, then builds a
 * message. Only when at least one language is flagged does it add a question with Yes and No
 * buttons. Yes passes the sizes, versions and reload flags to ReloadDictionaries. All per-language
 * arrays share the index order of languages_values.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CheckVersionOfDictionaries extends Activity {
	String [] LanguagesShortNames;
	String [] LanguagesNames;
	String [] LanguagesValues;
	String [] LanguagesID;
	String [] LanguagesURLs;
	long [] DictionariesSizes;
	long [] DictionariesVersions;
	String [] OldDictionariesPathes;
	long [] OldDictionariesSizes;
	long [] OldDictionariesVersions;
	/**
	 * True where LoadOldPathes found a dictionary file, and always true for the digit languages.
	 */
	boolean [] LanguagesID_downloaded;
	/**
	 * Marks the languages to reload. It is sent whole to ReloadDictionaries, so its indices must
	 * match the sizes and versions arrays.
	 */
	boolean [] LanguagesID_to_reload;
	/**
	 * When set, no version comparison runs, langs_to_update_cnt stays 0, and only the
	 * unavailable-server message is shown.
	 */
	boolean update_impossible_connection = false;
	String languages_to_update_string;
	int langs_to_update_cnt = 0;
	/**
	 * Lets the anonymous click listener reach the activity, since `this` inside the listener is
	 * the listener.
	 */
	Context this_context = this;

	public CheckVersionOfDictionaries() {
		super();
	}
	
	private void Init () {
		// load language arrays
		LanguagesShortNames = getResources().getStringArray(R.array.languages_short_names);
		LanguagesNames = getResources().getStringArray(R.array.languages_names);
		LanguagesValues = getResources().getStringArray(R.array.languages_values);
		// Loads the same resource array as LanguagesValues, so the two are indexed alike.
		LanguagesID = getResources().getStringArray(R.array.languages_values);
		LanguagesURLs = getResources().getStringArray(R.array.languages_dictionaries_URL);
		// Every per-language array is sized from LanguagesID, so index i refers to the same
		// language in each.
		OldDictionariesPathes = new String [LanguagesID.length];
		LanguagesID_downloaded = new boolean [LanguagesID.length];
		DictionariesSizes = new long [LanguagesID.length];
		DictionariesVersions = new long [LanguagesID.length];
		LanguagesID_to_reload = new boolean [LanguagesID.length];
		HardcodedConstants.LoadOldPathes (this, OldDictionariesPathes, LanguagesID_downloaded, LanguagesID);
		boolean stat = ChoseLangActivity.GetDictionariesAttributes(getResources().getString(R.string.dictionaries_size_file_address), this, LanguagesShortNames, "dict_sizes.txt", DictionariesSizes);
		// The connection counts as failed when either fetch returns false; &= does not
		// short-circuit, so the versions fetch runs even after the sizes fetch fails.
		update_impossible_connection =! (stat &= ChoseLangActivity.GetDictionariesAttributes(getResources().getString(R.string.dictionaries_versions_file_address), this, LanguagesShortNames, "dict_versions.txt", DictionariesVersions));
		
		if (!update_impossible_connection) {
			SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences (this);
			int old_version;

			// Header line; each outdated language name is appended after it, one per line.
			languages_to_update_string = getString(R.string.update_dict_possible)+"\n";
			// collect downloaded languages whose server version is newer than the stored one
			for (int i=0;i<LanguagesValues.length;i++) {
				if (LanguagesID_downloaded[i]) {
					String programm_versionID = LanguagesShortNames[i]+"-Version";
					// A language with no stored version counts as version 1. For example, stored 3
					// and server 4 flags a reload, while stored 4 and server 4 does not.
					old_version = shp.getInt(programm_versionID, 1);
					// The server value is read as a long and narrowed to int for the comparison.
					int new_version  = (int)DictionariesVersions[i];
					if (new_version > old_version) {
						LanguagesID_to_reload[i] = true;
						languages_to_update_string += LanguagesNames[i]+"\n";
						langs_to_update_cnt ++;
					}
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Init();
		
		LinearLayout layout = new LinearLayout (this);
		layout.setOrientation(LinearLayout.VERTICAL);

		// add description
		{
			TextView tview = new TextView (this);
			// The connection check comes first, because a failed fetch also leaves the count at 0
			// and would otherwise show "latest version".
			if (update_impossible_connection)
				tview.setText(R.string.server_dict_versions_unavailable);
			else if (langs_to_update_cnt == 0) {
				tview.setText(R.string.update_dict_latest_version);
			}
			else {
				tview.setText(languages_to_update_string);
			}
			layout.addView(tview);
		}
		
		if (langs_to_update_cnt > 0) {
			// add question
			{
				TextView tview_update = new TextView (this);
				tview_update.setText(R.string.update_dict_now);
				layout.addView(tview_update);
			}
			LinearLayout buttons_layout = new LinearLayout (this);
			layout.addView(buttons_layout);
			// Both buttons share these params with weight 1, so they split the row evenly.
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lparams.weight = 1;
			
			// add buttons
			{
				Button yes_button = new Button (this);
				yes_button.setText(android.R.string.yes);
				yes_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent reload_intent = new Intent();
						reload_intent.setClass(this_context, ReloadDictionaries.class);
						reload_intent.putExtra(HardcodedConstants.EXTERNAL_DICTIONARY_SIZE_ARRAY, DictionariesSizes);
						reload_intent.putExtra(HardcodedConstants.EXTERNAL_DICTIONARY_VERSION_ARRAY, DictionariesVersions);
						reload_intent.putExtra(HardcodedConstants.EXTERNAL_LANGUAGE_TO_RELOAD_ARRAY, LanguagesID_to_reload);
						// NEW_TASK is set because finish() follows immediately and this activity
						// will not stay as the caller.
						reload_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(reload_intent);
						finish();
					}
				});
				yes_button.setLayoutParams(lparams);
				buttons_layout.addView(yes_button);

				Button no_button = new Button (this);
				no_button.setText(android.R.string.no);
				no_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				no_button.setLayoutParams(lparams);
				buttons_layout.addView(no_button);
			}
		}
		setContentView (layout);
	}
}
