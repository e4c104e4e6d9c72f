/*
 * Connects to one network camera, shows its live stream and handles pan/tilt, presets, focus,
 * audio, recording, rotation and stream switching for it. login takes one of two paths: an ONVIF
 * session, or an HTTP query of the camera's parameter CGI. Either one ends in afterLogin, which
 * builds an IPCamInfo and posts to IPCamUIHandler. The handler then builds the views, starts an
 * RTSPClient thread and schedules the info and disconnect timers. Replies from HTTP requests,
 * ONVIF, timers and dome actions arrive as callbacks and are turned into handler messages, so view
 * work runs on the handler's thread.
 */
package com.jalsaria.hd.contollers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.hd.droidguard.MainActivity;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.hd.views.TitleChannelView;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.model.IPCamInfo;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.AudioPlayer;
import com.jalsaria.utils.interfaces.IChannelViewListener;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.utils.interfaces.ISDFullCallback;
import com.jalsaria.utils.ipcam.IPCamDomeAction;
import com.jalsaria.utils.ipcam.OnvifDomeAction;
import com.jalsaria.utils.ipcam.OnvifUtility;
import com.jalsaria.utils.ipcam.RTSPClient;
import com.jalsaria.view.ChannelView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

public class IPCamPlayerController extends BasicPlayerController implements
		IHttpRequestCallback, IChannelViewListener,
		IPCamDomeAction.IIPCamDomeCallback {
	/**
	 * Message codes that callbacks and timer tasks post to IPCamUIHandler; each one maps to one
	 * on... method in handleMessage.
	 */
	private static final int HANDLER_LOGIN_SUCCESS = 0;
	private static final int HANDLER_SHOW_LOGIN_FAIL = 1;
	private static final int HANDLER_UPDATE_INFO = 2;
	private static final int HANDLER_SHOW_DISCONNECT = 3;
	private static final int HANDLER_SHOW_DOME_FAILED = 4;
	private static final int HANDLER_GET_FIRST_FRAME = 5;
	private static final int HANDLER_GET_FIRMWARE_SUCCESS = 6;
	private static final int HANDLER_GET_FIRMWARE_FAILED = 7;
	private static final int HANDLER_DEVICE_NOT_SUPPORT = 8;

	/**
	 * Created only in onGetLoginSuccessMessage and replaced in changeStream, so the audio, stream
	 * and full-screen calls on it need login to have finished first.
	 */
	private RTSPClient client;
	private AsynHttpRequest loginRequest = null;
	private IPCamInfo ipCamInfo = null;
	/**
	 * Set in afterLogin and cleared in logout. In the non-ONVIF path, onSuccess uses it to tell
	 * the login reply apart from later replies, and onFailed ignores every failure once it is
	 * true.
	 */
	private boolean bLogined = false;
	private AudioPlayer audioPlayer = null;
	private OnvifUtility onvifUtil = null;
	/**
	 * A Handler made with no Looper argument binds to the Looper of the thread that constructs
	 * this controller, so every handled message runs on that thread.
	 */
	private IPCamUIHandler handler = new IPCamUIHandler(this); 
	private TitleChannelView drawView = null;
	private ProgressDialog loadingDialog = null;
	/**
	 * Both timers are created here but only scheduled after login succeeds. A cancelled Timer
	 * cannot be scheduled again, so changeStream replaces them with new ones.
	 */
	private Timer timerForCheckDisconnect = new Timer();
	private Timer timerForInfo = new Timer();
	/**
	 * Becomes true only when the ptz.cgi info reply contains "pushaf", and it is passed to every
	 * autofocus action. That query runs only in the non-ONVIF path, so under ONVIF it stays false.
	 */
	private boolean bPushAF = false;
	/**
	 * The first tap on the stream focuses displayView. A tap while it already has focus is
	 * forwarded as a click on it.
	 */
	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!displayView.isFocused()) {
				displayView.requestFocus();
			} else {
				displayView.performClick();
			}
		}
	};
	/**
	 * This is only ever set to true, so a controller shows at most one connection-closed dialog
	 * even though the disconnect check keeps firing while frames are stalled.
	 */
	private boolean bHasGotDisconnectedMsg = false;
	/**
	 * Holds the one pan/tilt move in progress. While it is non-null, new moves are refused with a
	 * toast. It is cleared by onSuccessStop, onFailed() and showDomeFailed.
	 */
	private IPCamDomeAction domeAction = null;
	/**
	 * Records that the view was already paused when pauseStream ran, so the next resumeStream
	 * leaves it paused.
	 */
	private boolean isPausingOriginal = false;
	private boolean bEnablePinchZoom = false;
	
	/**
	 * These indices follow the order of the items in videoRotateOpts built in videoRotateOnClick.
	 */
	private final static int IDX_ROTATE_NORMAL = 0;
	private final static int IDX_ROTATE_FLIP = 1;
	private final static int IDX_ROTATE_MIRROR = 2;
	private final static int IDX_ROTATE_ROTATE = 3;
	private String videoRotateOpts[] = null;
	/**
	 * Turns the chosen item into the rotate value of videoctrl.cgi, and falls back to normal for
	 * any unknown index. The reply goes to this controller, where a failure after login is
	 * ignored.
	 */
	private DialogInterface.OnClickListener RotateOptClick = new DialogInterface.OnClickListener () {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			AsynHttpRequest changeRotateReqeust = new AsynHttpRequest(IPCamPlayerController.this);
			HttpHost host = new HttpHost(site.getAddress(), site.getPort());
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(site.getUsername(), site.getPassword());
			StringBuffer sCmd = new StringBuffer();
			
			sCmd.append("cgi-bin/videoctrl.cgi?rotate=");
			
			switch (which) {
			case IDX_ROTATE_NORMAL:
				sCmd.append("normal");
				break;
			case IDX_ROTATE_FLIP:
				sCmd.append("flip");
				break;
			case IDX_ROTATE_MIRROR:
				sCmd.append("mirror");
				break;
			case IDX_ROTATE_ROTATE:
				sCmd.append("rotate");
				break;
			default:
				sCmd.append("normal");
				break;
			}
			
			HttpGet cmd = new HttpGet(sCmd.toString());
			changeRotateReqeust.initWithArgs(host, credentials, cmd, null);
			changeRotateReqeust.start();
		}
	};
	private String sFwVer = null;
	private ImageButton recordBtn;


	/**
	 * MainActivity.instance must exist when this runs, because the record button is read from it
	 * here.
	 */
	public IPCamPlayerController(Context context, BookmarkData site,
			int siteIndex) {
		super(context, site, siteIndex);
		
		recordBtn = MainActivity.instance.getRecordBtn();
	}

	/**
	 * loadingDialog is only assigned in login, so this must not be called before login.
	 */
	private void closeLoading() {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
	/**
	 * The progress dialog is indeterminate and cannot be cancelled. It stays up until the first
	 * frame or a failure dismisses it.
	 */
	@Override
	public void login() {
		loadingDialog = ProgressDialog.show(context, "", context
				.getResources().getString(R.string.Text_Connecting), true, false);
		MyApp appSetting = GlobalSetting.getInstance().getAppSetting();
		
		// In the ONVIF path, replies come back through onSuccess with the firmware and stream-URI
		// types, and the stream URI finishes the login. In the other path, the param.cgi reply
		// carries the PTZ, product and RTSP port groups that IPCamInfo.setInfoByLoginResult
		// parses.
		if (appSetting.isSupportConnectByOnvif()) { // Use onvif
			onvifUtil = new OnvifUtility(this);
			
			if (appSetting.getOEMType() == 8)
				onvifUtil.setIsCustomizeHoneyWell(true);
			onvifUtil.SetHostInfo(site.getUsername(), site.getPassword(), site.getAddress(), site.getPort());
			onvifUtil.Login();
		} else {
			loginRequest = new AsynHttpRequest(this);
			HttpHost host = new HttpHost(site.getAddress(), site.getPort());
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(site.getUsername(), site.getPassword());
			HttpGet cmd = new HttpGet("cgi-bin/admin/param.cgi?action=list&group=Properties.PTZ.PTZ&group=Brand.ProdNbr&group=Network.RTSP.Port");
			loginRequest.initWithArgs(host, credentials, cmd, null);
			loginRequest.start();
		}
	}

	/**
	 * Reverses login. Audio and the stream client exist only after a successful login, so they are
	 * closed only when bLogined is set. displayView is nulled at the end, so nothing that uses it
	 * may run after this.
	 */
	@Override
	public void logout() {
		DebugMessage.getInstance().debug("IPCam logout", DebugMessage.DEBUG_ACTIVITY);
		
		// The timers run from construction, so they stop whether or not login succeeded.
		timerForInfo.cancel();
		timerForCheckDisconnect.cancel();
		if (bLogined) {
			handler.removeMessages(HANDLER_UPDATE_INFO);	// an update already queued would find drawView gone
			audioPlayer.close();
			client.stop();
			bLogined = false;
		}

		// drawView exists only once the login-success message has been handled, so a failed or
		// unfinished login has no view to remove.
		if (drawView != null) {
			displayView.removeView(drawView);
		}
		
		displayView.removeController();
		drawView = null;
		displayView = null;
		
		// Reset stream type to empty.
		streamTypeText.setText("");
	}

	@Override
	public void setFullScreen(boolean b) {
		if (bLogined)
		client.setFullScreen(siteIndex, b);
	}

	/**
	 * Dispatches HTTP and ONVIF replies. Under ONVIF the reply type alone decides what happens.
	 * Otherwise, any success before login counts as the login reply, whatever its type.
	 */
	@Override
	public void onSuccess(int type, String result) {
		if (GlobalSetting.getInstance().getAppSetting().isSupportConnectByOnvif()) {
			switch (type) {
			case HTTP_GET_ONVIF_DEVICE_FIRMWARE:
				SetFirmwareInfo(result);
				break;
			case HTTP_GET_ONVIF_STREAMURI:
				afterLogin(result);
				break;
			default:
				break;
			}
		} else { // Not use onvif
			if (!bLogined) {
				afterLogin(result);
				
				// bLogined is already true when this query is sent, so its reply reaches the
				// HTTP_GET_IPCAM_IF_PUSHAF branch below instead of being taken for a second login.
				AsynHttpRequest queryAF = new AsynHttpRequest(this);
				HttpHost host = new HttpHost(site.getAddress(), site.getPort());
				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(site.getUsername(), site.getPassword());
				HttpGet cmd = new HttpGet("cgi-bin/com/ptz.cgi?info=1");
				queryAF.initWithArgs(host, credentials, cmd, HTTP_GET_IPCAM_IF_PUSHAF, null);
				queryAF.start();
			} else if (type == HTTP_GET_IPCAM_IF_PUSHAF) {
				if (result.contains("pushaf")) {
					System.out.println("pushaf");
					bPushAF = true;
				}
			} else if (type == HTTP_GET_IPCAM_DATE) {
				DateFormat format = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US);
				
				// Parse String to Date format.
				try {
					// The phone time is read before parsing, so the parse time does not end up in
					// the offset. A reply that does not parse leaves the current offset in place.
					long currentShowTime = System.currentTimeMillis(); // Time to show. 
					Date date = format.parse(result);
					long time = date.getTime();
					// The offset is phone time minus camera time, as ChannelView subtracts it from
					// the phone's clock. A camera clock 3,600,000 ms ahead gives -3,600,000.
					time = currentShowTime - time;
					drawView.setTimeZoneOffset(time);
				} catch (ParseException e) {
				}
			}
		}
	}
	
	/**
	 * Runs on the thread of the reply callback. It only fills IPCamInfo, copying address, port and
	 * credentials from the site, then hands the view work to the handler.
	 */
	private void afterLogin(String result) {
		bLogined = true;
		
		ipCamInfo = new IPCamInfo();
		
		if (GlobalSetting.getInstance().getAppSetting().isSupportConnectByOnvif()) {
			ipCamInfo.SetConnectByOnvif(true);
			ipCamInfo.SetSupportPTZ(onvifUtil.isSupportPTZ());
			ipCamInfo.SetStreamUri(result, onvifUtil.GetCurrentStreamCodec());
		} else {
			ipCamInfo.setInfoByLoginResult(result);
		}
		
		ipCamInfo.setNetAddr(site.getAddress());
		ipCamInfo.setNetPort(site.getPort());
		ipCamInfo.setUsername(site.getUsername());
		ipCamInfo.setPassword(site.getPassword());
		
		DebugMessage.getInstance().debug("get ipcamInfo", DebugMessage.DEBUG_NORMAL);
		
		// after get login information, we may start to connect streaming server
		handler.sendEmptyMessage(HANDLER_LOGIN_SUCCESS);
	}
	
	/**
	 * Runs on the handler thread. The info timer first fires after 1,000 ms and then every 995 ms.
	 * The disconnect check first fires after 20,000 ms and then every 10,000 ms. The loading
	 * dialog is left open here and is closed by the first-frame message.
	 */
	private void onGetLoginSuccessMessage() {
		audioPlayer = new AudioPlayer();

		drawView = new TitleChannelView(context);
		drawView.setTitle(site.getName());
		ChannelView chView = new ChannelView(context);
		chView.init(null);
		// The first decoded frame calls back into onGetFirstImage, which saves the site thumbnail
		// and posts HANDLER_GET_FIRST_FRAME.
		chView.setFirstFrameCallback(this);
		drawView.setChannelView(chView);
		drawView.setOnClickListener(viewClickListener);
		
		// ONVIF already knows the camera's offset. Otherwise initTimeZoneOffset asks date.cgi, and
		// the reply sets the offset later in onSuccess.
		if (GlobalSetting.getInstance().getAppSetting().isSupportConnectByOnvif()) {
			drawView.setTimeZoneOffset(onvifUtil.GetTimeZoneOffset());
		} else {
			initTimeZoneOffset();
		}
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		displayView.addView(drawView, params);
		
		client = new RTSPClient(drawView.getChView(), audioPlayer, siteIndex);
		client.initWithInfo(ipCamInfo);
		Thread t = new Thread(client);
		t.start();
		
		timerForInfo.schedule(new InfoTimerTask(), 1000, 995);
		timerForCheckDisconnect.schedule(new CheckDisConnectTask(), 20000, 10000);
		
		DebugMessage.getInstance().debug("displayView.requestFocus()", DebugMessage.DEBUG_NORMAL);
		// onGetUpdateInfoMessage writes the info text only while displayView has focus, so the
		// view is focused as soon as the stream starts.
		if (displayView.isFocused()) {
			displayView.clearFocus();
		}
		displayView.requestFocus();
		
		initialNotification();
	}
	
	/**
	 * Reports login-phase failures only. A firmware request rejected as unsupported posts
	 * HANDLER_DEVICE_NOT_SUPPORT, which still shows the same failure dialog.
	 */
	@Override
	public void onFailed(int type, int resultCode) {
		if (!bLogined) {
			switch (type) {
			case HTTP_GET_ONVIF_DEVICE_FIRMWARE:
				if (resultCode == ErrorEnum.ERROR_UNSUPPORT.ordinal()) {
					handler.sendEmptyMessage(HANDLER_DEVICE_NOT_SUPPORT);
				} else {
					handler.sendEmptyMessage(HANDLER_SHOW_LOGIN_FAIL);
				}
				break;
			default:
				handler.sendEmptyMessage(HANDLER_SHOW_LOGIN_FAIL);
				break;
			}
		}
	}
	
	private void onGetLoginFailedMessage() {
		closeLoading();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.Text_RESULT));
		
		// Quick-connect and saved sites get different failure messages. Pressing OK detaches this
		// controller from displayView.
		if (isQuickConnect) {
			builder.setMessage(context.getResources().getString(R.string.Text_Quick_Connect_Failed));
		} else {
			builder.setMessage(context.getResources().getString(R.string.Text_Check_Settings));
		}
		
		builder.setPositiveButton(context.getResources().getString(R.string.Btn_OK),
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				displayView.removeController();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Runs on the Timer's own thread, so it only posts a message and leaves the view update to the
	 * handler.
	 */
	public class InfoTimerTask extends TimerTask {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = HANDLER_UPDATE_INFO;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * fps, codec and decoded size are read from the current ChannelView. A codec other than the
	 * three listed leaves the format value blank.
	 */
	private void onGetUpdateInfoMessage() {
		// A timer run already under way when logout cancels the timer can still send an update.
		if (drawView == null) {
			return;
		}
		ChannelView chView = drawView.getChView();
		int fps = chView.getDrawFramesPerSec();
		
		if (displayView.isFocused() && infoTextView != null) {
			StringBuffer infoString = new StringBuffer(context.getResources().getString(R.string.Text_FPS));
			infoString.append(fps);
			infoString.append("\n");
			infoString.append(context.getResources().getString(R.string.Text_Format));
			
			switch (chView.getCodecType()) {
			case ChannelView.CODEC_MJPEG:
				infoString.append("MJPEG");
				break;
			case ChannelView.CODEC_MPEG4:
				infoString.append("MPEG4");
				break;
			case ChannelView.CODEC_H264:
				infoString.append("H264");
				break;
			}
			
			infoString.append("\n");
			infoString.append(context.getResources().getString(R.string.Text_Resolution)
					+ chView.getDecodedWidth() + "x" + chView.getDecodedHeight());
			infoTextView.setText(infoString.toString());
		}
	}
	
	/**
	 * Posts a disconnect when no frame has arrived for 30,000 ms. For example, with the last frame
	 * at time t, the check at t+35,000 ms sees 35,000 ≥ 30,000 and posts. It posts again on every
	 * later run until frames resume.
	 */
	private class CheckDisConnectTask extends TimerTask {

		@Override
		public void run() {
			long nowTime = System.currentTimeMillis();
			
			if (nowTime - drawView.getChView().getLastFrameTime() >= 30000) {
				Message msg = new Message();
				msg.what = HANDLER_SHOW_DISCONNECT;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * A disconnect can come before the first frame, so the loading dialog is dismissed here too.
	 * Pressing OK in the dialog logs out.
	 */
	private void onGetDisconnectMessage() {
		if (!bHasGotDisconnectedMsg) {
			bHasGotDisconnectedMsg = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(site.getName() +
					context.getResources().getString(R.string.Text_Connection_Closed));
			builder.setPositiveButton(context.getResources().getString(R.string.Btn_OK),
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logout();
				}
			});
			builder.show();
			
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
	}

	/**
	 * For OEM type 7 only, the stream label shows stream 1 or 2 and auto scaling is turned on.
	 * Other stream values leave the label as it was.
	 */
	private void onGetFirstFrameMessage() {
		closeLoading();
		
		int currentStreamType = client.getCurrentStreamType(siteIndex);
		
		if (GlobalSetting.getInstance().getAppSetting().getOEMType() == 7) {
			if (currentStreamType == 1) {
				streamTypeText.setText("Stream 1");
			} else if (currentStreamType == 2) {
				streamTypeText.setText("Stream 2");
			}
			streamTypeText.bringToFront();
			drawView.getChView().setAutoSetScaleListener(true);
		}
	}

	/**
	 * Only one move can be in progress. The OnvifDomeAction or IPCamDomeAction reports back
	 * through onSuccessStop or onFailed(), either of which frees the slot.
	 */
	@Override
	public void sendDomeCommandWhenDown(DomeActionEnum direct) {
		if (domeAction != null) {
			Toast.makeText(context,
					context.getResources().getString(R.string.Text_Request_Processing),
					Toast.LENGTH_SHORT).show();
		} else if (GlobalSetting.getInstance().getAppSetting().isSupportConnectByOnvif()) {
			domeAction = new OnvifDomeAction(direct, ipCamInfo, this, onvifUtil);
			domeAction.setMoveSpeed(domeSpeed);
			domeAction.sendStart();
		} else {
			domeAction = new IPCamDomeAction(direct, ipCamInfo, this);
			domeAction.setMoveSpeed(domeSpeed);
			domeAction.sendStart();
		}
	}

	/**
	 * The action stays stored after the stop request until its callback clears it.
	 */
	@Override
	public void sendDomeCommandWhenUp(DomeActionEnum direct) {
		if (domeAction != null) {
			domeAction.sendStop();
		}
	}
	
	/**
	 * Preset actions are not stored in domeAction and get no callback, so they never block a
	 * pan/tilt move.
	 */
	@Override
	public void sendDomeGoPresetCommand(int presetIndex) {
		IPCamDomeAction presetDomeAction;
		
		if (GlobalSetting.getInstance().getAppSetting().isSupportConnectByOnvif()) {
			presetDomeAction = new OnvifDomeAction(presetIndex, ipCamInfo, onvifUtil);
		} else {
			presetDomeAction = new IPCamDomeAction(presetIndex, ipCamInfo);
		}
		
		presetDomeAction.sendGoPreset();
	}

	@Override
	public void sendDomeAutoFocus() {
		if (GlobalSetting.getInstance().getAppSetting().isSupportConnectByOnvif()) {
			IPCamDomeAction autoFocusAction = new OnvifDomeAction(bPushAF, ipCamInfo, onvifUtil);
			autoFocusAction.sendAutoFocus();
		} else {
			IPCamDomeAction autoFocusAction = new IPCamDomeAction(bPushAF, ipCamInfo);
			autoFocusAction.sendAutoFocus();
		}
	}
	
	@Override
	public boolean isPaused() {
		// Returns false before the view exists and after logout.
		return drawView != null && drawView.getChView() != null ? drawView.getChView().isPause() : false;
	}

	@Override
	public void pauseDraw(boolean b) {
		drawView.getChView().setPause(b);
	}

	@Override
	public void snapshot() {
		// The name is "ipcam-" plus the current epoch milliseconds, so each snapshot gets its own
		// name. ChannelView decides where the file goes.
		String fileName = "ipcam-" + System.currentTimeMillis() +
				".jpg";
		DebugMessage.getInstance().debug(fileName, DebugMessage.DEBUG_IO);
		drawView.getChView().saveSnapShot(fileName);
	}

	@Override
	public boolean isSupportPTZ() {
		if (ipCamInfo == null) {
			DebugMessage.getInstance().debug("isSupportPTZ,  ipcamInfo is null", DebugMessage.DEBUG_NORMAL);
			return false;
		}
		
		return ipCamInfo.isSupportPTZ();
	}

	@Override
	public boolean isAudioOn() {
		return bAudioEnabled;
	}

	/**
	 * Unlike enableAudio, playAudio and pauseAudio leave bAudioEnabled unchanged, and like it they
	 * need a finished login.
	 */
	@Override
	public void playAudio() {
		client.enableAudio(true, siteIndex);
		audioPlayer.play();
	}

	@Override
	public void pauseAudio() {
		client.enableAudio(false, siteIndex);
		audioPlayer.pause();
	}

	/**
	 * Stores the flag, switches audio on the stream and the player, and refreshes the audio button
	 * through displayView.
	 */
	@Override
	public void enableAudio(boolean b) {
		bAudioEnabled = b;
		
		client.enableAudio(bAudioEnabled, siteIndex);
		
		if (bAudioEnabled) {
			audioPlayer.play();
		} else {
			audioPlayer.pause();
		}
		
		displayView.onRequestAudioResult(); // Update button.
	}
	
	@Override
	public void onGetCookieStore(CookieStore cookie) {
	}

	/**
	 * If the view was already paused, that is recorded so the next resumeStream leaves it paused.
	 */
	@Override
	public void pauseStream() {
		if (drawView != null) {
			if (drawView.getChView().isPause()) {
				isPausingOriginal = true;
			} else {
				drawView.getChView().setPause(true);
			}
		}
	}

	@Override
	public void resumeStream() {
		// The flag is cleared on every call, so a pause the user made survives exactly one
		// pause/resume cycle. For example, a view already paused sets the flag, stays paused here,
		// and the next cycle resumes it.
		if (!isPausingOriginal && drawView != null && drawView.getChView() != null) {
			drawView.getChView().setPause(false);
		}
		isPausingOriginal = false;
	}

	@Override
	public boolean isEnablePinchZoom() {
		return bEnablePinchZoom;
	}

	@Override
	public void enablePinchZoom(boolean b) {
		// OEM type 7 turns on auto scaling in onGetFirstFrameMessage, and the user cannot change
		// it here.
		if (GlobalSetting.getInstance().getAppSetting().getOEMType() != 7) {
			bEnablePinchZoom = b;
			drawView.getChView().setAutoSetScaleListener(b);
		}
	}

	@Override
	public void onSuccessStop() {
		domeAction = null;
	}

	/**
	 * This is the dome-action failure callback, distinct from the two-argument HTTP onFailed. It
	 * frees the move slot right away and posts a toast.
	 */
	@Override
	public void onFailed() {
		domeAction = null;
		
		Message msg = new Message();
		msg.what = HANDLER_SHOW_DOME_FAILED;
		handler.sendMessage(msg);
	}

	/**
	 * Static and holding only a WeakReference, so a queued message does not keep a discarded
	 * controller alive. Messages that arrive after it is collected are dropped.
	 */
	static class IPCamUIHandler extends Handler {
		WeakReference<IPCamPlayerController> mTarget;
		
		IPCamUIHandler(IPCamPlayerController target) {
			mTarget = new WeakReference<IPCamPlayerController>(target);
		}
		
		@Override
		public void handleMessage(Message message) {
			IPCamPlayerController target = mTarget.get();
			if (target == null) {
				return;
			}
			
			switch (message.what) {
			case HANDLER_LOGIN_SUCCESS:
				target.onGetLoginSuccessMessage();
				break;
			case HANDLER_SHOW_LOGIN_FAIL:
				target.onGetLoginFailedMessage();
				break;
			case HANDLER_UPDATE_INFO:
				target.onGetUpdateInfoMessage();
				break;
			case HANDLER_SHOW_DISCONNECT:
				target.onGetDisconnectMessage();
				break;
			case HANDLER_SHOW_DOME_FAILED:
				target.showDomeFailed();
				break;
			case HANDLER_GET_FIRST_FRAME:
				target.onGetFirstFrameMessage();
				break;
			case HANDLER_GET_FIRMWARE_SUCCESS:
				target.onGetFirmwareSuccess();
				break;
			case HANDLER_GET_FIRMWARE_FAILED:
				target.onGetFirmwareFailed();
				break;
			case HANDLER_DEVICE_NOT_SUPPORT:
				target.onGetLoginFailedMessage(); // Show result fail page.
			}
		}
	}
	
	private void showDomeFailed () {
		Toast.makeText(context,
				context.getResources().getString(R.string.Text_Failed_to_Request),
				Toast.LENGTH_SHORT).show();
		domeAction = null;
	}

	/**
	 * The option labels are loaded once and cached. Their order matches the IDX_ROTATE_* indices
	 * that RotateOptClick switches on.
	 */
	public void videoRotateOnClick(View view) {
		AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(context);
		
		optionsBuilder.setTitle(context.getResources().getString(R.string.Text_Video_Rotate));
		
		if (videoRotateOpts == null) {
			videoRotateOpts = new String[4];
			videoRotateOpts[0] = context.getResources().getString(R.string.Text_Rotate_Normal);
			videoRotateOpts[1] = context.getResources().getString(R.string.Text_Rotate_Flip);
			videoRotateOpts[2] = context.getResources().getString(R.string.Text_Rotate_Mirror);
			videoRotateOpts[3] = context.getResources().getString(R.string.Text_Rotate_Rotate);
		}
		
		optionsBuilder.setItems(videoRotateOpts, RotateOptClick);
		
		optionsBuilder.setNegativeButton(context.getResources().getText(R.string.Btn_Cancel), new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int id) {
	        	   // User cancelled the dialog
	           }
	       });
		
		optionsBuilder.show();
	}
	
	/**
	 * Switches between stream 1 and stream 2. Type 1 goes to 2, and any other non-zero type goes
	 * to 1. Type 0 does nothing. The calling thread blocks, polling isFinish every 500 ms, until
	 * the old client has stopped.
	 */
	public void changeStream() {
		int currentStreamType = client.getCurrentStreamType(siteIndex);

		if (currentStreamType != 0) {
			int nextStreamType = 1;
			if (currentStreamType == 1) {
				nextStreamType = 2;
			}

			streamTypeText.setText(""); // Hide stream type while switching.

			timerForInfo.cancel();
			timerForCheckDisconnect.cancel();
			client.stop();

			while (client.isFinish == false) {
				SystemClock.sleep(500);
			}

			// A fresh ChannelView with its own first-frame callback means onGetFirstFrameMessage
			// runs again for the new stream and restores the label that was cleared above.
			ChannelView chView = new ChannelView(context);
			chView.init(null);
			chView.setFirstFrameCallback(this);

			drawView.removeChView();
			drawView.setChannelView(chView);

			client = new RTSPClient(drawView.getChView(), audioPlayer, siteIndex);
			client.initWithInfo(ipCamInfo);
			client.setSpecificStreamType(siteIndex, nextStreamType);

			// Full screen is set on the client object, so the new client has to be told again.
			if (bFullScreen) {
				client.setFullScreen(siteIndex, true);
			}

			Thread t = new Thread(client);
			t.start();

			timerForInfo = new Timer();
			timerForCheckDisconnect = new Timer();
			timerForInfo.schedule(new InfoTimerTask(), 1000, 995);
			timerForCheckDisconnect.schedule(new CheckDisConnectTask(), 20000, 10000);
		}
	}

	@Override
	public void onGetFirstImage(Bitmap bitmap) {
		// The first-frame message is posted before the file work, so the loading dialog closes
		// even if saving the thumbnail fails.
		handler.sendEmptyMessage(HANDLER_GET_FIRST_FRAME);
		
		// The file name is "site_" plus the site's RID plus ".png". It is written only when
		// missing, so a site's thumbnail is taken from its first connection and not overwritten
		// later. PNG is lossless, so the quality value 90 has no effect.
		String fileName = "site_" +
			site.getRID()+".png";
		
		File imgFile = context.getFileStreamPath(fileName);
		
		// If file doesn't exist, create one.
		if (!imgFile.exists()) {
			try {
				FileOutputStream fs = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fs);
				fs.flush();
				fs.close();
				
				MainActivity.instance.sendRefreshListViewMsg();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The firmware version is fetched once and then cached in sFwVer. Under ONVIF, SetFirmwareInfo
	 * may already have filled it from the device-firmware reply.
	 */
	@Override
	public void setFirmwareTextView(TextView view) {
		super.setFirmwareTextView(view);
		
		if (sFwVer == null) {
			AsynHttpRequest getFwReqeust = new AsynHttpRequest(new FWReqeustListener());
			HttpHost host = new HttpHost(site.getAddress(), site.getPort());
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(site.getUsername(), site.getPassword());
			HttpGet cmd = new HttpGet("cgi-bin/admin/param.cgi?action=list&group=Properties.Firmware.Version");
			getFwReqeust.initWithArgs(host, credentials, cmd, null);
			getFwReqeust.start();
		} else {
			onGetFirmwareSuccess();
		}
	}
	
	/**
	 * Uses its own callback, so firmware replies never enter this controller's onSuccess login
	 * logic.
	 */
	private class FWReqeustListener implements IHttpRequestCallback {

		@Override
		public void onSuccess(int type, String result) {
			String findStr = new String("Properties.Firmware.Version");
			int findIdx = result.indexOf(findStr);
			
			if (findIdx != -1) {
				// Takes everything after the key plus one separator character, then strips line
				// breaks. For example, "Properties.Firmware.Version=1.2\r\n" gives "1.2".
				sFwVer = result.substring(findIdx + findStr.length() + 1);
				sFwVer = sFwVer.replaceAll("(\r|\n)", ""); // Strip line breaks.
				handler.sendEmptyMessage(HANDLER_GET_FIRMWARE_SUCCESS);
			} else { // Parsing error.
				// A reply without the key is handled like a failed request and shows the
				// firmware-failed text.
				onFailed(0, 0);
			}
		}

		@Override
		public void onFailed(int type, int resultCode) {
			handler.sendEmptyMessage(HANDLER_GET_FIRMWARE_FAILED);
		}

		@Override
		public void onGetCookieStore(CookieStore cookie) {
		}

		@Override
		public void needToGetCompany() {
		}
	}
	
	public void SetFirmwareInfo(String FWVer) {
		sFwVer = FWVer;
	}
	
	/**
	 * Both firmware methods write to firmwareView, which the base class holds after
	 * setFirmwareTextView.
	 */
	private void onGetFirmwareSuccess() {
		firmwareView.setText(context.getResources().getString(R.string.Text_Firmware) + sFwVer);
	}
	
	private void onGetFirmwareFailed() {
		firmwareView.setText(context.getResources().getString(R.string.Text_Firmware_failed));
	}
	
	@Override
	public void initialNotification() {
		if (MainActivity.instance != null) {
			if (MainActivity.instance.getIntent() != null) {
				if (MainActivity.instance.getIntent().getExtras() != null) {
					if (MainActivity.instance.getIntent().getExtras().containsKey("address")) { // Remove the address extra once this site is connected.
						MainActivity.instance.getIntent().removeExtra("address");
					}
				}
			}
		}
	}

	/**
	 * The reply comes back to onSuccess as HTTP_GET_IPCAM_DATE, which turns the camera's clock
	 * into the time-zone offset on drawView.
	 */
	private void initTimeZoneOffset() {
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(site.getAddress() + "/cgi-bin/admin/date.cgi?action=get");
		AsynHttpRequest request = new AsynHttpRequest(this);
		HttpHost host = new HttpHost(site.getAddress(), site.getPort());
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(site.getUsername(), site.getPassword());
		HttpGet cmd = new HttpGet(sURLBuffer.toString());
		request.initWithArgs(host, credentials, cmd, HTTP_GET_IPCAM_DATE, null);
		request.start();
	}

	@Override
	public boolean isRecord() {
		return drawView != null && drawView.getChView() != null ? drawView.getChView().isRecord() : false;
	}

	@Override
	public void setRecordFileName(String fileName) {
		// The recording calls here do nothing until the view exists, so they are safe to call
		// before login finishes or after logout.
		if (drawView != null && drawView.getChView() != null) {
			drawView.getChView().setRecordFileName(fileName);
		}
	}

	@Override
	public void setRecord(boolean b) {
		if (drawView != null && drawView.getChView() != null) {
			drawView.getChView().setRecord(b);
		}
	}

	@Override
	public void recordStream() {
		if (drawView != null && drawView.getChView() != null) {
			drawView.getChView().recordStream();
		}
	}

	@Override
	public int getDeviceType() {
		return site.getDeviceType();
	}

	@Override
	public void recordStart(ISDFullCallback cb) {
		if (drawView != null && drawView.getChView() != null) {
			drawView.getChView().recordStart(cb);
		}
	}

	/**
	 * The next three methods dereference drawView without a check, so they are only valid between
	 * a successful login and logout.
	 */
	@Override
	public boolean isRecordingNow() {
		return drawView.getChView().isRecordingNow();
	}

	@Override
	public void setAudioStatus(boolean b) {
		drawView.getChView().setAudioStatus(b);
	}

	@Override
	public boolean isFullScreen() {
		return bFullScreen;
	}

	@Override
	public boolean isRecordTimeTooShort() {
		return drawView.getChView().isRecordTimeTooShort();
	}

	/**
	 * Uses the button captured from MainActivity in the constructor.
	 */
	@Override
	public void showRecordBtn() {
		recordBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void needToGetCompany() {
		
	}
}
