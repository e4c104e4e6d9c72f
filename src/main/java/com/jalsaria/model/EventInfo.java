/*
 * Holds one recorded event: channel, playback index, type letter and time, with the time formatted
 * once at construction as a UTC date string for display.
 */
package com.jalsaria.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EventInfo {
	private long eventTime;
	private int eventIdx;
	private int eventCH;
	private int eventSW;
	private int eventNO;
	private char eventType;
	private String sDisplayDate;
	private SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Type codes are the character codes of the letters noted, matching the char passed as type,
	 * which getType returns widened to int.
	 */
	public final static int Alarm = 0x41;//'A'
	public final static int Loss = 0x4c;//'L'
	public final static int Motion = 0x4d;//'M'
	public final static int None = 0x4e;//'N'

	public EventInfo(){
	}

	public EventInfo(int sw, int no, long time, int ch, int idx, char type){
		eventSW = sw;
		eventNO = no;
		// The time arrives in seconds and is kept in milliseconds, as Date expects.
		eventTime = time * 1000;
		eventCH = ch;
		eventIdx = idx;
		eventType = type;
		
		// format the event time as a UTC date
        postFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date(eventTime);
		sDisplayDate = postFormater.format(date);
		
	}
	public int getCH(){
		return eventCH;
	}
	public long getTime(){
		return eventTime;
	}
	public int getType(){
		return eventType;
	}
	public String getDisplayDate(){
		return sDisplayDate;
	}
	public int getPlayIndex(){
		return eventIdx;
	}
	
}
