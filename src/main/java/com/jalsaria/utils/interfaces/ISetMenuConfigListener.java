/*
 * Reports setting the menu as a success, or a failure with an error type.
 */
package com.jalsaria.utils.interfaces;

public interface ISetMenuConfigListener {
	public void onSetMenuSuccess();
	public void onSetMenuFailed(int errorType);
}
