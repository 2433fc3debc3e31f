/*
 * Opens a dialog that lists languages_names when the preference is clicked. Picking row i parses
 * languages_values[i] as an int and starts PRUserDictionary with it under the SAVE_LANGUAGE_ID
 * extra. The two resource arrays must have the same length and order for the position to map
 * correctly. The dialog's window type and input-method flag are set after create() and before
 * show().
 */
package com.cyrilor.PenReaderSerial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;

/**
 * Displays a language selection dialog and opens the user dictionary
 * of the picked language.
 */

public class LaunchUserDictionaryPreference extends Preference {

	Context context_ref;
	
	public LaunchUserDictionaryPreference(Context context) {
		super(context);
		context_ref = context;
	}

	public LaunchUserDictionaryPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		context_ref = context;
	}

	public LaunchUserDictionaryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		context_ref = context;
	}

    @Override
    protected void onClick() {
		showLanguagesDialog();
    }

    private void showLanguagesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
		CharSequence[] LanguagesNames = getContext().getResources().getStringArray(R.array.languages_names);
		final String[] LanguagesID = getContext().getResources().getStringArray(R.array.languages_values);
		builder.setItems(LanguagesNames, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface di, int position) {
			di.dismiss();
			// pick out the language id
			int lang_id = Integer.parseInt(LanguagesID[position]);
			Intent UserDictionary = new Intent();
			UserDictionary.setClass(getContext(), PRUserDictionary.class);
			// NO_HISTORY removes the dictionary screen from the back stack once the user leaves
			// it.
			UserDictionary.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			UserDictionary.putExtra("SAVE_LANGUAGE_ID", lang_id);
			getContext().startActivity(UserDictionary);}});

		builder.setTitle(getContext().getResources().getString(R.string.dictionary_language_select));
		builder.setIcon(R.drawable.icon);
		AlertDialog mOptionsDialog = builder.create();
		Window window = mOptionsDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Window attributes are changed between create() and show(), so they apply when the dialog
		// first appears.
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		// FLAG_ALT_FOCUSABLE_IM inverts how the dialog window relates to the input method.
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mOptionsDialog.show();
    }
}
