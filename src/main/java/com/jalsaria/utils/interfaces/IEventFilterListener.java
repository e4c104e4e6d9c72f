/*
 * Receives a playback time range as long start and stop values.
 */
package com.jalsaria.utils.interfaces;

public interface IEventFilterListener {
	public void onGetPBTime(long startTime, long stopTime);
}
