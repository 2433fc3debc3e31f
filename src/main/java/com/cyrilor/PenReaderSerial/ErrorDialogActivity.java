/*
 * Shows the text passed under the ERROR_STRING extra in a plain TextView, with the system alert
 * icon in the title bar.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class ErrorDialogActivity extends Activity {
	private String string_to_show;
	public static String ERROR_STRING = "ERROR_STRING";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The window feature is requested before setContentView, and the icon is set only after
		// it, as the framework requires.
		requestWindowFeature(Window.FEATURE_LEFT_ICON );
		string_to_show = extras.getString(ERROR_STRING);
		TextView tview = new TextView (this);
		tview.setText(string_to_show);

		setContentView (tview);
		this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
	}
}
