/*
 * Shows a dialog with no title bar whose only content is an indeterminate spinner on a transparent
 * window.
 */
package com.jalsaria.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

public class TransparentLoadingDialog extends Dialog {
	
	public TransparentLoadingDialog(Context context) {
		super(context);

		// Android requires this before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		ProgressBar progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleInverse);
		progressBar.setIndeterminate(true);

		// Color 0 is fully transparent.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		setContentView(progressBar);
	}

}
