/*
 * Callbacks for device operation results: login, logout, dual-stream and audio settings, playback
 * start, stop, time range and actions, events, relayout status and menu configuration. Most
 * failures carry an integer error type, but onOperationFailed, onStartEventFailed and onGetNoPB
 * take no arguments.
 */
package com.jalsaria.utils.interfaces;

import com.jalsaria.model.DVRConfig;

import java.util.ArrayList;

public interface IDVRLoginCallback {
	public void onLoginSuccess();
	public void onLoginFailed(int errorType);
	public void onLogoutSuccess();
	public void onLogoutFailed(int errorType);
	public void onSetDualStreamSuccess();
	public void onSetDualStreamFailed(int errorType);
	public void onSetAudioSuccess();
	public void onSetAudioFailed(int errorType);
	public void onOperationFailed();
	public void onStartPB();
	public void onStopPB();
	public void onGetPBTime(long startTime, long stopTime);
	public void onGetNoPB();
	public void onGetPBActionResult(String cmd);
	public void onStartEventSuccess();
	public void onStartEventFailed();
	public void onGetRelayoutStatus(ArrayList<Integer> status);
	public void onGetRelayoutFailed(int errorType);
	public void onGetMenuConfig(DVRConfig dvrConfig);
}
