/*
 * Single no-argument callback signalling that bandwidth should be set low.
 */
package com.jalsaria.utils.interfaces;

public interface IFPSListener {
	public void onNeedToSetBandWidthLow();
}
