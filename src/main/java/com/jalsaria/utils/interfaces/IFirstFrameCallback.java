/*
 * Single no-argument callback for when the first frame arrives.
 */
package com.jalsaria.utils.interfaces;

public interface IFirstFrameCallback {
	public void onGetFirstFrame();
}
