/*
 * Wraps a native RTSP client that plays one camera into one site slot. initWithInfo sets up the
 * native side either from an ONVIF stream URI and codec or from host and RTSP port. run then
 * blocks in the native stream call, drawing into the channel view and feeding the audio player.
 * stop halts drawing and the native stream for the same siteIndex.
 */
package com.jalsaria.utils.ipcam;

import com.jalsaria.model.IPCamInfo;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AudioPlayer;
import com.jalsaria.view.ChannelView;

/**
 * This class is to maintain the RTSP Client.
 */
public class RTSPClient implements Runnable {
	
	private native void initClient(String Host, String username, String password, int rtspPort, int siteIndex);
	private native void initClientWithOnvif(String StreamUri,String username, String password, int codecType, int siteIndex);
	private native void stream(ChannelView chView, AudioPlayer audilPlayer, int siteIndex);
	private native void stopStream(int siteIndex);
	public native void setFullScreen(int siteIndex, boolean isFullScreen);
	public native void setSpecificStreamType(int siteIndex, int streamType);
	public native int getCurrentStreamType(int siteIndex);
	public native void twowayAudio(byte[] buffer, int length);
	public native void enableAudio(boolean enable, int siteIndex);
	
	private IPCamInfo info;
	private ChannelView chView;
	private AudioPlayer audioPlayer;
	private int siteIndex;
	/**
	 * Volatile so other threads see the change. It is false while stream runs and true once it
	 * returns.
	 */
	public volatile boolean isFinish = false;
	
	public static final int STREAM_OTHER = 0;
	public static final int STREAM_H264_1 = 1;
	public static final int STREAM_H264_2 = 2;
	/**
	 * Values 3 to 5 are passed as codecType to initClientWithOnvif.
	 */
	public static final int STREAM_ONVIF_H264 = 3;
	public static final int STREAM_ONVIF_MJPEG = 4;
	public static final int STREAM_ONVIF_MPEG4 = 5;
	
	
	public RTSPClient(ChannelView chView, AudioPlayer audioPlayer, int siteIndex)
	{
		this.chView = chView;
		this.audioPlayer = audioPlayer;
		this.siteIndex = siteIndex;
	}

	public void initWithInfo(IPCamInfo info)
	{
		this.info = info;
		DebugMessage.getInstance().debug(info.getNetAddr() + info.getNetPort(), DebugMessage.DEBUG_NORMAL);
		
		if (info.isConnectByOnvif()) {
			String sCodec = info.GetStreamCodec();
			// Any codec other than H264 or JPEG (case ignored) is treated as MPEG4; for example
			// "h264" maps to 3.
			int codecType = STREAM_ONVIF_MPEG4;
			if (sCodec.equalsIgnoreCase("H264"))
				codecType = STREAM_ONVIF_H264;
			else if (sCodec.equalsIgnoreCase("JPEG"))
				codecType = STREAM_ONVIF_MJPEG;
			
			initClientWithOnvif(info.GetStreamUri(), info.getUsername(), info.getPassword(), codecType, siteIndex);
		}
		else
			initClient(info.getNetAddr(), info.getUsername(), info.getPassword(), info.getRtspPort(), siteIndex);
	}
	
	@Override
	public void run() {
		isFinish = false;
		stream(chView, audioPlayer, siteIndex);
		isFinish = true;
	}
	
	public void stop() {
		// Drawing is stopped before the native stream, and run sets isFinish once stream returns.
		chView.setStopDraw();
		stopStream(siteIndex);
	}
	
	public int getSiteIndex() {
		return siteIndex;
	}

}
