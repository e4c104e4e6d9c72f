/*
 * Extends the base application with UI state, namely the selected and connecting windows, plus a
 * lazily created BookmarkHelper that is reused until closeBookmarkHelp closes it and clears the
 * field.
 */
package com.jalsaria.hd.constant;

import com.jalsaria.constants.MyApp;
import com.jalsaria.hd.droidguard.MainActivity;
import com.jalsaria.hd.views.CustomRelativeLayout;
import com.jalsaria.utils.BookmarkHelper;

public abstract class AppSetting extends MyApp{
	protected CustomRelativeLayout selectedWindow = null;
	protected CustomRelativeLayout onConnectingWindow = null;
	protected BookmarkHelper bh = null;
	
	public CustomRelativeLayout getSelectedWindow(){
		return selectedWindow;
	}
	
	public void setSelectedWindow(CustomRelativeLayout selectedWindow){
		this.selectedWindow = selectedWindow;
	}
	
	public CustomRelativeLayout getOnConnectingWindow(){
		return onConnectingWindow;
	}
	
	public void setOnConnectingWindow(CustomRelativeLayout onConnectingWindow){
		this.onConnectingWindow = onConnectingWindow;
	}
	
    public BookmarkHelper getBookmarkHelp(){
    	// Built from MainActivity.instance on the first call, so that static must already be set;
    	// later calls reuse the same helper until it is closed.
    	if(bh == null)
    		bh = new BookmarkHelper(MainActivity.instance);
    		
    	return bh;    	
    }
    
	public void closeBookmarkHelp(){
		bh.close();
		bh = null;
	}
}
