/*
 * Shows the about screen as its own activity, reusing the view that AboutPreference builds.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.os.Bundle;

public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AboutPreference.CreateAboutView(this));
	}
}
