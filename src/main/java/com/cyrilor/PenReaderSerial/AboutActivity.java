package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the same about view that the settings screen shows.
		View view = AboutPreference.CreateHelpView(this);
		setContentView(view);
	}
}
