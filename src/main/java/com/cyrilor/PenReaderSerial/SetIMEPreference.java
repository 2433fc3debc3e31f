/*
 * Adds a preference row whose bold title, when touched and released, opens the system input method
 * picker. onCreateView builds the row, and the inner view handles the touch using the context kept
 * from the constructor.
 */
package com.cyrilor.PenReaderSerial;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SetIMEPreference extends Preference {

	Context context_ref;
	
	public SetIMEPreference(Context context) {
		super(context);
		context_ref = context;
	}
	public SetIMEPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		context_ref = context;
	}	
	public SetIMEPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		context_ref = context;
	}
	@Override
	protected View onCreateView(ViewGroup parent) {
		 
		LinearLayout layout = new LinearLayout (getContext());

		LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		parm.gravity = Gravity.LEFT;
		parm.weight= 1;
		
		layout.setPadding(15, 5, 10, 5);
		
		layout.setOrientation(LinearLayout.HORIZONTAL);
		

		TextView title = new IMESetView(getContext());
		title.setText(getTitle());
		
		title.setTextSize(18);
		title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		title.setGravity(Gravity.LEFT);
		title.setLayoutParams(parm);
		
		layout.addView(title);
		
		// The row layout takes the widget_frame id that Preference uses for its widget area.
		layout.setId(android.R.id.widget_frame);

		return layout;
	}
	
	 class IMESetView extends TextView {
		 
		 public IMESetView(Context context) {
			super(context);
		}

		
		 /**
		  * Returns true for every action, so the view consumes the whole gesture from ACTION_DOWN
		  * on and therefore receives the ACTION_UP that opens the picker.
		  */
		 @Override
		 public boolean onTouchEvent(MotionEvent ev) {
	            switch (ev.getAction()) {
	                case MotionEvent.ACTION_UP:
	                	InputMethodManager imm = (InputMethodManager) context_ref.getSystemService(Context.INPUT_METHOD_SERVICE);
	                	imm.showInputMethodPicker();
	                    break;
	                default:
	                	break;
	            }
			 return true;
		 }
	}

}
