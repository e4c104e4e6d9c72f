/*
 * One device entry from the cloud device list, holding an ID, a name and an optional host and
 * port. The host and port setters turn an empty value, or any value containing "null", into "".
 * This lets isUseIP tell a device with a direct address from one without.
 */
package com.garvanex.nat;

public class CloudDevice 
{
	private String sID = null;
	private String sName = null;
	private String sHost = null;
	private String sPort = null;
	
	public CloudDevice()
	{
		
	}
	
	CloudDevice( String id, String name, String host, String port, Boolean bUseIP )
	{
		this.setID(id);
		this.setName(name);
		this.setHost(host);
		this.setPort(port);
	}

	public String getHost() {
		return sHost;
	}

	/**
	 * Matches "null" as a substring anywhere in the value, so both "null" and "nullhost" become
	 * "".
	 */
	public void setHost(String sHost) {
		if( sHost.length() == 0 || sHost.contains("null") )
		{
			this.sHost = "";
		}
		else
		{
			this.sHost = sHost;
		}
	}

	public String getName() {
		return sName;
	}

	public void setName(String sName) {
		this.sName = sName;
	}

	public String getID() {
		return sID;
	}

	public void setID(String sID) {
		this.sID = sID;
	}

	public String getPort() {
		return sPort;
	}

	public void setPort(String sPort) {
		if( sPort.length() == 0 || sPort.contains("null") )
		{
			this.sPort= "";
		}
		else
		{
			this.sPort = sPort;
		}
	}	
	
	/**
	 * True only when both host and port are non-empty after the setters have normalized them.
	 */
	public Boolean isUseIP()
	{
		if( sPort.length()!=0 && sHost.length()!=0)
			return true;
		else
			return false;
	}	
}
