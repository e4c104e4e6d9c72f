/*
 * Sends pan/tilt, zoom and preset commands through an OnvifUtility instead of CGI, while keeping
 * the parent's start/stop step tracking and deferred stop. Focus moves and autofocus still use the
 * parent's CGI requests, and this object is passed as the callback to each ONVIF call.
 */
package com.jalsaria.utils.ipcam;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.model.IPCamInfo;

public class OnvifDomeAction extends IPCamDomeAction{
	private OnvifUtility onvifUtil = null;
		
	public OnvifDomeAction(int preset, IPCamInfo ipcam, OnvifUtility onvifUtil) {
		super(preset, ipcam);
		SetOnvif(onvifUtil);
	}

	public OnvifDomeAction(DomeActionEnum moveDirect, IPCamInfo ipcam,
			IIPCamDomeCallback cb, OnvifUtility onvifUtil) {
		super(moveDirect, ipcam, cb);
		SetOnvif(onvifUtil);
	}

	public OnvifDomeAction(boolean bPushAF, IPCamInfo ipcam, OnvifUtility onvifUtil) {
		super(bPushAF, ipcam);
		SetOnvif(onvifUtil);
	}
	
	private void SetOnvif(OnvifUtility onvifUtil) {
		this.onvifUtil = onvifUtil;
	}
	
	@Override
	public void sendStart() {
		currentStep = STEP_SEND_START;	// Start
		bNeedToSendStop = false;
		switch (moveDirect) {
		case DOME_MOVE_DOWN:
		case DOME_MOVE_UP:
		case DOME_MOVE_LEFT:
		case DOME_MOVE_RIGHT:
			// Pan/tilt speed is converted to the ONVIF scale. Zoom calls carry no speed, so
			// setMoveSpeed has no effect on them.
			onvifUtil.SendPtzMoveCmd(moveDirect, getMoveSpeed4Onvif(), this);
			break;
		case DOME_ZOOM_IN:
		case DOME_ZOOM_OUT:
			onvifUtil.SendPtzZoomCmd(moveDirect, this);
			break;
		case DOME_FOCUS_FAR:
		case DOME_FOCUS_NEAR:
			super.sendStart();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void sendStop() {
		if (currentStep <= STEP_SEND_START) {
			bNeedToSendStop = true;
		} else {
			currentStep = STEP_SEND_STOP;
			switch (moveDirect) {
			case DOME_MOVE_DOWN:
			case DOME_MOVE_UP:
			case DOME_MOVE_LEFT:
			case DOME_MOVE_RIGHT:
				onvifUtil.SendPtzMoveCmd(DomeActionEnum.DOME_MOVE_STOP, 0.0 ,this);
				break;
			case DOME_ZOOM_IN:
			case DOME_ZOOM_OUT:
				onvifUtil.SendPtzZoomCmd(DomeActionEnum.DOME_ZOOM_STOP ,this);
				break;
			case DOME_FOCUS_FAR:
			case DOME_FOCUS_NEAR:
				// currentStep is already STEP_SEND_STOP here, which is above STEP_SEND_START, so
				// the parent sends the CGI stop instead of deferring it.
				super.sendStop();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void sendGoPreset() {
		onvifUtil.SendPtzGotoPresetCmd(presetIndex, this);
	}

	@Override
	public void sendAutoFocus() {
		// Sent through the IPCam CGI command
		super.sendAutoFocus();
	}
	
	/**
	 * Divides the CGI speed by 100: the default of 100 gives 1.0, and 50 gives 0.5.
	 */
	private double getMoveSpeed4Onvif(){
		return ((double) moveSpeed / (double) 100);
	}

}
