/*
 * Gives fixed answers for app features and branding as a subclass of AppSetting. Each getter
 * returns a private final constant, so answers never change while the app runs, and changing a
 * feature means editing its constant. Relayout, event filter, menu config, record, auto-connect,
 * two-way audio and the pay version are all off. Audio, dome, dual stream, IP camera, GCM and QR
 * code are on, and the device is flagged as a pad.
 */
package com.jalsaria.hd.main;

import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.droidguard.R;

public class AppSupport extends AppSetting {
	
	/**
	 * Launcher icon resource id returned by getIconSrc.
	 */
	private final int icon_src = R.drawable.ic_launcher;
	private final int oemType = 0;
	private final boolean isPAD = true;
	private final boolean menuConfigOn = false;
	/**
	 * Off, so isSupportRelayout reports that the relay screen is unsupported.
	 */
	private final boolean relayoutSupport = false;
	private final boolean eventFilterSupport = false;
	private final boolean audioSupport = true;
	private final boolean domeSupport = true;
	private final boolean dsSupport = true;
	private final boolean ipCamSupport = true;
	private final boolean gcmSupport = true;
	private final boolean recordSupport = false;
	private final boolean autoConnectSupport = false;
	private final boolean qrcodeSupport = true;
	private final boolean istwowayAudioSupport = false;
	private final boolean bPayVersion = false;
	
	public int getIconSrc () {
		return icon_src;
	}
	
	public int getOEMType () {
		return oemType;
	}
	
	public boolean isSupportEventFilter () {
		return eventFilterSupport;
	}
	
	public boolean isSupportRelayout () {
		return relayoutSupport;
	}
	
	public boolean isSupportMenuConfig () {
		return menuConfigOn;
	}
	
	public boolean isPAD () {
		return isPAD;
	}
	
	public boolean isSupportGCM () {
		return gcmSupport;
	}
	
	public boolean isSupportRecord () {
		return recordSupport;
	}
	
	public boolean isSupportAutoConnectPNS () {
		return autoConnectSupport;
	}

	public boolean isPayVersion(){
		return bPayVersion;
	}
	
	public boolean isSupportQRcode(){
		return qrcodeSupport;
	}

	@Override
	public boolean isSupportAudio() {
		return audioSupport;
	}

	@Override
	public boolean isSupportDome() {
		return domeSupport;
	}

	@Override
	public boolean isSupportDualStream() {
		return dsSupport;
	}

	@Override
	public boolean isSupportIPCam() {
		return ipCamSupport;
	}

	@Override
	public boolean isSupportTwowayAudio() {
		return istwowayAudioSupport;
	}
}
