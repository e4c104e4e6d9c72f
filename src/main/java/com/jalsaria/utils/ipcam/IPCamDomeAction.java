/*
 * Drives a camera's pan, tilt, zoom and focus through HTTP CGI requests, each sent by an
 * AsynHttpRequest that reports back to this object's onSuccess and onFailed. A move is a start
 * request followed by a stop request. currentStep records how far that exchange has got, and
 * bNeedToSendStop holds a stop asked for before the start response so that onSuccess can send it
 * later. A failed stop is resent until a failure count reaches three. Preset and autofocus
 * requests use the same transport, but their constructors set no callback, so nothing is reported
 * for them.
 */
package com.jalsaria.utils.ipcam;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.model.IPCamInfo;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

public class IPCamDomeAction implements IHttpRequestCallback{
	
	/**
	 * Pan/tilt magnitude written into the CGI value. With the default 100, DOME_MOVE_LEFT sends
	 * continuouspantiltmove=-100,0; zoom and focus use a fixed 10 instead.
	 */
	protected int moveSpeed = 100;
	protected IIPCamDomeCallback domeCallback = null;
	public interface IIPCamDomeCallback {
		public void onSuccessStop();
		public void onFailed();
    }	
	
	//////////////////////////////////////////////////////////////////////////
	protected static final int STEP_NONE      = 0;
	/**
	 * The order of these values matters because sendStop and onFailed test currentStep <=
	 * STEP_SEND_START, so a new step must keep this numbering.
	 */
	protected static final int STEP_SEND_START = 1;
	protected static final int STEP_GET_START_RESPONSE = 2;
	protected static final int STEP_SEND_STOP = 3;
	
	protected DomeActionEnum moveDirect;
	// For preset case
	protected int presetIndex = 0;
	private boolean _bPushAF = false;
	
	private IPCamInfo ipcam;

	protected int  currentStep = STEP_NONE;
	/**
	 * Set when a stop is asked for before the start response. onSuccess calls sendStop again once
	 * the step has moved past STEP_SEND_START.
	 */
	protected boolean  bNeedToSendStop = false;
	/**
	 * Counts failures after the start phase for the whole life of this object.
	 */
	private int	nFailedCounter = 0;

	/**
	 * Leaves domeCallback null, so onSuccess and onFailed only log or ignore the preset response.
	 */
	public IPCamDomeAction(int preset, IPCamInfo ipcam) {
		presetIndex = preset;
		this.ipcam = ipcam;
	}
	public IPCamDomeAction(DomeActionEnum moveDirect, IPCamInfo ipcam, IIPCamDomeCallback cb) {
		this.moveDirect = moveDirect;
		this.ipcam = ipcam;
		domeCallback = cb;
	}
	public IPCamDomeAction(boolean bPushAF, IPCamInfo ipcam) {
		_bPushAF = bPushAF;
		this.ipcam = ipcam;
	}
	/**
	 *  <p>
	 * 	Start moving according to the direction specified in the constructor.
	 *  Should callback after received the response of the requester.
	 */
	public void sendStart(){	
		currentStep = STEP_SEND_START;	// Start
		bNeedToSendStop = false;
		AsynHttpRequest request = new AsynHttpRequest(this);
		final HttpHost targetHost = 
			new HttpHost(ipcam.getNetAddr(), 
						ipcam.getNetPort());

		final UsernamePasswordCredentials credentials = 
			new UsernamePasswordCredentials(ipcam.getUsername(), 
											ipcam.getPassword());
		StringBuffer sbCommand = new StringBuffer("cgi-bin/com/ptz.cgi?");		
		
		// Down and left negate the speed: at speed 40, DOME_MOVE_DOWN gives
		// continuouspantiltmove=0,-40. Both focus moves also switch autofocus off.
		switch(moveDirect){
		case DOME_MOVE_DOWN:
			sbCommand.append("continuouspantiltmove=");
			sbCommand.append("0,-" + moveSpeed);
			break;
		case DOME_MOVE_UP:
			sbCommand.append("continuouspantiltmove=");
			sbCommand.append("0," + moveSpeed);
			break;
		case DOME_MOVE_LEFT:
			sbCommand.append("continuouspantiltmove=");
			sbCommand.append((-moveSpeed)+",0");
			break;
		case DOME_MOVE_RIGHT:
			sbCommand.append("continuouspantiltmove=");
			sbCommand.append(moveSpeed+",0");
			break;
		case DOME_FOCUS_FAR:		
			sbCommand.append("autofocus=off&continuousfocusmove=10");
			break;
		case DOME_FOCUS_NEAR:
			sbCommand.append("autofocus=off&continuousfocusmove=-10");
			break;
		case DOME_ZOOM_IN:
			sbCommand.append("continuouszoommove=10");
			break;
		case DOME_ZOOM_OUT:
			sbCommand.append("continuouszoommove=-10");
			break;
		// For any other action nothing is sent and currentStep stays at STEP_SEND_START, so a
		// later sendStop only sets the flag.
		default: 
			return;
		}
		
		
					
		DebugMessage.getInstance().debug(sbCommand.toString(), DebugMessage.DEBUG_HTTP_CMD);
		// The URI is relative and is paired with targetHost and the camera credentials in
		// initWithArgs.
		final HttpGet cmd = new HttpGet(sbCommand.toString());
		request.initWithArgs(targetHost, credentials, cmd, null);
		request.start();		
	}
	/**
	 * <p>
	 * 	Stop moving ASAP. 
	 * The action should stop immediately regardless of received response 
	 * or not, since it shall be called before its
	 * knowledge of getting the response of moving.
	 * It should set a flag to tell if the subsequent sending of stop 
	 * command is needed after the request called back.
	 *
	 */
	public void sendStop(){
		// A stop that comes before any start response, including one with no start sent
		// (STEP_NONE), is only recorded here.
		if(currentStep <= STEP_SEND_START){
			bNeedToSendStop = true;
		}else{
			// Setting the step first lets onSuccess treat the reply as the stop's and lets
			// onFailed retry it.
			currentStep = STEP_SEND_STOP;
			AsynHttpRequest request = new AsynHttpRequest(this);
			final HttpHost targetHost = 
				new HttpHost(ipcam.getNetAddr(), 
							ipcam.getNetPort());

			final UsernamePasswordCredentials credentials = 
				new UsernamePasswordCredentials(ipcam.getUsername(), 
												ipcam.getPassword());

			StringBuffer sbCommand = new StringBuffer("cgi-bin/com/ptz.cgi?");
			// The stop command matches the start's axis and sets pan/tilt, focus or zoom movement
			// to zero.
			switch(moveDirect){
			case DOME_MOVE_DOWN:
			case DOME_MOVE_UP:
			case DOME_MOVE_LEFT:
			case DOME_MOVE_RIGHT:
				sbCommand.append("continuouspantiltmove=0,0");
				break;
			case DOME_FOCUS_FAR:
				sbCommand.append("continuousfocusmove=0");
				break;
			case DOME_FOCUS_NEAR:
				sbCommand.append("continuousfocusmove=0");
				break;
			case DOME_ZOOM_IN:
			case DOME_ZOOM_OUT:
				sbCommand.append("continuouszoommove=0");
				break;
			default: 
				return;
			}
			
			DebugMessage.getInstance().debug(sbCommand.toString(), DebugMessage.DEBUG_HTTP_CMD);
			final HttpGet cmd = new HttpGet(sbCommand.toString());
			request.initWithArgs(targetHost, credentials, cmd, null);
			request.start();		
		}
	}
	
	public void sendGoPreset(){
		AsynHttpRequest request = new AsynHttpRequest(this);
		final HttpHost targetHost = 
			new HttpHost(ipcam.getNetAddr(), 
						ipcam.getNetPort());

		final UsernamePasswordCredentials credentials = 
			new UsernamePasswordCredentials(ipcam.getUsername(), 
											ipcam.getPassword());

		// The preset number goes straight into num; for example, preset 3 requests
		// cgi-bin/gopreset.cgi?num=3.
		StringBuffer sbCommand = new StringBuffer("cgi-bin/gopreset.cgi?");
		sbCommand.append("num=" + presetIndex);	
					
		DebugMessage.getInstance().debug(sbCommand.toString(), DebugMessage.DEBUG_HTTP_CMD);
		final HttpGet cmd = new HttpGet(sbCommand.toString());
		request.initWithArgs(targetHost, credentials, cmd, null);
		request.start();
	}

	public void sendAutoFocus(){
		AsynHttpRequest request = new AsynHttpRequest(this);
		final HttpHost targetHost = 
			new HttpHost(ipcam.getNetAddr(), 
						ipcam.getNetPort());

		final UsernamePasswordCredentials credentials = 
			new UsernamePasswordCredentials(ipcam.getUsername(), 
											ipcam.getPassword());

		StringBuffer sbCommand = new StringBuffer("cgi-bin/com/ptz.cgi?");
		// The constructor flag chooses autofocus=pushaf. Otherwise autofocus=on is sent, which
		// reverses the autofocus=off sent with a focus move.
		if(_bPushAF == true)
			sbCommand.append("autofocus=pushaf");
		else	
			sbCommand.append("autofocus=on");
		
					
		DebugMessage.getInstance().debug(sbCommand.toString(), DebugMessage.DEBUG_HTTP_CMD);
		final HttpGet cmd = new HttpGet(sbCommand.toString());
		request.initWithArgs(targetHost, credentials, cmd, null);
		request.start();
	}
	@Override
	public void needToGetCompany() {
	}
	@Override
	public void onGetCookieStore(CookieStore cookie) {
	}
	@Override
	public void onSuccess(int type, String result) {
		DebugMessage.getInstance().debug(result, DebugMessage.DEBUG_HTTP_CMD);
		// Without a callback (preset and autofocus actions), the response is only logged.
		// Otherwise a stop response is reported, and a start response moves the step past
		// STEP_SEND_START so that a deferred sendStop now sends instead of flagging again.
		if (domeCallback != null) {
			// Handle response of stop
			if(currentStep == STEP_SEND_STOP){
				domeCallback.onSuccessStop();
			}else{//It's start
				// Received the response of start
				if(currentStep == STEP_SEND_START)
					currentStep = STEP_GET_START_RESPONSE;
				/*
				 * Keep the firm to finish the previous request and fire the 
				 * stop command ASAP.
				 */				
				if(bNeedToSendStop)
					sendStop();
			}
		}
	}
	@Override
	public void onFailed(int type, int resultCode) {
		if (domeCallback != null) {
			// A failure of the start, or one before any start, is reported at once.
			if(currentStep <= STEP_SEND_START)	// Start
				domeCallback.onFailed();
				else if(++nFailedCounter < 3){
				sendStop();
			}else{
				domeCallback.onFailed();
			}			
		}
	}

	/**
	 * This affects only pan/tilt requests built after the call; the ONVIF subclass divides the
	 * speed by 100.
	 */
	public void setMoveSpeed(int speed){
		moveSpeed = speed;
	}
	
}
