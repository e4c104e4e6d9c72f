/*
 * Abstract base for the controller that plays one bookmarked site inside a display view. It keeps
 * the state that every kind of player shares: the Android context, the site and its index, the
 * view and text views it draws into, an audio flag, a dome speed and a full-screen flag.
 * Subclasses provide the stream, audio, recording, snapshot and PTZ operations. The static factory
 * reads the site's device type and picks the subclass.
 */
package com.jalsaria.hd.contollers;

import android.content.Context;
import android.widget.TextView;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.hd.views.CustomRelativeLayout;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.utils.interfaces.ISDFullCallback;

public abstract class BasicPlayerController {
	protected Context context;
	protected BookmarkData site;
	protected int siteIndex;
	protected CustomRelativeLayout displayView;
	protected boolean bAudioEnabled = false;
	protected TextView infoTextView = null;
	protected TextView firmwareView = null;
	/**
	 * Starts at 50 and keeps whatever setDomeSpeed stores, with no range check here.
	 */
	protected int domeSpeed = 50;
	public boolean bFullScreen = false;
	public TextView streamTypeText = null;
	/**
	 * Only the factory sets this, and only for IP cameras, after the constructor has run.
	 */
	public boolean isQuickConnect = false; 
	
	public BasicPlayerController(Context c, BookmarkData s, int index) {
		this.context = c;
		this.site = s;
		this.siteIndex = index;

	}

	/**
	 * Only stores the flag that getEnableMute returns. No audio is started or stopped here.
	 */
	public void setEnableMute(boolean b) {
		bAudioEnabled = b;
	}

	public boolean getEnableMute() {
		return bAudioEnabled;
	}

	public void setDisplayView(CustomRelativeLayout v) {
		displayView = v;
	}

	public CustomRelativeLayout getSelectedView() {
		return displayView;
	}

	public void setInfoTextView(TextView v) {
		infoTextView = v;
	}
	
	public void setFirmwareTextView(TextView v) {
		firmwareView = v;
	}

	public void setDomeSpeed(int s) {
		domeSpeed = s;
	}

	public int getDomeSpeed() {
		return domeSpeed;
	}

	public abstract void login();

	public abstract void logout();

	public abstract void pauseStream();

	public abstract void resumeStream();

	public abstract void recordStream();

	public abstract void snapshot();

	public abstract void showRecordBtn();

	public abstract void recordStart(ISDFullCallback callback);

	public abstract void sendDomeCommandWhenUp(DomeActionEnum command);

	public abstract void sendDomeCommandWhenDown(DomeActionEnum command);

	public abstract void initialNotification();

	public abstract void pauseAudio();

	public abstract void playAudio();

	public abstract void enableAudio(boolean b);

	public abstract boolean isAudioOn();

	public abstract void setAudioStatus(boolean b);
	
	public abstract boolean isPaused();

	public abstract boolean isRecordingNow();

	public abstract void pauseDraw(boolean b);

	public abstract void setFullScreen(boolean b);

	public abstract boolean isFullScreen();

	public abstract void sendDomeAutoFocus();

	public abstract void sendDomeGoPresetCommand(int presetNum);

	public abstract int getDeviceType();

	public abstract boolean isSupportPTZ();

	public abstract boolean isEnablePinchZoom();

	public abstract void enablePinchZoom(boolean b);

	public abstract void setRecordFileName(String fileName);

	public abstract boolean isRecord();

	public abstract void setRecord(boolean b);

	public abstract boolean isRecordTimeTooShort();
	
	/**
	 * Both DVR and cloud devices get a DVRPlayerController, and IP cameras get an
	 * IPCamPlayerController. Any other device type leaves ret null, so callers must check the
	 * result. A null site throws before the switch.
	 */
	public static BasicPlayerController createController(Context context, BookmarkData site, int index) {
		BasicPlayerController ret = null;
		
		switch (site.getDeviceType()) {
		
		case BookmarkData.DEVICE_TYPE_DVR:
		case BookmarkData.DEVICE_AVX_CLOUD:
			ret = new DVRPlayerController(context, site, index);
			break;
		case BookmarkData.DEVICE_TYPE_IPCAM:
			ret = new IPCamPlayerController(context, site, index);
			// The flag is set after construction, so the IPCamPlayerController constructor cannot
			// see it yet.
			if(site.getDualStream() == BookmarkData.QUICK_CONNECT)
			{
				ret.isQuickConnect=true;
			}
			break;
		}			
		return ret;
	}	
}
