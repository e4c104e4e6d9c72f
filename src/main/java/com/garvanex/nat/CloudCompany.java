package com.garvanex.nat;

/**
 * One company of a cloud account: its id and display name.
 */
public class CloudCompany 
{
	private String sID = null;
	private String sName = null;
	
	public CloudCompany()
	{
		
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
}
