/*
 * Lets the user pick an opacity from 30 to 255 in a preference dialog and previews it on a
 * button-background drawable behind a sample label. onCreateDialogView builds the layout and loads
 * the stored value, and onBindDialogView re-syncs the seek bar. onProgressChanged follows the
 * user's dragging, and a positive click persists the value and reports it to the change listener.
 * The alpha field is the state these methods share, and the seek bar runs inverted so that
 * progress counts down from maxAlpha.
 */
package com.cyrilor.PenReaderSerial;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarAlphaDialog extends DialogPreference implements SeekBar.OnSeekBarChangeListener{
	
	private SeekBar seekBar;
	private TextView preview;
	private String title;
	private Context context;
	/**
	 * The opacity chosen so far, which onClick saves; it is set by user drags and by initial-value
	 * loading.
	 */
	private int alpha=0;
	Drawable sampletext;

	public SeekBarAlphaDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		title=getTitle()+"";
		defaultAlpha=180;
		maxAlpha=255;
		minAlpha=30;
	}

	private int defaultAlpha;
	private int maxAlpha;
	private int minAlpha;

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		seekBar.setMax(maxAlpha-minAlpha);
		// Progress runs backwards from maxAlpha: with the defaults the range is 225, and alpha 180
		// gives progress 75. Setting it here also fires onProgressChanged with fromTouch false,
		// which refreshes the preview alpha.
		seekBar.setProgress(maxAlpha-alpha);
	}
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE){
			if(shouldPersist())
				persistInt(alpha);
			// Listeners get the value even when the preference does not persist.
			callChangeListener(new Integer(alpha));
		}
	}
	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);

		preview = new TextView(context);
		preview.setGravity(Gravity.CENTER_HORIZONTAL);
		preview.setTextSize(32);
		preview.setTextColor(Color.BLACK);
		sampletext=getContext().getResources().getDrawable(android.R.drawable.btn_default);

		getContext().getResources().getDimension(R.dimen.key_height);
		int width = (int) getContext().getResources().getDimension(R.dimen.key_width);
		preview.setBackgroundDrawable(sampletext);
		LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		previewParams.gravity=Gravity.CENTER_HORIZONTAL;
		layout.addView(preview, previewParams);

		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// When persisting, each opening starts from the stored value instead of an unconfirmed
		// earlier drag.
		if(shouldPersist())
			alpha=getPersistedInt(defaultAlpha);
		seekBar.setMax(maxAlpha-minAlpha);
		seekBar.setProgress(maxAlpha-alpha);
		preview.setText("!");
		sampletext.setAlpha(alpha);
		return layout;
	}
	 public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		 preview.setText("!");
		 // Only user drags change the saved value; programmatic changes just repaint the preview.
		 // Dragging to progress 225 gives alpha 30.
		 if(fromTouch)
			 alpha=maxAlpha-newValue;
		 sampletext.setAlpha(maxAlpha-newValue);
	 }
	 @Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
	 	super.onSetInitialValue(restore, defaultValue);
	 	// Without persistence, a restore yields 0; otherwise the XML default must be an Integer or
	 	// the cast throws.
	 	if(restore)
	 		alpha=shouldPersist() ? getPersistedInt(defaultAlpha) : 0;
	 	else
	 		alpha=(Integer)defaultValue;
	}
	 public void onStartTrackingTouch(SeekBar seek) {}
	 public void onStopTrackingTouch(SeekBar seek) {}
	}
