/*
 * Shows a help page from the app's assets in a zoomable WebView inside a vertical layout.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class QuickManualActivity extends Activity
{
	private WebView wview;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		
		LinearLayout layout = new LinearLayout(this);				
			
		layout.setOrientation(LinearLayout.VERTICAL);

		wview = new WebView(this);
		// The page name comes from a string resource, with ".htm" appended.
		wview.loadUrl("file:///android_asset/"+getResources().getString(R.string.help_quick_file)+".htm");

		wview.getSettings().setBuiltInZoomControls(true);
		layout.addView(wview);

		setContentView(layout);		
		
	}
	
}
