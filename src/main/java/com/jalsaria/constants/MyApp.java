/*
 * Base Application for the app variants: subclasses report device and feature support through the
 * abstract methods, while the base keeps mutable session flags, the push registration id, the live
 * view and config objects, and the last notification details that activities set and read back.
 * The ONVIF flag is final and always true, and bOnlyIPCam starts false and can change only in a
 * subclass, since it has no setter here.
 */
package com.jalsaria.constants;

import android.app.Application;

public abstract class MyApp extends Application{
	
	/**
	 * Equals 10240; RECORD_AVAILSIZE_THRESHOLD equals 51200.
	 */
	public static final long RECORD_STOP_THRESHOLD = 10*1024;
	public static final long RECORD_AVAILSIZE_THRESHOLD = 50*1024;
	public static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
	public abstract boolean isPAD();
	public abstract int getOEMType();
	public abstract int getIconSrc();	
	public abstract boolean isSupportDualStream();
	public abstract boolean isSupportAudio();
	public abstract boolean isSupportTwowayAudio();
	public abstract boolean isSupportRecord();
	public abstract boolean isSupportGCM();
	public abstract boolean isSupportAutoConnectPNS();
	public abstract boolean isSupportDome();	
	public abstract boolean isSupportIPCam();
	public abstract boolean isSupportEventFilter();
	public abstract boolean isSupportQRcode();
	public abstract boolean isSupportMenuConfig();	
	public abstract boolean isSupportRelayout();
	public abstract boolean isPayVersion();
	
	/**
	 * Starts true, so the app counts as running until setActivityRunning(false) is called.
	 */
	protected boolean bActivityRunning = true;
	protected boolean bIsConnecting = false;
	protected boolean bPressHomeByActivity = false;
	protected boolean bIsConnectWithNotification = false;
    
	private final boolean bConnectbyOnvif = true;
		
    protected String regId = null;	
    
    /**
     * Typed as Object, so callers must cast the values returned by getDVRLiveActivity and
     * getDVRConfig.
     */
    protected Object dvrLiveActivity = null;
    protected Object dvrConfig = null;
    protected NotificationInfo notificationInfo = null;
    protected boolean bOnlyIPCam = false;
      
	public void setDVRLiveActivity(Object activity){
		dvrLiveActivity = activity;
	}
	
	public Object getDVRLiveActivity(){
		return dvrLiveActivity;
	}
	
	public void setDVRConfig(Object config){
		dvrConfig = config;
	}
	
	public Object getDVRConfig(){
		return dvrConfig;
	}
	
	public void setRegId(String regId){
		// An empty string is stored as null, so getRegId returns null both when no id was set and
		// when an empty id was given.
		this.regId = "".equals(regId) ? null : regId;
	}	
	public String getRegId(){
		return regId;
	}	
	
	public void setActivityRunning(boolean b){
		bActivityRunning = b;
	}	
	public boolean isActivityRunning(){
		return bActivityRunning;
	}
	
	public void setPressHomeByActivity(boolean b){
		bPressHomeByActivity = b;
	}	
	public boolean isPressHomeByActivity(){
		return bPressHomeByActivity;
	}
	
	public void setIsConnectWithNotifcation(boolean b){
		bIsConnectWithNotification = b;
	}	
	public boolean isConnectWithNotification(){
		return bIsConnectWithNotification;
	}
	
	public NotificationInfo getNotificationInfo(){
		return notificationInfo;
	}
	
	public void setNotificationInfo(NotificationInfo info){
		notificationInfo = info;
	}
	
	public void setIsConnecting(boolean b){
		bIsConnecting = b;
	}	
	public boolean isConnecting(){
		return bIsConnecting;
	}
	
	public boolean isSupportConnectByOnvif(){
		return bConnectbyOnvif;
	}
	
	public boolean isOnlyIPCam(){
		return bOnlyIPCam;
	}

	/**
	 * A non-static inner class, so creating one needs an enclosing MyApp instance, as in app.new
	 * NotificationInfo(address, ch, time, msg); its four strings are fixed at construction and
	 * only have getters.
	 */
	public class NotificationInfo {
		String address = null;
		String ch = null;
		String time = null;
		String msg = null;
		
		public NotificationInfo(String address, String ch, String time, String msg){
			this.address = address;
			this.ch = ch;
			this.time = time;
			this.msg = msg;
		}
		
		public String getAddress(){
			return address;
		}
		
		public String getCh(){
			return ch;
		}
		
		public String getTime(){
			return time;
		}
		
		public String getMsg(){
			return msg;
		}
	}  
}
