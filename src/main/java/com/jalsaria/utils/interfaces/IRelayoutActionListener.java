/*
 * Reports success or failure of setting relayout, with no arguments.
 */
package com.jalsaria.utils.interfaces;

public interface IRelayoutActionListener {
	public void onSetRelayoutFailed();
	public void onSetRelayoutSuccess();
}
