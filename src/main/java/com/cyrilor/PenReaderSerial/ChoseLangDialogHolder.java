/*
 * Offers the same main-language choice as ChoseLangActivity, as an AlertDialog attached to the
 * window that the given token belongs to. It uses ChoseLangActivity's static helpers for the
 * labels, the stored checks and applying the result. If OK needs a dictionary, LoadOneDictionary
 * is started as a new task with no result coming back, so this dialog does not refresh itself
 * afterwards.
 */
package com.cyrilor.PenReaderSerial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

/**
 * The language choice of ChoseLangActivity as a dialog on the input method's window.
 */
public class ChoseLangDialogHolder {

	private Context context_ref;
	private IBinder token;
	private AlertDialog mDialog = null;

	public ChoseLangDialogHolder(Context context, IBinder window_token) {
		context_ref = context;
		token = window_token;
	}

	public void ShowDialog() {
		// The array goes into the dialog and is edited by the click listener, so OK applies the
		// checks as they stand at that moment.
		final boolean[] checked = ChoseLangActivity.GetStoredLanguages(context_ref);

		AlertDialog.Builder builder = new AlertDialog.Builder(context_ref);
		builder.setTitle(R.string.configaration_languages_select);
		builder.setIcon(R.drawable.icon);
		builder.setMultiChoiceItems(ChoseLangActivity.getLanguagesNames(context_ref), checked,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent load = ChoseLangActivity.ApplyLanguages(context_ref, checked);
				if (load != null) {
					// NEW_TASK lets startActivity work from a context that is not an activity.
					load.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context_ref.startActivity(load);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		mDialog = builder.create();

		Window window = mDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The token and the attached-dialog type place the dialog over the token's window. They
		// must be set before show().
		lp.token = token;
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mDialog.show();
	}

	/**
	 * Does nothing before ShowDialog has run or once the dialog is already closed.
	 */
	public void dismissDialog() {
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
	}
}
