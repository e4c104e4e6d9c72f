/*
 * Brackets a scaling action with start and end notifications.
 */
package com.jalsaria.utils.interfaces;

public interface IScaleViewListener {
	public void onScaleStart();
	public void onScaleEnd();
}
