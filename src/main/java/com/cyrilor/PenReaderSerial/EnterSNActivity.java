/*
 * Asks the user for a serial number under a bold prompt followed by a purchase link. On OK, the
 * entered text is checked with PenReader.CheckSN. A passing value is saved in the default shared
 * preferences under SN_STORED_VALUE before a dialog reports the result. The success dialog closes
 * the activity. The failure dialog either clears the field for another try or cancels out of the
 * activity.
 */
package com.cyrilor.PenReaderSerial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EnterSNActivity extends Activity {
	EditText etext;
	/**
	 * Used inside the listeners, where `this` refers to the listener object.
	 */
	Activity this_activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which runs at the end of
		// onCreate.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView tview = new TextView (this);
		String before_buy_ref_string = getResources().getString(R.string.please_enter_serial_number);
		String shown_ref = getResources().getString(R.string.buy_sn_ref_name);
		// The link target is the base purchase address with the language suffix appended, while
		// the visible text is shown_ref.
		String buy_ref_string = getResources().getString(R.string.buy_sn_link) + getResources().getString(R.string.link_language); 

		SpannableString ss = new SpannableString(before_buy_ref_string+shown_ref);
		// Offsets come from the prompt length. With a 20-character prompt, bold covers 0 to 20 and
		// the link starts at 20.
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, before_buy_ref_string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new URLSpan(buy_ref_string), before_buy_ref_string.length(), (before_buy_ref_string.length()+shown_ref.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		tview.setText(ss);
		tview.setMovementMethod(LinkMovementMethod.getInstance());
		layout.addView(tview);
		etext = new EditText(this);
		// CAP_CHARACTERS asks the keyboard for upper-case input; the text itself is stored exactly
		// as typed.
		etext.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		layout.addView(etext);
		{
			Button yes_button = new Button (this);
			yes_button.setText(android.R.string.ok);
			yes_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String sn_entered = etext.getText().toString();
					if (PenReader.CheckSN(sn_entered)) {
						SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this_activity);
						SharedPreferences.Editor editor = shp.edit();
						editor.putString("SN_STORED_VALUE", sn_entered);
						// commit() writes synchronously, so the value is saved before the result
						// dialog appears.
						editor.commit();
						showSNOk(true);
					}
					else {
						showSNOk(false);
					}
				}
			});
			layout.addView(yes_button);
		}
		setContentView(layout);
	}

	/**
	 * Shows the result in a dialog that uses the app icon; the buttons offered depend on sn_ok.
	 */
	private void showSNOk(boolean sn_ok) {
		TextView tview = new TextView (this);
		if (sn_ok)
			tview.setText(R.string.serial_number_is_correct);
		else
			tview.setText(R.string.serial_number_is_incorrect);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(tview).setIcon(R.drawable.icon);
		if (sn_ok) {
			// button out
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					this_activity.finish();
				}
			});
		}
		else {
			// two buttons out
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Clearing the field leaves the activity open for another attempt.
					etext.setText("");
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					this_activity.finish();
				}
			});
		}
		AlertDialog snOkDialog = builder.create();
		// Display AlertDialog
		snOkDialog.show();
	}
}
