/*
 * Result callbacks for HTTP requests, plus integer codes naming each request kind. onSuccess and
 * onFailed receive one of these codes as requestType, so a single listener can tell the requests
 * apart. The codes run from 0 to 29 without gaps, so a new kind needs an unused value.
 * needToGetCompany takes no arguments, and onGetCookieStore hands a CookieStore to the listener.
 */
package com.jalsaria.utils.interfaces;

import org.apache.http.client.CookieStore;

public interface IHttpRequestCallback {
	public static final int HTTP_NO_NEED_TO_MARK = 0;
	public static final int HTTP_DVRCMD_LOGIN = 1;
	public static final int HTTP_DVRCMD_LOGOUT = 2;
	public static final int HTTP_SET_BANDWIDTH = 3;
	public static final int HTTP_SET_CH = 4;
	public static final int HTTP_SET_DUALSTREAM = 5;
	public static final int HTTP_DOME_CONTROL = 6;
	public static final int HTTP_SET_AUDIO = 7;
	public static final int HTTP_GET_PBTIME = 8;
	public static final int HTTP_START_PB = 9;
	public static final int HTTP_STOP_PB = 10;
	public static final int HTTP_GET_EVENTLIST = 11;
	public static final int HTTP_UPDATE_EVENTLIST = 12;
	public static final int HTTP_START_EVENT = 13;
	public static final int HTTP_PB_ACTION = 14;
	public static final int HTTP_GET_PBTIME_FOREVENT = 15;
	public static final int HTTP_GET_RELAYOUT_STATUS = 16;
	public static final int HTTP_SET_RELAYOUT_STATUS = 17;
	public static final int HTTP_GET_MENU_CONFIG = 18;
	public static final int HTTP_SET_MENU_CONFIG = 19;
	
	public static final int HTTP_GET_CAMERA_TITLE = 20;
	public static final int HTTP_GET_IPCAM_IF_PUSHAF = 21;	
	public static final int HTTP_GET_IPCAM_DATE = 22;	
	public static final int HTTP_GET_DEVICE_MAC = 23;	
	public static final int HTTP_GET_ONVIF_IPCAM_DATE = 24;	
	public static final int HTTP_GET_ONVIF_DEVICE_FIRMWARE = 25;	
	public static final int HTTP_GET_ONVIF_MEDIA_CAPABILITY = 26;	
	public static final int HTTP_GET_ONVIF_PTZ_CAPABILITY = 27;	
	public static final int HTTP_GET_ONVIF_PROFILES = 28;	
	public static final int HTTP_GET_ONVIF_STREAMURI = 29;	
	
	/**
	 * requestType holds one of the codes above; msg is a String on success, while a failure gives
	 * an integer reason.
	 */
	public void onSuccess(int requestType, String msg);
	public void onFailed(int requestType, int reason);
	public void needToGetCompany();
	public void onGetCookieStore(CookieStore cookieStore);
}
