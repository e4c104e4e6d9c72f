/*
 * Drives the live view of one DVR site. It logs in through a DVRHttpCmder, or sends cloud sites to
 * a device-list activity. It then builds a DVRViewPagerController of channel views and starts a
 * DVRStreamer, either directly or over NAT. Command and stream callbacks become Message codes that
 * DVRUIHandler runs as UI steps on its own thread, and most of those steps dismiss the shared
 * loading dialog afterwards. playState moves between live, recorded playback and event playback,
 * and the page, full-screen and audio flags decide bandwidth, stream channel and which buttons
 * show.
 */
package com.jalsaria.hd.contollers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvanex.nat.CloudDeviceList;
import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.droidguard.DVRMenuConfigActivity;
import com.jalsaria.hd.droidguard.EventListActivity;
import com.jalsaria.hd.droidguard.MainActivity;
import com.jalsaria.hd.droidguard.PBTimeSelectorActivity;
import com.jalsaria.hd.droidguard.RelayoutActivity;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.hd.model.PBTime;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.DVRConfig;
import com.jalsaria.model.EventInfo;
import com.jalsaria.model.EventList;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.DVRStreamer;
import com.jalsaria.utils.interfaces.IChannelViewListener;
import com.jalsaria.utils.interfaces.IDVRLoginCallback;
import com.jalsaria.utils.interfaces.IEventListListener;
import com.jalsaria.utils.interfaces.IFPSListener;
import com.jalsaria.utils.interfaces.ISDFullCallback;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DVRPlayerController extends BasicPlayerController implements IDVRLoginCallback, 
																		 DVRStreamer.IDVRStreamListener,
																		 DVRViewPagerController.OnPagerStateChangeListener, 
																		 IFPSListener, 
																		 IEventListListener,
																		 IChannelViewListener
{
	/**
	 * Message.what codes that the callbacks post and DVRUIHandler dispatches. A code with no case
	 * in handleMessage, such as HANDLER_OPERATION_FAILED, only closes the loading dialog.
	 */
	public static final int HANDLER_OPERATION_FAILED = -1;
	public static final int HANDLER_LOGIN_SUCCESS = 0;
	public static final int HANDLER_LOGIN_FAILED = 1;
	public static final int HANDLER_LOGOUT_FINISH = 2;
	public static final int HANDLER_SET_AUDIO_SUCCESS = 3;
	public static final int HANDLER_SET_AUDIO_FAILED = 4;
	public static final int HANDLER_INIT_PAGE_CONTENTS = 5;
	public static final int HANDLER_RESET_VIEWS = 6;
	public static final int HANDLER_UPDATE_INFO = 7;
	public static final int HANDLER_SET_DUALSTREAM_FAILED = 8;
	public static final int HANDLER_SET_DUALSTREAM_SUCCESS = 9;
	public static final int HANDLER_GET_PBTIME_SUCCESS = 10;
	public static final int HANDLER_GET_NO_PBDATA = 11;
	public static final int HANDLER_START_PB_SUCCESS = 12;
	public static final int HANDLER_STOP_PB_SUCCESS = 14;
	public static final int HANDLER_GET_EVENTLIST_SUCCESS = 16;
	public static final int HANDLER_NO_EVENT_ITEM = 17;
	public static final int HANDLER_UPDATE_EVENTLIST = 18;
	public static final int HANDLER_CLOSE_LOADING = 19;
	public static final int HANDLER_START_EVENT = 20;
	public static final int HANDLER_STOP_EVENT = 21;
	public static final int HANDLER_GET_PBACTION_RESULT = 22;
	public static final int HANDLER_GET_END_FRAME = 23;
	public static final int HANDLER_GET_RELAYOUT_STATUS = 24;
	public static final int HANDLER_GET_RELAYOUT_FAILED = 25;
	public static final int HANDLER_GET_DISCONNECT = 26;
	public static final int HANDLER_GET_MENUCONFIG = 27;
	public static final int HANDLER_SET_MENUCONFIG = 28;
	public static final int HANDLER_NAT_CONNECT_FAIL = 30;
	public static final int HANDLER_NAT_CONNECT_SUCCESS = 31;
	
	/**
	 * Bundle key under which onGetRelayoutStatusMessage hands the relayout status list to
	 * RelayoutActivity.
	 */
	public static final String RELAY_SERIAL = "relayout";
	
	/**
	 * Values of playState. onStopPB uses them to pick the stop message, and showRecordBtn uses
	 * them to pick the rule for the record button.
	 */
	private static final int STATE_LIVE = 0;
	private static final int STATE_PB = 1;
	private static final int STATE_EVENT = 2;
	
	private AppSetting appSetting = null;
	private Handler handler = null;
	private DVRHttpCmder httpCmder = null;
	/**
	 * Each request method overwrites this with a new ProgressDialog, so closeLoading can only
	 * dismiss the most recently shown one.
	 */
	private ProgressDialog loadingDialog = null;
	private OnDVRPlayerStateListener stateLisenter = null;
	private boolean bInNotificationMode = false;		//Let the View play back automatically when the system start absolutely.
	private boolean bLogined = false;
	private DVRStreamer streamer = null;
	private boolean bInDualStream = false;
	/**
	 * Set only for a cloud session. It selects NAT streaming in onFinishInitViews, keeps the
	 * loading dialog open after login, and together with isGotNATFrame gates pauseStream and
	 * resumeStream. onNATFailed sets it back to null so the session falls back to a direct stream.
	 */
	private String cloudLoginInfo = null;
	private String sessionInfo = null;
	private DVRViewPagerController viewPagerController = null;
	private View subView = null;
	/**
	 * Set when the server closes the connection. logout then skips the progress dialog and the
	 * logout request, because the disconnect dialog removes the views itself.
	 */
	private boolean bDisconnectByServer  = false;
	

	//about playback field (include events)
	private int playState = STATE_LIVE;
	/**
	 * Written by onGetPBActionResult on the callback side and read later by
	 * onGetPBActionResultMessage to update the speed label.
	 */
	private String currentPBSpeed = null;
	private ArrayList<Integer> relayoutStatus = null;

	/**
	 * Becomes true only through onNATSuccess. Until then, pauseStream and resumeStream do nothing
	 * even in a cloud session.
	 */
	private boolean isGotNATFrame = false;
	
	//////////////////////////////////////////////////////////////////////////////////////
	//  Following fields is for display bandwidth and FPS                                //
	//////////////////////////////////////////////////////////////////////////////////////
	private Timer timerForInfo =  new Timer();
	
	public DVRPlayerController(Context context, BookmarkData site, int siteIndex)
	{
		super(context, site, siteIndex);
		// The Handler is built with no Looper argument, so its messages run on the thread that
		// constructs this controller.
		handler = new DVRUIHandler(this);
		// Instance field initializers run after super() and before this body, so the later
		// "recordBtn = null" declaration does not overwrite this assignment.
		recordBtn = MainActivity.instance.getRecordBtn();
	}
	
	/**
	 * The listener reaches the pager only if the pager already exists, because the pager is
	 * created later in onGetLoginSuccessMessage.
	 */
	public void setStateListener(OnDVRPlayerStateListener listener)  
	{
		stateLisenter = listener;
		if(viewPagerController != null){
			viewPagerController.setOnDVRPlayerStateListener(listener);
		}
	}

	public void changeToQuadView()
	{
		if (viewPagerController != null){
			viewPagerController.changeToQuadView();
		}
	}
	
	public void changeToSingleView()
	{
		if (viewPagerController != null) {
			viewPagerController.changeToSingleView();
		}
	}

	/**
	 * Needs a completed login: httpCmder is created only in login, loginBySite or
	 * startConnectByCloudLoginInfo, and the login info comes from it.
	 */
	public boolean isSupportDualStream()
	{
		return httpCmder.getLoginInfo().isSupportDS();
	}
	
	public boolean isInDualStream()
	{
		return bInDualStream;
	}
	
	public boolean isSupportSwitchStreamType()
	{
		return httpCmder.getLoginInfo().isSupportSwitchStreamType();
	}

	public void setIsOnMainStreamStatus()
	{
		httpCmder.setIsOnMainStreamStatus();
	}
	
	public int getCurrentChannel()
	{
		// viewPagerController stays null until the login-success message has been handled, so this
		// and the other pager-backed calls throw before that point.
		return viewPagerController.getCurrentChannel();
	}
	
	public void setDualStream(boolean bEnable)
	{
		httpCmder.setDualStream(bEnable);
	}

	@Override
	public boolean isEnablePinchZoom()
	{
		return viewPagerController.isEnablePinchZoom();
	}

	@Override
	public void enablePinchZoom(boolean bEnable)
	{
		viewPagerController.setEnablePinchZoom(bEnable);
	}
	
	public void getPBTime()
	{
		// Passing true for cancelable lets the user dismiss the wait. The answer comes back
		// through onGetPBTime or onGetNoPB.
		loadingDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.Text_Waiting), true, true);
		httpCmder.getPBTime(false);
	}
	
	public void returnLive()
	{
		loadingDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.Text_Waiting), true, true);
		// The stop comes back through onStopPB. That callback restores the live stream channel,
		// and its message removes the playback controls.
		httpCmder.stopPB();
	}
	
	public void getEventList()
	{
		loadingDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.Text_Waiting), true, true);
		// The listener is registered before the request so that onGetEventList and
		// onGetEventListFailed reach this controller.
		httpCmder.setEventListListener(this);
		httpCmder.getEventList(DVRHttpCmder.EVENT_START);
	}
	
	public void onClickAnEvent(EventInfo event)
	{
		loadingDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.Text_Waiting), true, true);					
		//Request the PB stream at current CH
		httpCmder.startEvent(event);	
	}

	public void getRelayout()
	{		
		//Get relayout status
		loadingDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.Text_Waiting), true, true);
		httpCmder.getRelayoutStatus();
	}

	
	public void getMenuConfig()
	{
		// This dialog is not cancelable. All streams stay stopped until onCloseConfig asks for the
		// current channel again.
		loadingDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.Text_Waiting), true, false);
		//stop all stream
		httpCmder.stopAllStream();
		//get config
		httpCmder.getMenuConfig();
	}
	
//////////////////////////////////////////////////////////////////////////////////////
//  Following methods is for Login/Logout/Disconnect                                //
//////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void login()
	{
		appSetting = (AppSetting)GlobalSetting.getInstance().getAppSetting();
		// Cloud sites do not log in here. They start CloudDeviceList for a result, passing the
		// site index and the serialized bookmark.
		if(site.getDeviceType() == BookmarkData.DEVICE_AVX_CLOUD)
		{
			Intent i = new Intent();
			Bundle b = new Bundle();
			
			i.setClass(context, CloudDeviceList.class);
			b.putInt("siteIdx", this.siteIndex);
			b.putSerializable("serializeBookmark", site);
			i.putExtras(b);
			((MainActivity)context).startActivityForResult(i, MainActivity.RQC_CLOUD_DEVICE_LIST);
		}
		else
		{
			// Direct sites get a non-cancelable "connecting" dialog and a fresh command object
			// before the login request.
			loadingDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.Text_Connecting), true, false);
			httpCmder = new DVRHttpCmder(this.siteIndex);
			httpCmder.setApp(appSetting);
			loginBySite();
		}
	}
	
	public void setSite(BookmarkData site)
	{
		this.site = site;
	}

	public void loginBySite()
	{
		// Creates the command object lazily, so the method also works when it is called without
		// going through login().
		if(httpCmder == null){
			httpCmder = new DVRHttpCmder(this.siteIndex);
			httpCmder.setApp(appSetting);
		}
		httpCmder.startDVRLogin(this.site, this);
	}
	
	public void startConnectByCloudLoginInfo(String info, String session) 
	{
		// A new cloud connection starts with no NAT frame seen. The stored login info then makes
		// onFinishInitViews choose the NAT path.
		isGotNATFrame = false;
		cloudLoginInfo = info;
		sessionInfo = session;
		if(httpCmder == null){
			httpCmder = new DVRHttpCmder(siteIndex);
			httpCmder.setApp(appSetting);
		}
		httpCmder.setCallback(site, this);
		// Instead of sending a login request, the cloud login info is fed to the command object as
		// if it were a login reply; the callback set just before receives the outcome.
		httpCmder.dealWithLoginResult(cloudLoginInfo);
	}
	
	
	//=============== IDVRLoginCallback ======================
	@Override
	public void onLoginSuccess()
	{
		// Only posts a message here; the pager and view work runs in onGetLoginSuccessMessage on
		// the handler thread.
		Message msg = new Message();
		msg.what = HANDLER_LOGIN_SUCCESS;
		handler.sendMessage(msg);
	}
	
	private void onGetLoginSuccessMessage()
	{
		//initial ViewPager controller
		viewPagerController = new DVRViewPagerController(displayView, httpCmder.getLoginInfo());
		viewPagerController.setOnPagerStateChangeListener(this);
		subView = viewPagerController.initContentView();
		
		displayView.addView(subView);
		
		// Clearing focus before requesting it again makes the display view take focus even if it
		// already held it.
		if(displayView.isFocused()){
			displayView.clearFocus();
		}
		displayView.requestFocus();
				
		bLogined = true;
		
		// A cloud login leaves the dialog open. The handler does not close it for
		// HANDLER_LOGIN_SUCCESS, so it stays until a later message, such as a NAT result, is
		// handled.
		if( cloudLoginInfo == null)
		{
			closeLoading();
		}
	}

	@Override
	public void onFinishInitViews()
	{
		// Runs once the channel views exist. It needs httpCmder's login info and the pager, so it
		// must follow onGetLoginSuccessMessage.
		streamer = new DVRStreamer();
		String url = httpCmder.getStartStreamerURL();
		streamer.setURL(url, this, this.siteIndex);		
		streamer.setChannelViews(viewPagerController.getChannelViews(), httpCmder.getLoginInfo().getNumOfIPCam());
		if( cloudLoginInfo == null)
		{
			streamer.start();
		}
		else
		{
			// The NAT path uses the thread ID from login, the site address and any session string.
			// The handler is passed in, and DVRUIHandler holds the HANDLER_NAT_CONNECT_* cases.
			streamer.initNATConnect(siteIndex, httpCmder.getLoginInfo().getThreadID(),site.getAddress());
			if(sessionInfo != null){
				streamer.setSessionInfo(sessionInfo);
			}
			// If NAT cannot start, a fail message leads to onNATFailed, which clears the cloud
			// data and starts the streamer directly.
			if(!streamer.startNAT(handler)){
				handler.sendEmptyMessage(HANDLER_NAT_CONNECT_FAIL);
			}
		}
		
		//Get the first frame of the first channel as the site image.
		viewPagerController.getChannelViews().get(0).setFirstFrameCallback(this);
							
		//Set the bandwidth to low
		httpCmder.setBandWidth(DVRHttpCmder.BANDWIDTH_LOW);

		//Start the timer to update the FPS and codec info
		timerForInfo.schedule(new InfoTimerTask(), 1000, 990);
		
		initialNotification();
	}
	
	
	@Override
	public void changePage(int currentPage, boolean bSingleView)
	{
		// In quad view the stream drops to low bandwidth and audio is turned off, because
		// isAudioOn treats quad view as silent. Single view sets the channel and, in full screen,
		// raises bandwidth to middle and listens for FPS.
		if(!bSingleView){
			httpCmder.setStreamChannel(currentPage, bSingleView);
			httpCmder.setBandWidth(DVRHttpCmder.BANDWIDTH_LOW);
			if(bAudioEnabled == true){
				enableAudio(false);
			}
		}
		else{
			httpCmder.setStreamChannel(currentPage, bSingleView);
			// Outside full screen the single view keeps its bandwidth. setFullScreen raises it
			// later when full screen is entered.
			if(displayView.isFullScreen()){
				httpCmder.setBandWidth(DVRHttpCmder.BANDWIDTH_MIDDLE);
				viewPagerController.getCurrentChannelView().setFPSListener(this);
			}
			setAudioChannel();
			
			//Check the channel can support dome or not and then update the visible of dome button in LiveMenuController
			if (stateLisenter != null) {
				checkDomeVisible(currentPage);
			}	
		}
	}
	
	private void checkDomeVisible(int currentPage)
	{
		
		// Pages count from 0 and login-info channels from 1, so page 0 is checked as channel 1.
		// The dome control shows for an IP-camera channel or for a channel whose dome protocol is
		// non-zero.
		if (httpCmder.getLoginInfo().isIPCamChannel(currentPage + 1)) {
			stateLisenter.onChangeChannel(true);
		} else {
			int domeProtocol = httpCmder.getLoginInfo().getChannelDomeProtocol(currentPage + 1);
			if (domeProtocol != 0) {
				stateLisenter.onChangeChannel(true);
			} else {
				stateLisenter.onChangeChannel(false);
			}
		}
	}

	@Override
	public void onLoginFailed(int errCode)
	{
		Message msg = new Message();
		msg.what = HANDLER_LOGIN_FAILED;
		msg.arg1 = errCode;
		handler.sendMessage(msg);
	}
	
	private void onGetLoginFailedMessage(int errCode)
	{
		// On a brand-ID error, the callback is set to null before logout, so the session opened by
		// login is closed while this dialog stays in charge of removing the controller.
		if(errCode == ErrorEnum.ERROR_BRANDID.ordinal())
		{
			httpCmder.setCallback(site, null);
			httpCmder.logout();
		}
		
		String msg = ErrorDefine.getInstance().getErrorMsg(errCode);
		closeLoading();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.Text_RESULT));
		builder.setMessage(msg);
		// Pressing OK removes the controller from the display, so a failed login leaves nothing
		// behind.
		builder.setPositiveButton(context.getResources().getString(R.string.Btn_OK),  new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
				displayView.removeController();				
			}
		});
		builder.show();
	}

	@Override
	public void logout()
	{
		DebugMessage.getInstance().debug("DVR logout", DebugMessage.DEBUG_ACTIVITY);

		// Without a command object nothing was started, so nothing is torn down.
		if(httpCmder != null)
		{
			// Cancelling a java.util.Timer is final: scheduling on it again throws
			// IllegalStateException, so this controller cannot restart its info updates after
			// logout.
			timerForInfo.cancel();
			if(!bDisconnectByServer)
			{
				loadingDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.Text_Waiting_For_Logout), true, true);
			}

			if(pbUI != null){ removePBUI(); }
			if(streamer != null){ streamer.stopStreamer(); }
			if(viewPagerController != null){ viewPagerController.finalize(); }
			
			// After a server disconnect no logout request is sent, so no logout-finish message
			// follows; onGetDisconnectMessage removes the views instead.
			if(!bDisconnectByServer)
			{
				httpCmder.logout();
			}
		}
	}

	@Override
	public void onLogoutSuccess()
	{
		Message msg = new Message();
		msg.what = HANDLER_LOGOUT_FINISH;
		handler.sendMessage(msg);
	}

	@Override
	public void onLogoutFailed(int errCode)
	{
		// Success and failure post the same code, so the view is removed whatever the logout
		// result. The error code in arg1 is not read.
		Message msg = new Message();
		msg.what = HANDLER_LOGOUT_FINISH;
		msg.arg1 = errCode;
		handler.sendMessage(msg);
	}
	
	private void onGetLogoutFinishMessage()
	{
		// subView is null when login never succeeded, so the pager view is removed only if it was
		// added.
		if(subView != null){
			displayView.removeView(subView);
		}

		displayView.removeController();
	}
	
	private void closeLoading()
	{
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}
	
//////////////////////////////////////////////////////////////////////////////////////
//  Following methods is for implementing functions for DisplayView											   //
//////////////////////////////////////////////////////////////////////////////////////
	public boolean isInSingleView()
	{
		return viewPagerController.isSingleView();
	}
	
	public boolean isInLive()
	{
		return playState == STATE_LIVE;
	}

	public boolean isInEvent()
	{
		return playState == STATE_EVENT;
	}

	@Override
	public void setFullScreen(boolean b)
	{
		// Entering full screen raises bandwidth only in single view. Leaving full screen always
		// drops it to low.
		if(b){
			if(viewPagerController.isSingleView())
			{
				httpCmder.setBandWidth(DVRHttpCmder.BANDWIDTH_MIDDLE);
				viewPagerController.getCurrentChannelView().setFPSListener(this);
			}
		}
		else
		{
			httpCmder.setBandWidth(DVRHttpCmder.BANDWIDTH_LOW);
		}
	}

	@Override
	public void onNeedToSetBandWidthLow()
	{
		httpCmder.setBandWidth(DVRHttpCmder.BANDWIDTH_LOW);
	}
	
	@Override
	public void snapshot()
	{
		// The name carries the current time in milliseconds, so snapshots taken at different
		// milliseconds get different files.
		String fileName = "dvr-" + System.currentTimeMillis() + ".jpg";
		DebugMessage.getInstance().debug(fileName, DebugMessage.DEBUG_IO);
		viewPagerController.snapshot(fileName);
	}

	@Override
	public boolean isSupportPTZ()
	{
		int currentPage = this.viewPagerController.getCurrentPage();
		// Uses the same rule as checkDomeVisible: PTZ is offered for an IP-camera channel or for a
		// non-zero dome protocol on the 1-based channel.
		if(httpCmder.getLoginInfo().isIPCamChannel(currentPage + 1)){
			return true;
		}
		else{
			int domeProtocol = httpCmder.getLoginInfo().getChannelDomeProtocol(currentPage + 1);
			return domeProtocol != 0;
		}
	}

	@Override
	public void sendDomeCommandWhenUp(DomeActionEnum direct)
	{
		// Releasing a direction always sends a stop for the current channel, whatever the
		// direction.
		httpCmder.sendDomeStop(viewPagerController.getCurrentPage() + 1);
	}
	
	@Override
	public void sendDomeCommandWhenDown(DomeActionEnum direct)
	{
		httpCmder.sendDomeStart(viewPagerController.getCurrentPage() + 1, domeSpeed, direct);
	}
	
	@Override
	public void sendDomeGoPresetCommand(int presetIndex)
	{
		httpCmder.sendGoPreset(presetIndex , viewPagerController.getCurrentPage() + 1);
	}

	@Override
	public void sendDomeAutoFocus()
	{
	}
	
	@Override
	public boolean isAudioOn()
	{
		// Quad view always reports audio off, even if bAudioEnabled is still true.
		return viewPagerController.isSingleView() ? bAudioEnabled : false;
	}

	@Override
	public void playAudio()
	{
		streamer.pauseAudio(false);
	}

	@Override
	public void pauseAudio()
	{
		streamer.pauseAudio(true);
	}

	@Override
	public void enableAudio(boolean b)
	{
		// The flag is set before the device answers. onSetAudioFailed flips it back if the request
		// fails.
		bAudioEnabled = b;
		httpCmder.setAudioEnable(bAudioEnabled);
	}

	@Override
	public boolean isPaused()
	{
		return viewPagerController.isPause();
	}

	@Override
	public void pauseDraw(boolean b)
	{
		viewPagerController.setPause(b);
	}

	@Override
	public void pauseStream()
	{
		// Only a cloud session that has received its first NAT frame stops and restarts streams
		// here. Direct sessions are left alone.
		if(bLogined && cloudLoginInfo != null && isGotNATFrame)
		{
			httpCmder.stopAllStream();
		}
	}

	@Override
	public void resumeStream()
	{
		if(bLogined && cloudLoginInfo != null && isGotNATFrame)
		{
			httpCmder.setStreamChannel(viewPagerController.getCurrentPage(), viewPagerController.isSingleView());
		}
	}
	
	@Override
	public void onSetDualStreamSuccess()
	{
		// Each success flips the flag, so it tracks the current mode only if every request asks
		// for the opposite of the present state.
		bInDualStream = !bInDualStream;
		Message msg = new Message();
		msg.what = HANDLER_SET_DUALSTREAM_SUCCESS;
		handler.sendMessage(msg);
	}
	
	private void onGetSetDualStreamSuccessMessage()
	{
		if (bInDualStream){
			if (stateLisenter != null){
				stateLisenter.onSetDualStreamSuccess();
			}
		}
		else{
			if (stateLisenter != null){
				stateLisenter.onSetDualStreamSuccess();
			}
		}
	}
	
	@Override
	public void onSetDualStreamFailed(int errCode)
	{
		Message msg = new Message();
		msg.what = HANDLER_SET_DUALSTREAM_FAILED;
		msg.arg1 = errCode;
		handler.sendMessage(msg);
	}

	@Override
	public void onSetAudioSuccess()
	{
		Message msg = new Message();
		msg.what = HANDLER_SET_AUDIO_SUCCESS;
		handler.sendMessage(msg);
	}
	
	private void onGetSetAudioSuccessMessage()
	{
		// The display is told the audio result first. Then playback resumes on the current page's
		// channel when audio is on, or pauses when it is off.
		displayView.onRequestAudioResult();
		if(bAudioEnabled){
			setAudioChannel();
			streamer.pauseAudio(false);
		}
		else{
			streamer.pauseAudio(true);
		}
		
	}
	
	private void setAudioChannel()
	{
		int channel = viewPagerController.getCurrentPage();
		// A page of -1 means there is no current page, so no audio channel is set.
		if(channel != -1){
			streamer.setAudioCH(siteIndex, channel);
		}
	}

	@Override
	public void onSetAudioFailed(int errCode)
	{
		// Reverts the optimistic change made by enableAudio, and reports the generic non-success
		// error instead of the device's code.
		bAudioEnabled = !bAudioEnabled;
		Message msg = new Message();
		msg.what = HANDLER_SET_AUDIO_FAILED;
		msg.arg1 = ErrorEnum.ERROR_NON_SUCCESS.ordinal();
		handler.sendMessage(msg);
	}

	//********************************  PlayBack Function region *******************************//
	@Override
	public void onGetPBTime(long startTime, long endTime)
	{
		Message msg = new Message();
		msg.what = HANDLER_GET_PBTIME_SUCCESS;
		
		PBTime pbTime = new PBTime();
		pbTime.startTime = startTime;
		pbTime.endTime = endTime;
		msg.obj = pbTime;
		
		handler.sendMessage(msg);
	}
	
	private void onGetPBTimeSuccessMessage(PBTime pbTime)
	{
		// The notification flag is used once: it is cleared here, so any later PB time result
		// opens the time selector.
		if(bInNotificationMode) {
			bInNotificationMode = false;
			
			// The notification time is read from the launching intent's "time" extra. A
			// non-numeric value makes parseLong throw NumberFormatException.
			long notificationTime = Long.parseLong(MainActivity.instance.getIntent().getExtras().getString("time"));
			
			// Playback starts only when the notification time is inside the range with 120 units
			// to spare at the end. With start 1000 and end 5000, a time of 4000 passes (4120 <=
			// 5000), but 4900 fails (5020 > 5000) and is only logged.
			if( 120L + notificationTime <= pbTime.endTime && notificationTime >= pbTime.startTime ) {
				DebugMessage.getInstance().debug("Play back success.", DebugMessage.DEBUG_NOTIFICATION);
				
				onSelectPBTime(notificationTime);
			}
			else{
				DebugMessage.getInstance().debug("Play back fail.(unavalible pbTime)", DebugMessage.DEBUG_NOTIFICATION);
			}
		}
		else {
			// Outside notification mode, the range goes to the time-selector activity as a
			// serialized PBTime.
			Intent i = new Intent(context, PBTimeSelectorActivity.class);
			Bundle b = new Bundle();
			b.putSerializable("PBTIME", pbTime);
			i.putExtras(b);
			context.startActivity(i);
		}
	}
	
	public void onSelectPBTime(long time)
	{
	    loadingDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.Text_Waiting), true, true);
		httpCmder.startPB(time);
	}
	
	@Override
	public void onGetNoPB()
	{
		Message msg = new Message();
		msg.what = HANDLER_GET_NO_PBDATA;
		msg.arg1 = ErrorEnum.ERROR_NO_PB_DATA.ordinal();
		handler.sendMessage(msg);
	}

	@Override
	public void onStartPB()
	{
		Message msg = new Message();
		msg.what = HANDLER_START_PB_SUCCESS;
		handler.sendMessage(msg);
		// The UI message is posted first. The streamer is then switched into playback, and the
		// current page and view are requested again so the playback stream replaces the live one.
		streamer.setInPB(siteIndex, true);
		httpCmder.setStreamChannel( viewPagerController.getCurrentPage() , viewPagerController.isSingleView() );
	}
	
	private void onGetStartPBMessage()
	{
		playState = STATE_PB;
		
		if (stateLisenter != null)
		{
			stateLisenter.onStartPB();
		}
		
		initPBUI();
	}

	@Override
	public void onStopPB()
	{
		Message msg = new Message();
		// The current mode decides whether the stop message tears down recorded playback or event
		// playback. playState then returns to live after the live channel has been requested
		// again.
		if(playState == STATE_PB){
			msg.what = HANDLER_STOP_PB_SUCCESS;
		}
		else if(playState == STATE_EVENT){
			msg.what = HANDLER_STOP_EVENT;
		}
		streamer.setInPB(siteIndex, false);
		handler.sendMessage(msg);
		httpCmder.setStreamChannel( viewPagerController.getCurrentPage(), viewPagerController.isSingleView());
		playState = STATE_LIVE;	
	}
	
	private void onGetStopPBMessage()
	{
		if(stateLisenter != null){
			stateLisenter.onReturnLive(isSupportDualStream());
		}
		removePBUI();
	}
	
	@Override
	public void onGetPBActionResult(String speed)
	{
		currentPBSpeed = speed;
		Message msg = new Message();
		msg.what = HANDLER_GET_PBACTION_RESULT;
		handler.sendMessage(msg);
	}
	
	private void onGetPBActionResultMessage()
	{			
		// Nothing is updated when there is no MainActivity instance.
		if(MainActivity.instance != null){
			pbSpeed.setText(currentPBSpeed);
			//Update the display of record button
			showRecordBtn();
			
			// Only a play or pause action swaps the pause and play buttons. Speed changes set the
			// flag to false, so they just update the label.
			if(bPausePlayChange) {
				showRecordBtn();
				if(pauseBtn.getVisibility() == View.VISIBLE) {
					pauseBtn.setVisibility(View.GONE);
					playBtn.setVisibility(View.VISIBLE);
				}
				else {
					pauseBtn.setVisibility(View.VISIBLE);
					playBtn.setVisibility(View.GONE);
				}
			}
			bPausePlayChange = false;
		}
	}

	//********************************  Event PlayBack Function region *******************************//
	@Override
	public void onGetEventList(EventList list)
	{
		// The list is stored in GlobalSetting before the message is posted, so EventListActivity
		// can read it once it starts.
		GlobalSetting.getInstance().setEventList(list);
		Message msg = new Message();
		msg.what = HANDLER_GET_EVENTLIST_SUCCESS;
		handler.sendMessage(msg);
	}
	
	private void onGetEventListMessage()
	{
		// EventListActivity gets the command object through GlobalSetting as well.
		GlobalSetting.getInstance().setHttpCmder(httpCmder);
		Intent i = new Intent(context, EventListActivity.class);
		context.startActivity(i);
	}

	@Override
	public void onGetUpdateEventList(EventList list)
	{
	}
	
	@Override
	public void onGetEventListFailed(int error)
	{
		Message msg = new Message();
		
		// An empty list shows the "no event" dialog. Any other error posts
		// HANDLER_OPERATION_FAILED, which has no handler case, so it only closes the loading
		// dialog.
		switch (error) {
			//no event data
			case EventList.ERROR_NO_ITEM:
				msg.what = HANDLER_NO_EVENT_ITEM;
				break;
			default:
				msg.what = HANDLER_OPERATION_FAILED;
				msg.arg1 = ErrorEnum.ERROR_NON_SUCCESS.ordinal();
				break;
		}
		
		handler.sendMessage(msg);
	}
	
	private void onGetNoEventItemMessage()
	{
		showAlertDialog(context.getResources().getString(R.string.Text_No_Event), context.getResources().getString(R.string.Text_RESULT));
	}

	@Override
	public void onStartEventSuccess()
	{
		// The streamer enters playback mode on the callback side, before the UI message sets
		// playState to event.
		streamer.setInPB(siteIndex, true);
		Message msg = new Message();
		msg.what = HANDLER_START_EVENT;
		handler.sendMessage(msg);
	}
	
	private void onGetStartEventSuccessMessage()
	{
		playState = STATE_EVENT;
		
		EventInfo selectedEvent = httpCmder.getCurrentEvent();
		httpCmder.setInPBWhenEvent();
		// Event channels count from 1 and pages from 0, so an event on channel 3 opens page 2.
		viewPagerController.setChannelForPlayEvent(selectedEvent.getCH()-1);
		
		if (stateLisenter != null)
		{
			stateLisenter.onStartPB();
		}
		
		initPBUI();
	}

	private void onGetStopEventMessage()
	{
		// Unlike a recorded-playback stop, an event stop first tells the pager to leave the
		// event's single-channel view.
		viewPagerController.returnLiveFromeEvent();
		if(stateLisenter != null){
			stateLisenter.onReturnLive(isSupportDualStream());
		}
		removePBUI();
	}
	
	@Override
	public void onStartEventFailed()
	{
		// Has no handler case, so this only closes the loading dialog.
		Message msg = new Message();
		msg.what = HANDLER_OPERATION_FAILED;
		handler.sendMessage(msg);
	}

	//********************************  Relayout Function region  *******************************//
	@Override
	public void onGetRelayoutStatus(ArrayList<Integer> status)
	{
		relayoutStatus = status;
		Message msg = new Message();
		msg.what = HANDLER_GET_RELAYOUT_STATUS;
		handler.sendMessage(msg);
	}
	
	private void onGetRelayoutStatusMessage()
	{
		Intent i = new Intent(context, RelayoutActivity.class);
		Bundle b = new Bundle();
		b.putSerializable(RELAY_SERIAL, relayoutStatus);
		i.putExtras(b);
		GlobalSetting.getInstance().setHttpCmder(httpCmder);
		context.startActivity(i);
	}
	
	@Override
	public void onGetRelayoutFailed(int error)
	{
		Message msg = new Message();
		msg.what = HANDLER_GET_RELAYOUT_FAILED;		
		
		msg.arg1 = error;
		
		// Only "unsupported" keeps its own message. Every other relayout error is reported as the
		// generic non-success error.
		if( error != ErrorEnum.ERROR_UNSUPPORT.ordinal() )
		{
			msg.arg1 = ErrorEnum.ERROR_NON_SUCCESS.ordinal();
		}
		
		handler.sendMessage(msg);
	}
	
	//********************************  Menu Config Function region  *******************************//
	@Override
	public void onGetMenuConfig(DVRConfig config)
	{
    	Message msg = new Message();
    	msg.obj = config;
    	msg.what = HANDLER_GET_MENUCONFIG;
    	handler.sendMessage(msg);
	}
	
	private void onGetMenuConfigMessage(DVRConfig config)
	{
		// The command object and this controller are published in GlobalSetting for
		// DVRMenuConfigActivity; onCloseConfig clears both.
		GlobalSetting.getInstance().setHttpCmder(httpCmder);
		GlobalSetting.getInstance().setDVRController(this);
		GlobalSetting.getInstance().getAppSetting().setDVRConfig(config);
		Intent i = new Intent();
		i.setClass(context, DVRMenuConfigActivity.class);
		context.startActivity(i);
	}

	public void onCloseConfig()
	{
		GlobalSetting.getInstance().setHttpCmder(null);
		GlobalSetting.getInstance().setDVRController(null);
		// getMenuConfig stopped all streams, so the current page and view must be requested again
		// to bring the picture back.
		httpCmder.setStreamChannel(viewPagerController.getCurrentPage(), viewPagerController.isSingleView());
	}
	
	
	//********************************  other callback methods   *******************************//
	@Override
	public void onOperationFailed()
	{
	}

	@Override
	public void onDisconnected()
	{
		Message msg = new Message();
		msg.what = HANDLER_GET_DISCONNECT;
		handler.sendMessage(msg);		
	}
	
	private void onGetDisconnectMessage()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(site.getName() + context.getResources().getString(R.string.Text_Connection_Closed));
		builder.setPositiveButton(context.getResources().getString(R.string.Btn_OK),  new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The flag is set before logout so that logout skips its dialog and the logout
				// request. The views are then removed here directly.
				bDisconnectByServer = true;
				logout();
				if(subView != null){
					displayView.removeView(subView);
				}
				displayView.removeController();				
			}});
		builder.show();		
	}

	@Override
	public void onGetEndFrame()
	{
		// sendEmptyMessage posts a message with only the code set, which is all
		// onGetEndFrameMessage needs.
		handler.sendEmptyMessage(HANDLER_GET_END_FRAME);
	}


//////////////////////////////////////////////////////////////////////////////////////
//  Following methods is for Handler                                                                       //
//////////////////////////////////////////////////////////////////////////////////////
	static class DVRUIHandler extends Handler
	{
		/**
		 * A weak reference lets the controller be collected while messages are still queued;
		 * handleMessage then drops them.
		 */
		WeakReference<DVRPlayerController> mTarget;
		
		DVRUIHandler(DVRPlayerController target)
		{
			mTarget = new WeakReference<DVRPlayerController>(target);
		}
		
		@Override
		public void handleMessage(Message msg)
		{		
			// Returns without action if the controller has already been collected.
			DVRPlayerController target = mTarget.get();
			if(target == null){ return; }
			switch(msg.what)
			{	
				case HANDLER_LOGIN_SUCCESS:
					target.onGetLoginSuccessMessage();
					break;
				case HANDLER_LOGIN_FAILED:
					target.onGetLoginFailedMessage(msg.arg1);
					break;
				case HANDLER_LOGOUT_FINISH:
					target.onGetLogoutFinishMessage();
					break;
				case HANDLER_SET_AUDIO_SUCCESS:
					target.onGetSetAudioSuccessMessage();
					break;
				case HANDLER_SET_AUDIO_FAILED:
					target.showFailedResultMessage(msg.arg1);	
					break;
				case HANDLER_SET_DUALSTREAM_SUCCESS:
					target.onGetSetDualStreamSuccessMessage();
					break;
				case HANDLER_SET_DUALSTREAM_FAILED:
					target.showFailedResultMessage(msg.arg1);	
					break;
				case HANDLER_NAT_CONNECT_FAIL:
					target.onNATFailed();
					break;
				case HANDLER_NAT_CONNECT_SUCCESS:
					target.onNATSuccess();
					break;
				case HANDLER_GET_PBTIME_SUCCESS:
					target.onGetPBTimeSuccessMessage((PBTime)msg.obj);
					break;	
				case HANDLER_GET_PBACTION_RESULT:
					target.onGetPBActionResultMessage();
					break;	
				case HANDLER_GET_NO_PBDATA:
					target.showFailedResultMessage(msg.arg1);
					break;
				case HANDLER_GET_EVENTLIST_SUCCESS:
					target.onGetEventListMessage();
					break;
				case HANDLER_NO_EVENT_ITEM:
					target.onGetNoEventItemMessage();
					break;
				case HANDLER_START_PB_SUCCESS:
					target.onGetStartPBMessage();
					break;
				case HANDLER_START_EVENT:
					target.onGetStartEventSuccessMessage();
					break;
					
				case HANDLER_STOP_PB_SUCCESS:
					target.onGetStopPBMessage();
					break;
				
				case HANDLER_STOP_EVENT:
					target.onGetStopEventMessage();
					break;
					
				case HANDLER_GET_RELAYOUT_FAILED:
					target.showFailedResultMessage(msg.arg1);
					break;
				case HANDLER_GET_RELAYOUT_STATUS:
					target.onGetRelayoutStatusMessage();
					break;
				
				case HANDLER_GET_DISCONNECT:
					target.onGetDisconnectMessage();
					break;
					
				case HANDLER_GET_END_FRAME:
					target.onGetEndFrameMessage();
					break;
					
				case HANDLER_GET_MENUCONFIG:
					target.onGetMenuConfigMessage((DVRConfig)msg.obj);
					break;
					
				case HANDLER_UPDATE_INFO:
					target.onGetUpdateInfoMessage();
					break;
				default:
					break;
			}

			// HANDLER_UPDATE_INFO arrives about every second and must not close a dialog shown for
			// another request. HANDLER_LOGIN_SUCCESS leaves the cloud connect dialog open.
			if(msg.what != HANDLER_UPDATE_INFO && msg.what != HANDLER_LOGIN_SUCCESS)
			{
				target.closeLoading();
			}
		}
	}
	
	/**
	 * Runs on the Timer's thread, so it only posts HANDLER_UPDATE_INFO; the text update happens in
	 * onGetUpdateInfoMessage on the handler thread. It is scheduled with a 1000 ms delay and a 990
	 * ms period.
	 */
	private class InfoTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			Message msg = new Message();
			msg.what = HANDLER_UPDATE_INFO;
			handler.sendMessage(msg);
		}
	}
	
	public void onNATFailed() 
	{
		// After a NAT failure the session counts as direct: pauseStream and resumeStream stop
		// acting, and the streamer, already set with the direct URL, is started.
		cloudLoginInfo = null;
		sessionInfo = null;
		
		DebugMessage.getInstance().debug("onNATFailed : " + this.siteIndex, DebugMessage.DEBUG_STREMER);
		showAlertDialog(context.getString(R.string.Text_Before_Relay), "");
		streamer.start();
	}


	public void onNATSuccess() 
	{
		DebugMessage.getInstance().debug("onNATSuccess " + this.siteIndex, DebugMessage.DEBUG_STREMER);
		// From here on, pauseStream and resumeStream act for this cloud session.
		isGotNATFrame = true;
	}
	
	private void onGetEndFrameMessage()
	{
		// When the stream reaches its last frame, the pause button is swapped for play so the user
		// can resume.
		if(this.pauseBtn.getVisibility() == View.VISIBLE) {
			pauseBtn.setVisibility(View.GONE);
			playBtn.setVisibility(View.VISIBLE);
		}
	}
	
	private void onGetUpdateInfoMessage()
	{
		// The FPS and codec text shows only in single view, and only when the base class provides
		// infoTextView.
		if(viewPagerController.isSingleView())
		{
			String fps = viewPagerController.getCurrentFPSandCodec();
			if(this.infoTextView != null){
				infoTextView.setText(fps);
			}
		}
	}
	
	private void showFailedResultMessage(int error)
	{
		// A PB-time failure during notification start-up ends notification mode silently. Every
		// other error shows a dialog with the message for its code.
		if( bInNotificationMode && error == ErrorDefine.getPbtimeFail() )
		{
			bInNotificationMode = false;
		}
		else 
		{
			String msg = ErrorDefine.getInstance().getErrorMsg(error);
			showAlertDialog(msg, context.getResources().getString(R.string.Text_RESULT));
			closeLoading();
		}
	}
	

	/**
	 * A plain dialog whose OK button only closes it.
	 */
	private void showAlertDialog(String message, String title)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(context.getResources().getString(R.string.Btn_OK),  new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{				
			}});
		builder.show();
	}
	
	
	//*******************************************   PlayBack region *******************************************//
	private View pbUI = null;
	private ImageButton rwBtn = null;
	private ImageButton ffBtn = null;
	private ImageButton pauseBtn = null;
	private ImageButton playBtn = null;
	private ImageButton recordBtn = null;
	private TextView pbSpeed = null;	
	private boolean bPausePlayChange = false;
	
	private void initPBUI()
	{
		// The controls are inflated only once per playback session; removePBUI sets pbUI back to
		// null, so the next start inflates them again.
		if(pbUI == null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			pbUI = inflater.inflate(R.layout.playback_ui, null);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			params.alignWithParent = true;
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// The panel is centred at the bottom of the display with a 20-pixel margin.
			params.bottomMargin = 20;
			pbUI.setLayoutParams(params);
			
			displayView.addView(pbUI);
			
			rwBtn = (ImageButton)pbUI.findViewById(R.id.pb_rw);
			ffBtn = (ImageButton)pbUI.findViewById(R.id.pb_ff);
			pauseBtn = (ImageButton)pbUI.findViewById(R.id.pb_pause);
			playBtn = (ImageButton)pbUI.findViewById(R.id.pb_play);
			pbSpeed = (TextView)pbUI.findViewById(R.id.pb_speed);
			pbSpeed.setText("1X");
			
			rwBtn.setOnClickListener(pbBtnListener);
			ffBtn.setOnClickListener(pbBtnListener);
			pauseBtn.setOnClickListener(pbBtnListener);
			playBtn.setOnClickListener(pbBtnListener);
		}
	}
	
	/**
	 * Drops every playback control reference, so code that reads pbSpeed or pauseBtn after this
	 * must recreate them, as showRecordBtn does with initPBUI. recordBtn is kept because it comes
	 * from MainActivity.
	 */
	private void removePBUI()
	{
		displayView.removeView(pbUI);
		pbUI = null;		
		rwBtn = null;
		ffBtn = null;
		pauseBtn = null;
		playBtn = null;
		pbSpeed = null;
	}
	
	private View.OnClickListener pbBtnListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();

			// A single listener serves all four buttons and dispatches on the view id.
			if(id == R.id.pb_ff){
				onClickPBFastForward();
			}
			else if(id == R.id.pb_rw){
				onClickPBFastBackward();
			}
			else if(id == R.id.pb_pause){
				onClickPBPause();
			}
			else if(id == R.id.pb_play){
				onClickPBPlay();
			}
		}		
	};
	
	private void onClickPBFastBackward()
	{
		// Changing speed stops a recording in progress and hides the record button.
		if(viewPagerController.getCurrentChannelView().isRecord())
        {
			MainActivity.instance.doInterruptRecord();
        }
		recordBtn.setVisibility(View.GONE);
		
		// Backward steps are not sent once the label already shows the lowest speed.
		if(!pbSpeed.getText().equals("-32X")){
			bPausePlayChange = false;
			httpCmder.sendPBAction(DVRHttpCmder.PB_FASTBACKWARD);
		}
	}
	
	private void onClickPBPlay()
	{
		// Marks the next action result as a play/pause change, so onGetPBActionResultMessage swaps
		// the two buttons.
		bPausePlayChange = true;
		httpCmder.sendPBAction(DVRHttpCmder.PB_RESUME);
	}
	
	private void onClickPBPause()
	{
		if(viewPagerController.getCurrentChannelView().isRecord())
        {
			MainActivity.instance.doInterruptRecord();
        }
		recordBtn.setVisibility(View.GONE);
		
		// Also marks the next result as a play/pause change, so the buttons swap when the device
		// answers.
		bPausePlayChange = true;
		
		httpCmder.sendPBAction(DVRHttpCmder.PB_PAUSE);
	}
	
	private void onClickPBFastForward()
	{
		if(viewPagerController.getCurrentChannelView().isRecord())
        {
			MainActivity.instance.doInterruptRecord();
        }
		recordBtn.setVisibility(View.GONE);
		
		// Forward steps stop once the label shows the top speed, so no request is sent at that
		// speed.
		if(!pbSpeed.getText().equals("32X")){
			bPausePlayChange = false;
			httpCmder.sendPBAction(DVRHttpCmder.PB_FASTFORWARD);
		}
	}

	//*******************************************   DVRStream.IDVRStreamListener implements  *******************************//
	@Override
	public void initialNotification() 
	{
		// Acts only when the launching intent carries an "address" extra; a launch without extras
		// does nothing.
		if (MainActivity.instance != null 
				&& MainActivity.instance.getIntent() != null 
				&& MainActivity.instance.getIntent().getExtras() != null 
				&& MainActivity.instance.getIntent().getExtras().containsKey("address")) 
		{
			Intent notificationIntent = MainActivity.instance.getIntent();
			
			Bundle notificationBundle = notificationIntent.getExtras();
			if ( notificationBundle != null 
					&& notificationBundle.containsKey("ch") 
					&& notificationBundle.containsKey("time") ) 
			{
				String channel = notificationBundle.getString("ch");
				String pbTime = notificationBundle.getString("time");
				
				DebugMessage.getInstance().debug("Initial view with notification message.", DebugMessage.DEBUG_NOTIFICATION);
				
				if(!pbTime.equals(""))
				{
					// This flag routes the PB time result asked for here to automatic playback
					// instead of the time selector.
					bInNotificationMode = true;
					httpCmder.getPBTime(false);
					DebugMessage.getInstance().debug("Initial PbTime:" + pbTime, DebugMessage.DEBUG_NOTIFICATION);
				}
				
				// An empty "ch" extra leaves the layout as it is; otherwise the pager opens that
				// channel in single view.
				if(viewPagerController != null && !channel.equals(""))
				{
					viewPagerController.initialWithSingleView(channel);
					DebugMessage.getInstance().debug("Initial channel:" + channel, DebugMessage.DEBUG_NOTIFICATION);
				}
				
				// Removing "address" makes a later call to this method ignore the same intent.
				MainActivity.instance.getIntent().removeExtra("address");
			}
		}
	}

	@Override
	public boolean isRecord() 
	{
		// Recording is per channel view, so quad view always reports no recording. The record
		// calls below likewise do nothing outside single view.
		return viewPagerController.isSingleView() ? 
				viewPagerController.getCurrentChannelView().isRecord() : false;
	}

	@Override
	public void setRecordFileName(String fulePath) 
	{
		if(viewPagerController.isSingleView()){
			viewPagerController.getCurrentChannelView().setRecordFileName(fulePath);
		}
	}

	@Override
	public void setRecord(boolean record) 
	{
		if(viewPagerController.isSingleView()){
			viewPagerController.getCurrentChannelView().setRecord(record);
		}
	}

	@Override
	public void recordStream() 
	{
		if(viewPagerController.isSingleView()){
			viewPagerController.getCurrentChannelView().recordStream();
		}
	}
	
	@Override
	public int getDeviceType() 
	{
		return site.getDeviceType();
	}

	/**
	 * Only in single view is the streamer told to record the current page.
	 */
	public void setRecordChannel() 
	{
		if(viewPagerController.isSingleView()){
			this.streamer.setRecordChannel(this.viewPagerController.getCurrentPage());
		}
	}

	@Override
	public void recordStart(ISDFullCallback callback) 
	{
		if(viewPagerController.isSingleView()){
			viewPagerController.getCurrentChannelView().recordStart(callback);
		}
	}

	@Override
	public boolean isRecordingNow() 
	{
		return viewPagerController.getCurrentChannelView().isRecordingNow();
	}

	@Override
	public void setAudioStatus(boolean isAudioStatus) 
	{
		viewPagerController.getCurrentChannelView().setAudioStatus(isAudioStatus);
	}	
	
	@Override
	public boolean isFullScreen() 
	{
		return this.displayView.isFullScreen();
	}

	@Override
	public boolean isRecordTimeTooShort() 
	{
		return viewPagerController.getCurrentChannelView().isRecordTimeTooShort();
	}

	@Override
	public void showRecordBtn() 
	{
		// After play or pause, and with recording supported, the record button is shown only when
		// the pause button is hidden. Resuming from pause hides the pause button, so the record
		// button appears before the buttons swap.
		if(bPausePlayChange) {
			if(appSetting.isSupportRecord()) {
				if(pauseBtn.getVisibility() == View.VISIBLE)
					recordBtn.setVisibility(View.GONE);
				else
					recordBtn.setVisibility(View.VISIBLE);
			}				
		}
		else {
			// In live view, recording needs support, full screen and single view; playback and
			// event modes also require normal 1X speed.
			switch(playState)
			{
				case STATE_LIVE :
					
					if(appSetting.isSupportRecord() && displayView.isFullScreen() && viewPagerController.isSingleView())
					{
						recordBtn.setVisibility(View.VISIBLE);
					}
					break;
					
				case STATE_PB :
				case STATE_EVENT:
					// pbSpeed is null when the controls were removed, so they are rebuilt before
					// the label is read.
					if(pbSpeed == null){
						initPBUI();
					}
					
					if(appSetting.isSupportRecord() && displayView.isFullScreen() && viewPagerController.isSingleView()
							&& pbSpeed.getText().equals("1X"))
					{
						recordBtn.setVisibility(View.VISIBLE);
					}
					break;				
			}
		}	
	}

	public boolean isTypeVSS() {
		return httpCmder.getLoginInfo().getModelID() == 113;
	}
	
	public interface OnDVRPlayerStateListener
	{
		public void onChangeChannel(boolean visible);		
		public void onSetDualStreamSuccess();
		public void onStartPB();
		public void onReturnLive(boolean isDualStream);
		public void onChangeToQuad();
		public void onChangeToSingle();
	}

	//Save the first image as the site image
	@Override
	public void onGetFirstImage(Bitmap v) 
	{
		// The image is stored in the app's private files as site_<RID>.png, one file per bookmark,
		// and a second image overwrites the first.
		String fileName = "site_"+site.getRID()+".png";
        try (FileOutputStream fs = context.openFileOutput(fileName,
                    Context.MODE_PRIVATE)) {
            // PNG is lossless, so the quality value of 90 has no effect. Any failure is printed,
            // and the list refresh is then skipped.
            v.compress(Bitmap.CompressFormat.PNG, 90, fs);
            fs.flush();
            MainActivity.instance.sendRefreshListViewMsg();
        } catch (Exception e) {
            e.printStackTrace();
        }
		
	}
}
