/*
 * Shows a small screen built in code, with a prompt text and one button whose click only finishes
 * the activity and so returns to whatever launched it.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ReloadDictionariesDialog extends Activity {
	Activity this_activity = this;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getIntent().getExtras();
        
    	// This window feature must be requested before setContentView, which is called only at the
    	// end.
    	requestWindowFeature(Window.FEATURE_LEFT_ICON);
    	
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tview = new TextView(this);
        tview.setText("reload dictionaries?");
        layout.addView(tview);
        Button yes_button = new Button(this);
        yes_button.setText("yes_text");
        yes_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				this_activity.finish();
			}
		});
        layout.addView(yes_button);
        
        setContentView(layout);
        
        
    }
    
}
