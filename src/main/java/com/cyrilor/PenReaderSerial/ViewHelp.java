/*
 * Shows the app's help page, a bundled asset, in a WebView under a bar with back and forward
 * buttons. The layout is built in code: a vertical LinearLayout holds a RelativeLayout button bar,
 * followed by the WebView.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ViewHelp extends Activity 
{
	private WebView wview;	
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout buttons_layout = new RelativeLayout(this);
        
        buttons_layout.setBackgroundColor(Color.WHITE);
        
        RelativeLayout.LayoutParams rlpb = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
        									RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the back button to the left edge; the forward button gets the right edge, so both
        // fit in one bar.
        rlpb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);        
        ImageButton backward =  new ImageButton(this);
        backward.setImageResource(android.R.drawable.ic_media_previous);
        backward.setLayoutParams(rlpb);                
        backward.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// wview is assigned later in onCreate, but clicks can only arrive after onCreate
				// returns, so the field is set by then.
				wview.goBack();
			}
		});
        
        RelativeLayout.LayoutParams rlpf = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
        										RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlpf.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ImageButton forward =  new ImageButton(this);
        forward.setImageResource(android.R.drawable.ic_media_next);
        forward.setLayoutParams(rlpf);
        forward.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				wview.goForward();
			}
		});
        
        buttons_layout.addView(backward);        
        buttons_layout.addView(forward);
        layout.addView(buttons_layout);
        wview = new WebView(this);
        wview.getSettings().setJavaScriptEnabled(true);
	    wview.loadUrl("file:///android_asset/" + getResources().getString(R.string.help_file) + ".htm");
	    // Lets the user zoom the help page with the WebView's own controls.
	    wview.getSettings().setBuiltInZoomControls(true);
	    layout.addView(wview);
	    setContentView(layout);       
	   
    }
}
