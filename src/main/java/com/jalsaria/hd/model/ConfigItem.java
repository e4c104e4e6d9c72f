/*
 * Mutable holder for one config entry: a key title, a title for display and a string value, each
 * starting as an empty string.
 */
package com.jalsaria.hd.model;

public class ConfigItem {
	private String configTitle = "";
	private String configValue = "";
	private String configDisplayTitle = "";
	
	/**
	 * Takes its arguments in the order title, displayTitle, value, which differs from the order
	 * the fields are declared in.
	 */
	public ConfigItem (String title, String displayTitle, String value) {
		configTitle = title;
		configDisplayTitle = displayTitle;
		configValue = value;
	}
	
	public void setTitle (String t) {
		configTitle = t;
	}
	
	public void setValue (String v) {
		configValue = v;
	}

	public void setDisplayTitle (String t) {
		configDisplayTitle = t;
	}
	
	public String getTitle () {
		return configTitle;
	}
	
	public String getValue () {
		return configValue;
	}
	
	public String getDisplayTitle () {
		return configDisplayTitle;
	}
}
