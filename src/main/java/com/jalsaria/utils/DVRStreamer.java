/*
 * Receives a camera stream over HTTP on its own thread and hands each chunk read to native code,
 * with every native call keyed by the site index. Set-up order matters: setURL stores the URL,
 * listener and site index; setChannelViews then creates the native stream handler for that site,
 * an AudioPlayer and a decode thread; start() runs the blocking read loop. The public per-channel
 * helpers forward buffer sizes, timestamps and draw requests to the matching ChannelView, and the
 * audio helpers go through the AudioPlayer. A separate NAT path starts a native connection and
 * reports its outcome as Handler messages carrying the site index in arg1.
 */
package com.jalsaria.utils;

import android.os.Handler;
import android.os.Message;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.view.ChannelView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class DVRStreamer extends Thread {	
	/**
	 * onDisconnected is raised by run() when the stream ends without stopStreamer, and by
	 * onNATDisconnected; onGetEndFrame is forwarded from this class's own onGetEndFrame.
	 */
	public interface IDVRStreamListener {
		void onGetEndFrame();
		void onDisconnected();
	}
	
	private static final int AUDIO_UNSIGNED = 1;
	private static final int AUDIO_SHORT = 2;
	private static final int AUDIO_SIGNED = 3;
	
    /**
     * Values for Message.what in the messages posted to natHandler by onNATFailed and
     * onNATSuccess.
     */
    public static final int HANDLER_NAT_CONNECT_FAIL = 30;
    public static final int HANDLER_NAT_CONNECT_SUCCESS = 31;
	
	private String sURL = null;
	private IDVRStreamListener listener = null;
	private HttpURLConnection urlConnection = null;
	/**
	 * Cleared by stopStreamer to end the read loop; run() also uses it to tell a requested stop
	 * from an unexpected end of stream.
	 */
	private boolean bContinue = true;
	/**
	 * Passed to every native call and used to look up this site's cookie store.
	 */
	private int siteIndex = 0;	 
	private int totalCH = 0;
	private int recordChannel = 0;
	private ArrayList<ChannelView> channels;
	private DVRDecodeThread decodeThread = null;
	private AudioPlayer audioPlayer = null;
	private boolean bPause = false;
	private Handler natHandler = null;
	/**
	 * Set by startNAT and reset by run(); when set, stopStreamer destroys the native handler
	 * itself.
	 */
	private boolean bStartByNAT = false;
	
	public void setURL(String url, IDVRStreamListener streamListener, int index) {
		sURL = url;
		listener = streamListener;
		siteIndex = index;
	}
	
	/**
	 * Must follow setURL, because siteIndex is passed to the native handler here. Each call starts
	 * another decode thread.
	 */
	public void setChannelViews(ArrayList<ChannelView> channels, int numIPC) {				
		this.channels = channels;
		totalCH = channels.size();
		initStreamHandler(siteIndex, totalCH, numIPC);
		audioPlayer = new AudioPlayer();
		decodeThread = new DVRDecodeThread();
		decodeThread.setSiteIndex(siteIndex, this);
		decodeThread.start();
	}
	
	/**
	 * Blocks until the stream ends, a read fails or stopStreamer clears bContinue. Cookies are
	 * joined as name=value pairs, each followed by ';': cookies a=1 and b=2 give "a=1;b=2;". An
	 * empty store still sends an empty Cookie header.
	 */
	public void startStreamer() throws IOException {
	    URL url = new URL(sURL);
	    urlConnection = (HttpURLConnection) url.openConnection();
	    CookieStore cs = GlobalSetting.getInstance().getCookieStore(siteIndex);
	    if (cs != null) {
		    String strCookie = "";
		    List<Cookie> allCookies = cs.getCookies();		    
		    for (int i = 0; i < allCookies.size(); i++) {
		    	strCookie = strCookie + allCookies.get(i).getName();
		    	strCookie = strCookie + "=";
		    	strCookie = strCookie + allCookies.get(i).getValue();		    	
		    	strCookie = strCookie + ";";
		    }					    					   					    
		    urlConnection.setRequestProperty("Cookie", strCookie);
	    }
	    // A read that stalls for more than 10 seconds throws SocketTimeoutException, which ends
	    // run() through its catch.
	    urlConnection.setReadTimeout(10 * 1000);
	    DebugMessage.getInstance().debug("streamer response + " + urlConnection.getResponseCode(), 
	    		DebugMessage.DEBUG_STREMER);			
		BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
		byte[] buffer = new byte[1024 * 10];
		// Each chunk, up to 10 KB, is passed with its real length; -1 marks end of stream and
		// breaks the loop.
		int bytesReaded = in.read(buffer);
		
		// bContinue is checked only between reads, so a stop takes effect once the pending read
		// returns or fails.
		while (bContinue) {
			if (bytesReaded != -1) {
				// Handle stream data
				onGetStream(bytesReaded, buffer, siteIndex);				
				// Read next data
				bytesReaded = in.read(buffer);
			}
			else
				break;
		}		
	}
	
	@Override
	public void run() {
		super.run();
		try {
			// run() destroys the native handler in its finally, so the NAT flag is cleared to keep
			// stopStreamer from doing it as well.
			bStartByNAT = false;
			startStreamer();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Still true only when the loop ended without stopStreamer, so the listener hears
			// about it once.
			if (bContinue) {
				listener.onDisconnected();
				bContinue = false;
			}	
			
			if (urlConnection != null)
				urlConnection.disconnect();
			destroyStreamHandler(siteIndex);
			DebugMessage.getInstance().debug("Finish thread", 
					DebugMessage.DEBUG_STREMER);
		}
	}
	
	public void stopStreamer() {
		DebugMessage.getInstance().debug("Stop Streamer", 
				DebugMessage.DEBUG_STREMER);
		bContinue = false;
		// For a plain HTTP stream, run()'s finally destroys the handler instead.
		if (bStartByNAT)
			destroyStreamHandler(siteIndex);
		// If setChannelViews was never called, totalCH is 0 and this loop is skipped.
		for (int i = 0; i < totalCH; i++) {
			ChannelView aChView = channels.get(i);
			aChView.setStopDraw();
		}
		
		if (urlConnection != null)
			urlConnection.disconnect();	
		if (audioPlayer != null)
			audioPlayer.close();
	}
	
	/**
	 * channel is an index into the list given to setChannelViews; an index outside it throws
	 * IndexOutOfBoundsException.
	 */
	public byte[] initJPEGSizeByChannel(int channel, int size, boolean bInterlace) {
		ChannelView aChView = channels.get(channel);		
		return aChView.initJPEGWithInterlace(size, bInterlace);
	}
	
	public byte[] initSizeByChannel(int channel, int videoWidth, 
			int videoHeight, int codecType, boolean bInterlace) {
		ChannelView aChView = channels.get(channel);		
		return aChView.initSizeWithInterlace(videoWidth, videoHeight, codecType, bInterlace);
	}
	
	public void setTimeTextByChannel(int channel, long time) {
		ChannelView aChView = channels.get(channel);
		aChView.setTimeText(time);
	}
	
	public void drawImageByChannel(int channel) {
		ChannelView aChView = channels.get(channel);
		aChView.drawImage();
	}
			
	public void initAudio(int audioType) {
	}
	
	/**
	 * Returns null until setChannelViews has created the player.
	 */
	public short[] getShortFromAudioPlayer(int len) {
		if (audioPlayer == null)
			return null;
		return audioPlayer.getDataInShort(len);
	}
	
	/**
	 * Expects setChannelViews to have created the player; nothing is written while paused.
	 */
	public void writeShortToAudioPlayer() {
		if (!bPause) {		
			audioPlayer.writeDataInShort();
		}
	}
	
	/**
	 * Before the player exists the call does nothing, not even storing the pause flag.
	 */
	public void pauseAudio(boolean bPause) {
		if (audioPlayer != null) {
			this.bPause = bPause;
			if (bPause) {
				audioPlayer.pause();
			}
			else {
				audioPlayer.play();
			}
		}
	}
	
	public void onGetEndFrame() {
		listener.onGetEndFrame();
	}
	
	/**
	 * Returns the view at recordChannel, which is 0 until setRecordChannel is called.
	 */
	public ChannelView getChannelView() {
		return channels.get(recordChannel);
	}
	
	public void setRecordChannel(int recordChannel) {
		this.recordChannel = recordChannel;		
	}
	
	/**
	 * Returns the native start result; the later outcome arrives through onNATFailed or
	 * onNATSuccess.
	 */
	public boolean startNAT(Handler handle) {
		natHandler = handle;
		bStartByNAT = true;
		return startNATConnect(siteIndex);
	}
	
	/**
	 * Expects "session;origin" with at least one ';' so that sPair[1] exists: "abc;def" stores
	 * RELAY_SESSION=abc and RELAY_ORIGIN=def.
	 */
	public void setSessionInfo(String sInfo) {
		if (sInfo == null)
			return;
		
		String[] sPair = sInfo.split(";");		
		addSessionInfo(siteIndex, "RELAY_SESSION", sPair[0]);
		addSessionInfo(siteIndex, "RELAY_ORIGIN", sPair[1]);
	}
	
    /**
     * Requires startNAT to have stored natHandler; arg1 lets the handler tell sites apart.
     */
    public void onNATFailed() {
        Message msg = new Message();
        msg.arg1 = siteIndex;
        msg.what = HANDLER_NAT_CONNECT_FAIL;
        natHandler.sendMessage(msg);
    }
    
    public void onNATSuccess() {
        Message msg = new Message();
        msg.arg1 = siteIndex;
        msg.what = HANDLER_NAT_CONNECT_SUCCESS;
        natHandler.sendMessage(msg);
    }
    
    public void onNATDisconnected() {
    	listener.onDisconnected();
	}	

	private native void initStreamHandler(int siteIndex, int totalCH, int numIPC);
	private native void destroyStreamHandler(int siteIndex);
	public native void initNATConnect(int siteIndex, String hostIP, String streamName);
	private native boolean startNATConnect(int siteIndex);
	private native void addSessionInfo(int siteIndex, String key, String value);
	public static native void startNATService();
	
	/**
	 * The same buffer is refilled by the next read, so the data must be used or copied during this
	 * call.
	 */
	private native void onGetStream(int readed, byte[] data, int siteIndex);
	public native void setAudioCH(int channel, int sign);
	public native void setInPB(int channel, boolean sign);
}
