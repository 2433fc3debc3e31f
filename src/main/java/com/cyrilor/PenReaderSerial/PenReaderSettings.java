/*
 * Shows the preference screen built from R.xml.prefs, and the framework saves each change to the
 * default SharedPreferences.
 */
package com.cyrilor.PenReaderSerial;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The input method's settings, read by PenReaderDrawInputView.LoadPreferences and PenReader.
 */
public class PenReaderSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
