/*
 * Keeps one process-wide holder, created on the first getInstance call, for the app settings, HTTP
 * commander, event list, DVR controller and cookie stores, so activities can share them through
 * plain setters and getters that return null until set.
 */
package com.jalsaria.constants;

import com.jalsaria.model.EventList;
import com.jalsaria.utils.DVRHttpCmder;

import org.apache.http.client.CookieStore;

public class GlobalSetting {
	private static GlobalSetting instance = null;
	
	private MyApp setting = null;
	private DVRHttpCmder httpCmder = null;
	private EventList eventList = null;
	/**
	 * Typed as Object, so callers must cast what getDVRController returns.
	 */
	private Object dvrController  = null;
	private CookieStore[] cookies = null;
	
	private GlobalSetting() {	
	}
	
	public static GlobalSetting getInstance()
	{
		if(instance == null){
			instance = new GlobalSetting();
		}
		
		return instance;
	}
	
	public void setAppSetting(MyApp setting)
	{
		this.setting = setting;
	}
	
	public MyApp getAppSetting()
	{
		return setting;
	}
	
	public DVRHttpCmder getHttpCmder(){
		return httpCmder;
	}
	
	public void setHttpCmder(DVRHttpCmder httpCmder){
		this.httpCmder = httpCmder;
	}
	
	public EventList getEventList(){
		return eventList;
	}
	
	public void setEventList(EventList eventList){
		this.eventList = eventList;
	}
	
	public Object getDVRController(){
		return dvrController;
	}
	
	public void setDVRController(Object dvrController){
		this.dvrController = dvrController;
	}

	public void setCookieStore(int index, CookieStore cookieStore){
		// The four-slot array is created on the first set, so index must be 0 to 3 or this throws
		// ArrayIndexOutOfBoundsException.
		if(cookies == null)
			cookies = new CookieStore[4];
		
		cookies[index] = cookieStore;
	}
	
	public CookieStore getCookieStore(int index){
		// Before any setCookieStore call every index returns null with no bounds check.
		if(cookies == null){
			return null;
		}else{
			return cookies[index];
		}
	}
}
