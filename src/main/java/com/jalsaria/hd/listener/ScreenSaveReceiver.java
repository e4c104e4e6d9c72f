package com.jalsaria.hd.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when the display turns off. Screen-on broadcasts are received but ignored.
 */
public class ScreenSaveReceiver extends BroadcastReceiver {
	public interface IScreenSaveListener {
		public void onScreenOff();
	}
	
	private IScreenSaveListener listener = null;
	
	public void setListener(IScreenSaveListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			if (listener != null) {
				listener.onScreenOff();
			}
		}
	}
}
