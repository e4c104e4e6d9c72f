/*
 * Delivers a full or updated EventList, or an integer error type on failure.
 */
package com.jalsaria.utils.interfaces;

import com.jalsaria.model.EventList;

public interface IEventListListener {
	public void onGetEventList(EventList events);
	public void onGetUpdateEventList(EventList event);
	public void onGetEventListFailed(int errorType);
}
