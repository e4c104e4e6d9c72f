/*
 * Callbacks from an event-filter dialog: apply a chosen condition, or cancel.
 */
package com.jalsaria.hd.listener;

import com.jalsaria.model.EventFilterCondition;

public interface IEventFilterActionListener {
	public void onClickApply (EventFilterCondition eventCond);
	public void onClickCancel ();
}
