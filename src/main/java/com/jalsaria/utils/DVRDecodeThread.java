/*
 * On its own thread, calls native startDecode with the site index and streamer; setSiteIndex must
 * be called before start(), and stopDecode is a native call that takes an index.
 */
package com.jalsaria.utils;

public class DVRDecodeThread extends Thread {
	
	private int siteIndex = 0;
	private DVRStreamer streamer = null;
	
	public void setSiteIndex(int i, DVRStreamer streamer) {
		siteIndex = i;
		this.streamer = streamer;
	}
	
	public native void stopDecode(int i);
	
	private native void startDecode(int i, DVRStreamer streamer);
	
	@Override
	public void run() {
		super.run();
		startDecode(siteIndex,streamer);
	}
}
