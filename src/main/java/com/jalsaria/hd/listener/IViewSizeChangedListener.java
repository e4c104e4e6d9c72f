/*
 * Callback that receives a view's new width and height.
 */
package com.jalsaria.hd.listener;

public interface IViewSizeChangedListener {
	public void onViewSizeChanged (int w, int h);
}
