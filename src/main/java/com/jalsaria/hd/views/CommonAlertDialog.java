package com.jalsaria.hd.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalsaria.hd.droidguard.ui.R;

/**
 * Shared builder for simple alert dialogs.
 */
public class CommonAlertDialog {
	private static CommonAlertDialog instance = null;
	
	public static CommonAlertDialog getCommonAlertDialogInstance() {
		if (instance == null) {
			instance = new CommonAlertDialog();
		}
		return instance;
	}
	
	/**
	 * Shows a message with a single OK button that only closes the dialog.
	 */
	public AlertDialog alertDialog(String title, String message, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(context.getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.show();
	}
	
	/**
	 * Shows a question with OK and Cancel, both reported to the listener (BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE). It cannot be cancelled otherwise, so the listener always hears the answer.
	 */
	public AlertDialog performAlertDialog(String title, String message, Context context,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(context.getResources().getString(R.string.Btn_OK), listener);
		builder.setNegativeButton(context.getResources().getString(R.string.Btn_Cancel), listener);
		return builder.show();
	}
}
