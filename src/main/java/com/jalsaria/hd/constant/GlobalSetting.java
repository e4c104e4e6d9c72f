/*
 * Provides a lazily created process-wide holder for the AppSetting, HTTP commander, event list and
 * DVRPlayerController, each exposed through a setter and a getter that returns null until set.
 */
package com.jalsaria.hd.constant;

import com.jalsaria.hd.contollers.DVRPlayerController;
import com.jalsaria.model.EventList;
import com.jalsaria.utils.DVRHttpCmder;

/**
 * Same holder shape as com.jalsaria.constants.GlobalSetting but typed to AppSetting and
 * DVRPlayerController; the two keep separate instances and share no state.
 */
public class GlobalSetting {
	private static GlobalSetting instance = null;
	
	private AppSetting setting = null;
	private DVRHttpCmder httpCmder = null;
	private EventList eventList = null;
	/**
	 * Typed as DVRPlayerController, so callers need no cast, unlike the Object field in the
	 * constants holder.
	 */
	private DVRPlayerController dvrController  = null;
	
	private GlobalSetting() {	
	}
	
	public static GlobalSetting getInstance()
	{
		// Created on the first call; later calls return the same object, so values set through it
		// last for the life of the process.
		if(instance == null){
			instance = new GlobalSetting();
		}
		
		return instance;
	}
	
	public void setAppSetting(AppSetting setting)
	{
		this.setting = setting;
	}
	
	public AppSetting getAppSetting()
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
	
	public DVRPlayerController getDVRController(){
		return dvrController;
	}
	
	public void setDVRController(DVRPlayerController dvrController){
		this.dvrController = dvrController;
	}
}
