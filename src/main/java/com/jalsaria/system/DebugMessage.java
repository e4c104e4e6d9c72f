/*
 * Sends log messages to android.util.Log under a tag chosen from the message's category bit, and
 * drops them unless that bit is enabled in the current mode. A single lazily created instance
 * holds the mode, which starts as DEBUG_ALL so everything is logged.
 */
package com.jalsaria.system;

import android.util.Log;

public final class DebugMessage {
	private static DebugMessage instance = null;
	
	public static final int DEBUG_ALL = 0;
	public static final int DEBUG_NORMAL = 1;
	public static final int DEBUG_HTTP_CMD = 2;
	public static final int DEBUG_IO = 4;
	public static final int DEBUG_ACTIVITY = 8;
	public static final int DEBUG_EXCEPTION = 16;
	public static final int DEBUG_VIEW_RECT = 32;
	public static final int DEBUG_STREMER = 64;
	public static final int DEBUG_PAGER = 128;
	public static final int DEBUG_NOTIFICATION = 256;
	
	public static final int DEBUG_NONE = -1;
	
	private final String tags[] = {
			"DroidGuard",
			"DG_NORMAL",
			"DG_HTTP",
			"DG_IO",
			"DG_ACTIVITY",
			"DG_EXCEPTION",
			"DG_VIEW_RECT",
			"DG_STREAM",
			"DG_PAGER",
			"DG_NOTIFICATION"
	};
	
	private int currentDebugMode = DEBUG_ALL;
	private int tagLevel = DEBUG_ALL;
			
	private DebugMessage(){
		
	}
	
	public static DebugMessage getInstance(){
		if (instance == null) {
			instance = new DebugMessage();
		}
		return instance;
	}
	
	/**
	 * A message is logged when its category shares a bit with the mode, or when the mode is
	 * DEBUG_ALL.
	 */
	public void debug(String message, int aModel){
		decideTagLevel(aModel);
		
		if (tagLevel != -1 && ((currentDebugMode & aModel) != 0 || currentDebugMode == DEBUG_ALL)) {
			Log.d(tags[tagLevel], message);
		}
	}
		
	public void error(String message, int aModel, Throwable e) {
		decideTagLevel(aModel);
		
		if (tagLevel != -1 && ((currentDebugMode & aModel) != 0 || currentDebugMode == DEBUG_ALL)) {
			Log.e(tags[tagLevel], message, e);
		}
	}
	
	public void setCurrentDebugMode(int aMode){
		currentDebugMode = aMode;
	}

	/**
	 * tagLevel ends as the highest set bit's position plus one. DEBUG_IO is 4: shifting 4→2→1→0
	 * gives 3, so the tag is "DG_IO", and 0 gives "DroidGuard". Values from 512 up run past the
	 * table and leave the message unlogged.
	 */
	private void decideTagLevel(int aModel) {
		//given the debug model bit to match and then decide the tag name level.
		tagLevel = DEBUG_ALL;
		int tempModel = aModel;
		
		while (tempModel > 0) {
			tempModel = tempModel >> 1;
			tagLevel++;
		}
		
		if (tagLevel >= tags.length) {
			System.out.println("tag level is " + tagLevel);
			tagLevel = -1;
		}
	}
}
