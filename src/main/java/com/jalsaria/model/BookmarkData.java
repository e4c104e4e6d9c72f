/*
 * A serializable record of one saved device connection: row id, name, device type, address, port,
 * credentials, stream and notification settings, and a firmware flag. Instances come from the full
 * constructor, from the copy constructor, or from the id-only constructor followed by setters. The
 * int constants give the codes stored in deviceType, dualStream and isNotification, and the string
 * arrays give display labels indexed by those codes. Some getters adjust what they return: an
 * unknown device type reads as DVR, a null notification ID reads as empty, and the firmware int
 * can be read as a boolean.
 */
package com.jalsaria.model;

import com.jalsaria.system.DebugMessage;

import java.io.Serializable;

public class BookmarkData implements Serializable
{
	
	/**
	 * Copies each field by assignment, so the strings are shared with data.
	 */
	public BookmarkData(BookmarkData data) {
		
		rid		 		= data.rid;
		name			= data.name;
		deviceType		= data.deviceType; 
		address			= data.address;              
		port			= data.port;                 
		username		= data.username;             
		password		= data.password; 		     
		dualStream		= data.dualStream;
		isNotification  = data.isNotification;
		notificationID  = data.notificationID;
		isFw_lower_870i = data.isFw_lower_870i;
	}

	/**
	 * A fixed serialVersionUID keeps serialized bookmarks readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	public static final int DEVICE_TYPE_DVR = 0;
    public static final int DEVICE_TYPE_IPCAM = 1;
	public static final int DEVICE_TYPE_VSS = 2;
	public static final int DEVICE_AVX_CLOUD = 9;
	public static final int DEVICE_TYPE_UNKNOWN = -1;
    public static final int NOTIFICATION_OFF = 0;
    public static final int NOTIFICATION_ON = 1;
    public static final int QUICK_CONNECT = 999;

	/**
	 * dualStream stores 0 for on and 1 for off, the same order as DualStreamOptions, so the code
	 * also works as an index into it.
	 */
	public static final int DUEL_STREAM_ON 	 = 0;
	public static final int DUEL_STREAM_OFF  = 1;
	
	private long rid;
	private String name;                    
	private int deviceType;           
	private String address;              
	private int port;                 
	private String username;             
	private String password; 		     
	private int dualStream;       
	private int isNotification;
	private String notificationID;
	private int isFw_lower_870i;
	
	/**
	 * Indexed by device type code: 0 gives DVR/NVR and 1 gives IPCAM.
	 */
	public static final String[] DeviceTypeNames = {
		"DVR/NVR", 
		"IPCAM",	
	};

	public static final String[] DeviceTypeNamesForVSS = {
		"VSS", 
		"IPCAM",	
	};

	public static final String[] DualStreamOptions = { 
		"ON",
		"OFF",
	};
	
	public static final String BOOKMARK_SERIAL = "serializeBookmark";
	/**
	 * Constructor
	 */
	public BookmarkData( int rid, String name, 
						 int devType, String addr, 
						 int port, String user, 
						 String pwd, int dualStream,
						 int isNotification, String notificationID,
						 int isFw_lower_870i)
	{
		// The int rid is widened to the long field.
		this.rid 		= rid;
		this.name		= name;
		this.deviceType = devType; 
		this.address	= addr;
		this.port		= port;
		this.username	= user;
		this.password	= pwd;       
		this.dualStream = dualStream;
		this.isNotification  = isNotification;
		this.notificationID  = notificationID;
		this.isFw_lower_870i = isFw_lower_870i;
	}
	
	
	/**
	 * Only rid is set, and the other fields keep Java defaults (null strings, zero ints), so
	 * deviceType starts as 0, which is DVR.
	 */
	public BookmarkData(long rID)
	{
		this.rid = rID;
	}
	
	public void printBookmark ()
	{
		StringBuffer printString = new StringBuffer();
		
		printString.append("Row           = "+ this.rid);
		printString.append("\nNAME        = "+ this.name);						
		// Labels are looked up by code, so deviceType and dualStream must be valid indexes into
		// their arrays here.
		printString.append("\nDEVICE_TYPE = "+ DeviceTypeNames[this.deviceType]);											 					
		printString.append("\nADDRESS     = "+ this.address);							     					
		printString.append("\nPORT        = "+ this.port);											     				
		printString.append("\nUSERNAME    = "+ this.username); 						  	 					
		// The password is logged only as a mask.
		printString.append("\nPASSWORD    = "+ "****"); 
		printString.append("\nDUALSTREAM  = "+ DualStreamOptions[this.dualStream]);
		printString.append("\nNOTIFICATION    = "+ this.isNotification);
		printString.append("\nNOTIFICATION_ID = "+ this.notificationID);
	    printString.append("\nFW_LOWER_870i   = "+ this.isFw_lower_870i);
		DebugMessage.getInstance().debug(printString.toString(), DebugMessage.DEBUG_NORMAL);
	}
	
	
	public void setRID(long rid)
	{
		DebugMessage.getInstance().debug("RID is " +rid, DebugMessage.DEBUG_NORMAL);
		this.rid = rid;
	}
	public long getRID()
	{
		return this.rid;
	}
	public String getName()
	{
		return this.name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public int getDeviceType()
	{
		// Unknown (-1) is reported as DVR (0), while the field itself keeps -1.
		return (this.deviceType == DEVICE_TYPE_UNKNOWN) ? DEVICE_TYPE_DVR : this.deviceType;
	}	
	public void setDeviceType(int deviceType)
	{
		this.deviceType = deviceType;
	}
	public String getAddress()
	{
		return this.address;
	}
	public void setAddress(String address)
	{
		this.address = address;
	}	
	public int getPort()
	{
		return this.port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}	
	public String getUsername()
	{
		return this.username;
	}	
	public void setUsername(String username)
	{
		this.username = username;
	}	
	public String getPassword()
	{
		return this.password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}	
	public int getDualStream()
	{
		return this.dualStream;
	}
	public void setDualStream(int dualStream)
	{
		this.dualStream = dualStream;
	}
    public int getNotification()
    {
        return this.isNotification;
    }
    public void setNotification(int isNotification)
    {
        this.isNotification = isNotification;
    }
	
	public String getNotificationID()
	{
		// Callers get an empty string instead of null.
		return this.notificationID == null ? "" : this.notificationID;
	}
	public void setNotificationID(String notificationID)
	{
		this.notificationID = notificationID;
	}
	public int getFW_Lower_870i()
	{
		return	this.isFw_lower_870i;
	}
	
	public boolean isFW_Lower_870i()
	{
		//Integer to Boolean
		return (this.isFw_lower_870i == 1) ? true : false;
	}

	public void setFW_Lower_870i(int isFw_lo870i)
	{
		this.isFw_lower_870i = isFw_lo870i;
	}
	
}
