/*
 * Shows the help screen: the pro or the normal layout, depending on AppSetting.isPayVersion, with
 * the app version in the title. A screen on/off receiver is registered in onCreate and
 * unregistered in onDestroy, and the screen finishes itself when the display turns off.
 */
package com.jalsaria.hd.droidguard;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.hd.listener.ScreenSaveReceiver;
import com.jalsaria.system.DebugMessage;

public class HelpActivity extends Activity implements ScreenSaveReceiver.IScreenSaveListener {
	private ScreenSaveReceiver screenSaveReceiver = null;
	
	private void initUI() {
		// Reads versionName from the package info. If the package lookup throws
		// NameNotFoundException, the title falls back to plain "Help".
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String sVersion = info.versionName;
			
			this.setTitle("Help (Ver: "+sVersion+")");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			this.setTitle("Help");
		}	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Listens for the screen-off and screen-on broadcasts, which are delivered to the
		// ScreenSaveReceiver.
		IntentFilter monitorFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
		monitorFilter.addAction("android.intent.action.SCREEN_ON");
		screenSaveReceiver = new ScreenSaveReceiver();
		screenSaveReceiver.setListener(this);
		this.registerReceiver(screenSaveReceiver, monitorFilter);
		
		// The cast requires the Application object to be an AppSetting.
		AppSetting appSetting = (AppSetting)this.getApplication();
		if(appSetting.isPayVersion()) {
			setContentView(R.layout.help_info_pro);
		} else {
			setContentView(R.layout.help_info);
		}
		
		initUI();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		DebugMessage.getInstance().debug(getClass().getName() + " : onStart()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(getClass().getName() + " : onResume()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	public void onScreenOff() {
		// Closing on screen-off means the help page is not left open after the device sleeps.
		finish();
	}

	@Override
	public void onPause() {
		DebugMessage.getInstance().debug(getClass().getName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug(getClass().getName() + " : onStop()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
		
		// Pairs with the registration in onCreate.
		this.unregisterReceiver(screenSaveReceiver);
	}
}
