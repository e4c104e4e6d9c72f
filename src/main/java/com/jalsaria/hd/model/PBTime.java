/*
 * Serializable pair of start and end times, both zero by default.
 */
package com.jalsaria.hd.model;

import java.io.Serializable;

public class PBTime implements Serializable {

    public static final String PBTIME_SERIAL = "PBTIME";
	private static final long serialVersionUID = 1L;
	
	public long startTime = 0;
	public long endTime = 0;
}
