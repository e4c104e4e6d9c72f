/*
 * Single no-argument callback signalling that the SD card is full.
 */
package com.jalsaria.utils.interfaces;

public interface ISDFullCallback {
	public void onSDCardFull();
}
