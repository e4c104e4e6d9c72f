/*
 * Reports a found address with its web port, or a failure code.
 */
package com.jalsaria.utils.interfaces;

public interface IDDNSLookupCallback {
	public void onSuccessFindIP(String url, int webPort);
	public void onFailedFindIP(int errorType);
}
