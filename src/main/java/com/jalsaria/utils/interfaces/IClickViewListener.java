/*
 * Callback pair receiving the View on a click and a long click.
 */
package com.jalsaria.utils.interfaces;

import android.view.View;

public interface IClickViewListener {
	public void onClick(View v);
	
	public void onLongClick(View v);
}
