/*
 * Runs the main viewer screen: up to four video windows in a 2x2 grid, a bookmark list and a
 * toolbar whose buttons act on whichever window has focus. A connection comes from a list drag, a
 * bookmark click, a device-search result or a push-notification intent, and each fills the first
 * free window; the window's DVR or IP-camera controller does the streaming. The activity reacts to
 * focus, full-screen, view-mode, playback and dual-stream callbacks by showing or hiding toolbar
 * buttons. Almost every button handler reads the shared selectedWindow, which onFocused sets and
 * onClearFocused and onFinishDisconnected clear. Size changes and SD-full events go through a
 * Handler so layout changes and dialogs run on the main thread.
 */
package com.jalsaria.hd.droidguard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvanex.nat.BookmarkChoose;
import com.garvanex.nat.CloudConnector;
import com.garvanex.nat.CloudSiteEditor;
import com.jalsaria.constants.DomeActionEnum;
import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.constants.MyApp;
import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.contollers.BasicPlayerController;
import com.jalsaria.hd.contollers.DVRPlayerController;
import com.jalsaria.hd.contollers.IPCamPlayerController;
import com.jalsaria.hd.contollers.ListViewController;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.hd.listener.IViewSizeChangedListener;
import com.jalsaria.hd.listener.ListItemLongClickListener;
import com.jalsaria.hd.listener.ScreenSaveReceiver;
import com.jalsaria.hd.views.CommonAlertDialog;
import com.jalsaria.hd.views.CustomRelativeLayout;
import com.jalsaria.hd.views.DynaDisplayArea;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.DVRStreamer;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.utils.interfaces.ISDFullCallback;
import com.jalsaria.view.ChannelView;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

@SuppressLint("InflateParams")
public class MainActivity extends Activity implements CustomRelativeLayout.IOnViewStateChanged, ScreenSaveReceiver.IScreenSaveListener,
            IViewSizeChangedListener, DVRPlayerController.OnDVRPlayerStateListener, ISDFullCallback,IHttpRequestCallback
{
	/**
	 * Public, unlike the other request codes. onActivityResult treats a cancelled result for this
	 * code by tearing down the window that was still connecting to a cloud device.
	 */
	public static final int RQC_CLOUD_DEVICE_LIST = 2;
	
	/**
	 * Request codes go only to startActivityForResult. The DISPLAY_AREA and HANDLER codes are
	 * Handler message.what values, so equal numbers in the two groups never meet.
	 */
	private static final int RQC_EDIT = 0;
	private static final int RQC_DEVICE_SEARCH = 1;
	private static final int DISPLAY_AREA_CHANGE_NORMAL = 0;
	private static final int DISPLAY_AREA_CHANGE_FULL = 1;
	
	public static MainActivity instance = null;
	/**
	 * Sizes displayWindows and bounds every per-window loop. displayWindowIDs and streamTypeIDs
	 * each hold exactly four entries, so raising this needs matching arrays and layout views.
	 */
	private static final int MAX_SITE_NUM = 4; //DG max window on screen
	/**
	 * Must equal domePresetIDs.length (ten); getGoPresetIndex loops this many times over that
	 * array.
	 */
	private static final int MAX_GO_PRESET_NUM = 10;  
	private static final int HANDLER_SHOW_RECORD_STOP_DIALOG = 2;
	private static final int REFRESHL_LISTVIEW = 3;
	/**
	 * Entry i is the window given site index i in initUI. onGetDisplayAreaNormalMessage places it
	 * in the grid: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
	 */
	public static final int[] displayWindowIDs = {
		R.id.display_windows1, 
		R.id.display_windows2, 
		R.id.display_windows3, 
		R.id.display_windows4
	};
	/**
	 * Array order defines the preset number sent to the camera: entry i sends preset i+1, so
	 * preset_1 sends 1 and preset_10 sends 10.
	 */
	public static final int[] domePresetIDs = 
	{
		R.id.preset_1,
		R.id.preset_2,
		R.id.preset_3,
		R.id.preset_4,
		R.id.preset_5,
		R.id.preset_6,
		R.id.preset_7,
		R.id.preset_8,
		R.id.preset_9,
		R.id.preset_10
	};
	/**
	 * Each of these gets domeBtnTouchListener, so holding a button sends a start command on press
	 * and a stop command on release.
	 */
	public static final int[] domeBtnIDs = 
	{
		R.id.dome_up,
		R.id.dome_down,
		R.id.dome_left,
		R.id.dome_right,
		R.id.dome_zoomin,
		R.id.dome_zoomout,
		R.id.dome_focus_near,
		R.id.dome_focus_far
	};
	
	/**
	 * One stream-type label per window, indexed like displayWindowIDs. initUI blanks them, and
	 * each connect hands the matching label to that window's controller.
	 */
	public static final int[] streamTypeIDs = {
		R.id.streamType1, 
		R.id.streamType2, 
		R.id.streamType3, 
		R.id.streamType4
	};
	
	private ImageButton disconnectBtn;
	private ImageButton quadViewBtn;
	private ImageButton singleViewBtn;
	private ImageButton playbackBtn;
	private ImageButton liveBtn;
	private ImageButton configBtn;
	private ImageButton showHideDomeBtn;
	private ImageButton snapShotBtn;
	private ImageButton pauseBtn;
	private ImageButton infoBtn;
	private ImageButton audioBtn;
	private ImageButton eventBtn;
	private ImageButton dualStreamBtn;
	private ImageButton digitalZoomBtn;
	private ImageButton relayoutBtn;
	private ImageButton fullScreenBtn;
	private ImageButton deviceSearchBtn;
	private ImageButton videoRotateBtn;
	private ImageButton ipcamChangeStreamBtn;
	private ImageButton recordBtn;
	
	private LinearLayout leftView;
	private ListView listView;
	private DynaDisplayArea displayArea;
	/**
	 * Supplies the bookmark rows that connects use and address lookups for notifications. It is
	 * created last in initUI, so refreshListView must not run before that.
	 */
	private ListViewController bookmarkController = null; 
	private CustomRelativeLayout[] displayWindows = new CustomRelativeLayout[MAX_SITE_NUM];
	/**
	 * The focused window, or null. Most click handlers dereference it without a check because
	 * their buttons are visible only while a connected window has focus.
	 */
	private CustomRelativeLayout selectedWindow = null;
	private TextView infoText = null; 
	private TextView firmwareText = null; 
	
	private AppSetting appSetting = null;
	/**
	 * A daemon timer (constructor argument true), so it does not keep the process alive.
	 * initService schedules the periodic GC task on it.
	 */
	private Timer timerForGC = new Timer(true);
	
	/**
	 * Set in onResume when the current intent has extras that have not been handled. It is cleared
	 * only after a notification reconnect succeeds.
	 */
	private boolean bStartByNotification = false;
	/**
	 * The intent whose notification was last handled. The identity comparison stops the same
	 * launch intent from reconnecting on every resume.
	 */
	private Intent notifiedIntent = null;
	/**
	 * True between a stop that came too soon and the dismissal of the non-cancelable "too short"
	 * dialog. Record clicks are ignored meanwhile.
	 */
	private boolean bIsRecordClickTooQuick = false;
	/**
	 * Filled by onActivityResult for a device-search result and consumed in onResume.
	 * onActivityResult runs before onResume, so the connection starts as soon as the activity is
	 * back.
	 */
	private BookmarkData dataByDeviceSearch = null;
	/**
	 * Non-null while the disconnect confirmation is showing. onClickDisconnectBtn checks it so a
	 * second tap cannot stack another dialog.
	 */
	private AlertDialog disconnectDialog = null;
	/**
	 * The inflated PTZ overlay while shown, otherwise null. Null doubles as the "hidden" flag for
	 * the show/hide toggle and for cleanup on view changes.
	 */
	private View domeUI = null;
	
	/**
	 * Wall-clock times of the last record start and stop click. Their difference decides whether a
	 * stop came too soon (see onClickRecordBtn).
	 */
	private long recordStartTime;
	private long recordStopTime;
	
	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep a finished
	 * activity reachable.
	 */
	static class MainUIHandler extends Handler
	{
		WeakReference<MainActivity> mTarget;

		MainUIHandler(MainActivity target)
		{
			mTarget = new WeakReference<MainActivity>(target);
		}
		@Override
		public void handleMessage(Message message) 
		{
			MainActivity target = mTarget.get();
		    switch (message.what)
		    {
		    	// For both display-area messages, arg1 is the new width and arg2 the height, as
		    	// set in onViewSizeChanged.
		    	case DISPLAY_AREA_CHANGE_NORMAL:
		    		target.onGetDisplayAreaNormalMessage(message.arg1, message.arg2);
		    		break;
		    		
		    	case DISPLAY_AREA_CHANGE_FULL:
		    		target.onGetDisplayAreaFullMessage(message.arg1, message.arg2);
		    		break;
		    	
		    	// Sent by onSDCardFull, so the stop dialog is built on the thread that owns
		    	// uiHandler. That is the main thread, because the handler is created in a field
		    	// initializer while the activity is constructed.
		    	case HANDLER_SHOW_RECORD_STOP_DIALOG:
		    		target.showRecordStopDialog();
		    		break;
		    	case REFRESHL_LISTVIEW:
		    		target.refreshListView();
		    	
		    }
		}
	};
	private ScreenSaveReceiver screenSaveReceiver = null;
	private Handler uiHandler = new MainUIHandler(this);
	
	/**
	 * Lets code that cannot touch views directly request a list refresh; the handler calls
	 * refreshListView on the main thread.
	 */
	public void sendRefreshListViewMsg()
	{
    	uiHandler.sendEmptyMessage(REFRESHL_LISTVIEW); 
	}
	public void refreshListView()
	{
		bookmarkController.refreshListView();
	}
	/**
	 * Must run after setContentView, since every lookup here uses the inflated layout. It must
	 * also run before anything reads appSetting, which is first assigned here.
	 */
	private void initUI()
	{
		displayArea = (DynaDisplayArea)findViewById(R.id.display_area);
		displayArea.setSizeListener(this);
		//--------------------find display windows-----------------------//
		for(int i = 0; i < MAX_SITE_NUM; i++)
		{
			displayWindows[i] = (CustomRelativeLayout) findViewById(displayWindowIDs[i]);
			// The site index is what the window reports back in onFocused, onClearFocused and
			// connectByDrag, and it is used to index displayWindows.
			displayWindows[i].setSiteIndex(i);
			displayWindows[i].setViewStateListener(this);
		}
		
		// The Application object doubles as the settings holder. It is published to GlobalSetting
		// here and again in initService.
		appSetting = (AppSetting)getApplication();
		GlobalSetting.getInstance().setAppSetting(appSetting);
		//GlobalSetting is a single instance recorder which record the global setting of the app.
		
		ImageView icon = (ImageView) findViewById(R.id.toolbar_icon);
		icon.setImageResource(appSetting.getIconSrc());
		
		disconnectBtn = (ImageButton)findViewById(R.id.disconnectBtn);
		
		quadViewBtn = (ImageButton)findViewById(R.id.quadviewBtn);
		
		singleViewBtn = (ImageButton)findViewById(R.id.singleviewBtn);
		
		playbackBtn = (ImageButton)findViewById(R.id.playbackBtn);
		
		liveBtn = (ImageButton)findViewById(R.id.liveBtn);
		
		showHideDomeBtn = (ImageButton)findViewById(R.id.showHideDomeBtn);
		
		snapShotBtn = (ImageButton)findViewById(R.id.snapshotBtn);
		
		pauseBtn = (ImageButton)findViewById(R.id.pauseBtn);
		
		infoBtn = (ImageButton)findViewById(R.id.infoBtn);
		
		audioBtn = (ImageButton)findViewById(R.id.audioBtn);
		
		eventBtn = (ImageButton)findViewById(R.id.eventBtn);
		
		dualStreamBtn = (ImageButton)findViewById(R.id.dualstreamBtn);
		
		digitalZoomBtn = (ImageButton)findViewById(R.id.pinchZoomBtn);
		
		configBtn = (ImageButton)findViewById(R.id.configBtn);
		
		relayoutBtn = (ImageButton)findViewById(R.id.relayoutBtn);
		
		fullScreenBtn = (ImageButton)findViewById(R.id.fullscreenBtn);
		
		deviceSearchBtn = (ImageButton)findViewById(R.id.deviceSearchBtn);
		
		videoRotateBtn = (ImageButton)findViewById(R.id.videoRotateBtn);
		
		ipcamChangeStreamBtn = (ImageButton)findViewById(R.id.ipcam_changeStreamBtn);
		
		recordBtn = (ImageButton)findViewById(R.id.recordBtn);
		
		// For OEM type 7 only: the device-search button appears, disconnect moves to its left, and
		// digital zoom is hidden. onClickPinchZoom ignores that type for the same reason.
		if(appSetting.getOEMType() == 7)
		{
			deviceSearchBtn.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)disconnectBtn.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF,R.id.deviceSearchBtn);
			disconnectBtn.setLayoutParams(params);
			digitalZoomBtn.setVisibility(View.GONE);
		}
		
		for(int i = 0; i < MAX_SITE_NUM; i++)
			((TextView) findViewById(streamTypeIDs[i])).setText("");
		
		leftView = (LinearLayout) findViewById(R.id.all_list);
		listView = (ListView) findViewById(R.id.site_list);
		// Long clicks on bookmark rows go to ListItemLongClickListener; ListViewController fills
		// the list and resolves rows to BookmarkData.
		listView.setOnItemLongClickListener(new ListItemLongClickListener());
		bookmarkController = new ListViewController(listView, this);
	}

    /**
     * Order matters: the native library loads first, receivers register before the UI exists, and
     * GCM registration and initService run last because both read appSetting, which initUI sets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        System.loadLibrary("streamer");
        DebugMessage.getInstance().debug(getClass().getName() + " : onCreate()",DebugMessage.DEBUG_ACTIVITY);
       
        // Publishes the latest activity through the static field, and re-sets its own launch
        // intent.
        instance = this;
        instance.setIntent(this.getIntent());
        
    	//no lock
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	//register receiver
    	IntentFilter screenOnStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    	screenOnStateFilter.addAction(Intent.ACTION_SCREEN_ON);
    	screenSaveReceiver = new ScreenSaveReceiver();
    	screenSaveReceiver.setListener(this);
    	registerReceiver(screenSaveReceiver, screenOnStateFilter);
    	
    	//register homearea receiver 
    	IntentFilter homeAreaPressFilter = 
    			new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); 
    	registerReceiver(homeAreaPressReceiver, homeAreaPressFilter);
    	
    	//get ui
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		initUI();
		
		if(appSetting.isSupportGCM())
			register();
		
		initService();
    }
    
	/**
	 * Sets the cloud connector URL for the OEM type before the decoder is given that type's STUN
	 * service URL. OEM types 4 and 3 also start the NAT service on its own thread.
	 */
	public void initService()
    {
		// Initialize NAT statics
		CloudConnector.setURL(appSetting.getOEMType());
		ChannelView.InitDecoder(CloudConnector.getStunServiceURL(appSetting.getOEMType()));
		
        if(appSetting.getOEMType() == 4 || appSetting.getOEMType() == 3)
        {
        	new Thread(natService).start();
        }
        //init Error Message
        ErrorDefine.getInstance().initMsgs(this);
        //init Globals
        GlobalSetting.getInstance().setAppSetting(appSetting);
        
        //timer for GC
        timerForGC.schedule(new TimerTask(){
        	@Override
        	public void run() {
        		System.gc();
        	}
        }, 1500, 2000); // initial delay & repeat time
    }
	
	@Override
	public void onStart()
    {
    	super.onStart();
		DebugMessage.getInstance().debug(getClass().getName() + " : onStart()",DebugMessage.DEBUG_ACTIVITY);
    }
	
	/**
	 * setIntent makes later getIntent calls in onResume see this intent's extras. Marking the
	 * activity as running undoes the flag the Home key clears, so onStop will not disconnect.
	 */
	@Override   
	protected void onNewIntent(Intent intent) { 
	     super.onNewIntent(intent); 
	     DebugMessage.getInstance().debug(getClass().getName() + " : onNewIntent()",DebugMessage.DEBUG_ACTIVITY);
	     setIntent(intent);
	     appSetting.setActivityRunning(true);
    }

    /**
     * Runs after onActivityResult and onNewIntent, so it sees both a device-search result and any
     * new notification intent. It resumes streams that onPause paused.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        DebugMessage.getInstance().debug(getClass().getName() + " : onResume()",DebugMessage.DEBUG_ACTIVITY);
        refreshListView();
        for (int i = 0; i < displayWindows.length; i++)
		{
			if(displayWindows[i].getController() != null)
				displayWindows[i].getController().resumeStream();
		}

		if(dataByDeviceSearch!=null)
		{
			onClickConnect(dataByDeviceSearch);
			dataByDeviceSearch = null;
		}
		
		//Reconnect action for Push Notification
		if(appSetting.isSupportGCM())
		{
			// Any extras on the launching intent count as a notification start, once for each
			// intent. A reconnect happens only when there is an "address" extra and auto-connect
			// is supported.
			if(this.getIntent().getExtras() !=null && this.getIntent() != notifiedIntent)
				bStartByNotification = true;
			
			// A reconnect needs an "address" extra and auto-connect support. Once done, the intent
			// is remembered in notifiedIntent so the same extras are not acted on again on a later
			// resume.
			Bundle notificationBundle = this.getIntent().getExtras();
			if(bStartByNotification && notificationBundle.containsKey("address") && appSetting.isSupportAutoConnectPNS())
			{
				connectWithNotification(notificationBundle);
				bStartByNotification = false;
				notifiedIntent = this.getIntent();
				DebugMessage.getInstance().debug("Notification mode have done.", DebugMessage.DEBUG_NOTIFICATION);
			}
		} 
    }
    
	/**
	 * Screen off ends the session: each connected window disconnects and the activity finishes.
	 */
	@Override
	public void onScreenOff() 
	{
		for(int i=0; i<MAX_SITE_NUM; i++)
		{
			if(displayWindows[i].isConnected())
			{
				displayWindows[i].disconnect();
			}
		}
		
		this.finish();
	}
	
    /**
     * Only connected windows with a controller are paused; onResume resumes every window that has
     * a controller.
     */
    @Override
    public void onPause()
    {
		DebugMessage.getInstance().debug(getClass().getName() + " : onPause()",DebugMessage.DEBUG_ACTIVITY);
		
		for (int i = 0; i < displayWindows.length; i++)
		{
			if(displayWindows[i].getController() != null)
				if(displayWindows[i].isConnected())	
					displayWindows[i].getController().pauseStream();
			
		}
		super.onPause();
    } 
    
    /**
     * appSetting's running flag is cleared by the Home key in homeAreaPressReceiver and set again
     * by onNewIntent. Only with the flag cleared do connections close when the activity stops.
     */
    @Override
    public void onStop()
    {
    	super.onStop();
    	DebugMessage.getInstance().debug(getClass().getName() + " : onStop()",DebugMessage.DEBUG_ACTIVITY);

    	if(!appSetting.isActivityRunning())
    	{
    		for(int i=0; i<MAX_SITE_NUM; i++)
    		{
    			if(displayWindows[i].isConnected())
    			{
    				displayWindows[i].disconnect();
    			}
    		}
    	}
    }
    
    /**
     * System.exit(0) ends the whole process right after cleanup, which also stops the GC timer and
     * any NAT thread.
     */
    @Override
    public void onDestroy()
    {
    	 super.onDestroy();
    	 DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()",DebugMessage.DEBUG_ACTIVITY);
    	 //un-register
         unregisterReceiver(screenSaveReceiver);
         unregisterReceiver(homeAreaPressReceiver); 
         appSetting.closeBookmarkHelp();
         System.exit(0);
	}
    
    /**
     * Back while recording: the recording is stopped first. If the controller still reports
     * recording in progress, a warning is shown and the key is consumed (true). Otherwise super
     * handles it and onBackPressed disconnects every window.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
	        case KeyEvent.KEYCODE_BACK:
	        {
	        	Log.d("record","user press BACK key.");
	        	if ( selectedWindow != null )
	    		{
	        		BasicPlayerController controller = selectedWindow.getController();
	        		if(controller!=null && controller.isRecord())
	        		{
	        			doInterruptRecord();
	        		}
	        		
	    			if( controller != null && controller.isRecordingNow() )
	    			{	    				
	    				showRecordingDialog();	    						    					

	    				return true;
	    			}	
	    		}
	        }
		}
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Every connected window is disconnected before the default back handling finishes the
     * activity.
     */
    @Override
    public void onBackPressed()
    {
    	for(int i = 0; i < MAX_SITE_NUM; i++)
    	{
    		if( displayWindows[i].isConnected() )
    		{
    			displayWindows[i].disconnect();
    		}
    	}
    	super.onBackPressed();
    	DebugMessage.getInstance().debug("onBackPressed",DebugMessage.DEBUG_ACTIVITY);
    }
    
    /**
     * siteIndex is the window the bookmark was dropped on; listIndex is the bookmark row. An
     * occupied window only gets the "in use" alert, and nothing is replaced.
     */
    @Override
    public void connectByDrag(int siteIndex, int listIndex) 
    {
    	DebugMessage.getInstance().debug("connect " + siteIndex  + " listindex " + listIndex,DebugMessage.DEBUG_NORMAL);
		if( displayWindows[siteIndex].isConnected() )
		{
			CommonAlertDialog
			.getCommonAlertDialogInstance()
			.alertDialog(" ", 
					getResources().getString(R.string.Text_In_Use), MainActivity.this);
			
		}
		else
		{
			if (selectedWindow != null)
			{
				selectedWindow.clearFocus();
			}
			BookmarkData bmData = bookmarkController.getBookmarkDataAtIndex(listIndex);
			// Cloud devices record the connecting window so that a cancelled RQC_CLOUD_DEVICE_LIST
			// result can undo this connection.
			if(bmData.getDeviceType() == BookmarkData.DEVICE_AVX_CLOUD)
			{
				appSetting.setOnConnectingWindow(displayWindows[siteIndex]);
			}
			displayWindows[siteIndex].connect(bmData);
			// Assumes connect has created the window's controller, since it is dereferenced
			// straight away to attach the stream-type label.
			displayWindows[siteIndex].getController().streamTypeText =
					(TextView)findViewById(streamTypeIDs[siteIndex]);
		}
	}
    
    /**
     * OEM types 4 and 3 open BookmarkChoose, others open the bookmark editor directly. Both use
     * RQC_EDIT, so the success toast logic is shared.
     */
    public void onClickAddBtn(View view)
    {
    	Intent i ;
    	if(appSetting.getOEMType() == 4 || appSetting.getOEMType() == 3)
    	{
    		i = new Intent(this, BookmarkChoose.class);
    	}
    	else
    	{
    		i = new Intent(this, BookmarkEditActivity.class);
    	}
		startActivityForResult(i, RQC_EDIT);
    }
    
    /**
     * Fills the first free window and stops. Example: windows 0 and 1 connected, 2 free, so window
     * 2 connects and the loop breaks. The full-connect dialog is reached only at i == 3 with
     * window 3 connected, meaning all four were busy.
     */
    public void onClickConnect(BookmarkData data)
    {
    	if(selectedWindow!=null)
    		selectedWindow.clearFocus();
    	
    	for(int i=0; i<MAX_SITE_NUM; i++)
		{
			if(!displayWindows[i].isConnected())
			{
				if(data.getDeviceType() == BookmarkData.DEVICE_AVX_CLOUD)
				{
					appSetting.setOnConnectingWindow(displayWindows[i]);
				}
				displayWindows[i].connect(data);
				displayWindows[i].getController().streamTypeText =
						(TextView)findViewById(streamTypeIDs[i]);
				
				//notification mode update here, don't automatically set to ON;
				updateNotificationStat(data);
				break;
			}
			if(i==MAX_SITE_NUM-1)
			{
				showFullConnectDialog();
			}
		}
    }
    
    /**
     * The editor receives only the bookmark's row id under "_ID". Cloud bookmarks use the cloud
     * site editor.
     */
    public void onClickEdit(BookmarkData bmData)
    {
    	Intent i  = null;
    	
    	if(bmData.getDeviceType() == BookmarkData.DEVICE_AVX_CLOUD)
    	{
    		i = new Intent(this, CloudSiteEditor.class);
    	}
    	else
    	{
    		i = new Intent(this, BookmarkEditActivity.class);
    	}
    	
		Bundle bundle = new Bundle();
		bundle.putLong("_ID",bmData.getRID());
		i.putExtras(bundle);
		startActivityForResult(i, RQC_EDIT);
		
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data )
    {
    	super.onActivityResult(requestCode, resultCode, data);	
    	if(requestCode == RQC_EDIT)
    	{
    		String showMsg = null;
    		// Only add and update results produce a toast; a cancelled edit or any other code
    		// shows nothing.
    		if(resultCode  == BookmarkEditActivity.RESULT_ADD)
    		{    			
    			showMsg = getResources().getString(R.string.Text_Create_Bookmark_Success);
    			
    		}
    		else if(resultCode == BookmarkEditActivity.RESULT_UPDATE)
    		{    			
    			showMsg = getResources().getString(R.string.Text_Update_Bookmark_Success);

    		}
    		
    		if(showMsg!=null)
    			Toast.makeText(this, showMsg, Toast.LENGTH_LONG).show();
    	}
    	else if (requestCode == RQC_DEVICE_SEARCH)
    	{
    		// The connection is deferred: the bookmark is kept here and onResume connects it.
    		if(resultCode  == DeviceSearchListActivity.RESULT_CONNECT)
        	{	
        			Bundle bundle = data.getExtras();
        			dataByDeviceSearch = (BookmarkData)bundle.getSerializable("serializeBookmark");
        	}
    	}
    	else if (requestCode == RQC_CLOUD_DEVICE_LIST)
    	{
    		// A cancelled cloud device list undoes the half-made connection: disconnect, drop the
    		// controller and clear the connecting window.
    		if(resultCode == RESULT_CANCELED){
    			CustomRelativeLayout connectingWindow = appSetting.getOnConnectingWindow();
    			if(connectingWindow != null)
    			{
    				connectingWindow.disconnect();
    				connectingWindow.removeController();
    				appSetting.setOnConnectingWindow(null);
    			}
    		}
    	}
    }
    
    /**
     * Recording is interrupted before deciding. If the controller still reports recording in
     * progress, only the warning appears; otherwise a confirmation dialog is shown. Its listener
     * clears disconnectDialog for either button.
     */
    public void onClickDisconnectBtn(View view)
    {
    	if(selectedWindow != null && disconnectDialog == null)
		{
			BasicPlayerController controller = selectedWindow.getController();
			
			if(controller!=null && controller.isRecord())
			{
				doInterruptRecord();
			}
			
			if(controller != null && controller.isRecordingNow())
			{			
				showRecordingDialog();			
			}
			else
			{						

				DialogInterface.OnClickListener disconnectClick = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_NEGATIVE)
						{
							dialog.dismiss();
						}
						else if (which == DialogInterface.BUTTON_POSITIVE)
						{
							// Re-checked because focus can be cleared while the dialog is open.
							if (selectedWindow != null)
							{
								selectedWindow.disconnect();
							}
						}
						disconnectDialog = null;
					}
				};

				disconnectDialog = 
						CommonAlertDialog
						.getCommonAlertDialogInstance()
						.performAlertDialog("!",
							getResources().getString(R.string.Text_Disconnect_selected), MainActivity.this, disconnectClick);
			}
		}  	
    }
    
    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the help screen out of the back stack once the user leaves
     * it.
     */
    public void onClickHelpBtn(View view)
    {
    	Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    	i.setClass(this, HelpActivity.class);
    	startActivity(i);
    }
    
    /**
     * Toggles pinch zoom on the focused controller and swaps the icon to match. OEM type 7 is
     * skipped; initUI hides this button for that type.
     */
    public void onClickPinchZoom(View view)
   	{
    	if(appSetting.getOEMType() != 7)
    	{
       		BasicPlayerController controller = selectedWindow.getController();
    		if( controller.isEnablePinchZoom() )
    		{
    			controller.enablePinchZoom(false);
    			digitalZoomBtn.setImageResource(R.drawable.digital_zoom_off);
    		}
    		else
    		{
    			controller.enablePinchZoom(true);
    			digitalZoomBtn.setImageResource(R.drawable.digital_zoom_on);
    		}
    	}
   	}
    
    /**
     * This cast, and the same cast in the next handlers, relies on the button being shown only by
     * DVR toolbar paths (setDVRToolBarOnFocus and DVR callbacks), never for IP cameras.
     */
    public void onClickRelayout(View view)
    {
    	DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
   		controller.getRelayout();
    }
    
    public void onClickConfiguration(View view)
    {
    	DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
   		controller.getMenuConfig();
   		
    }
    
    public void onClickQuadViewBtn(View view)
    {
    	//change to quad view
		DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
   		controller.changeToQuadView();
    }
    
    public void onClickSingleViewBtn(View view)
    {
    	//change to single view
    	DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
    	controller.changeToSingleView();
    }
    
    public void onClickPlaybackBtn(View view)
    {
    	DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
    	controller.getPBTime();
    }
    
    public void onClickLiveBtn(View view)
    {
    	DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
    	controller.returnLive();
    }
    
    /**
     * The dome overlay is used in full screen: a non-full-screen window is clicked first to
     * enlarge it. The overlay is then toggled, inflated and wired on first use and removed on the
     * next click.
     */
    public void onClickShowHideDomeBtn(View view)
    {
    	if(!selectedWindow.isFullScreen())
    		selectedWindow.performClick();
    	
    	RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
    	if(domeUI == null)
    	{
    		LayoutInflater inflater = LayoutInflater.from(this);
    		domeUI = inflater.inflate(R.layout.dome_buttons, null);
    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    		domeUI.setLayoutParams(params);
    		mainLayout.addView(domeUI);
    		domeButtonInit();// dome buttons initialization
    		
    		//init dome preset btn
    		ImageButton presetShowBtn = (ImageButton)domeUI.findViewById(R.id.show_preset_btn);
    		presetShowBtn.setOnClickListener(onClickPresetShow);
    		
    		//init auto focus btn
    		ImageButton autofocusBtn = (ImageButton)domeUI.findViewById(R.id.dome_auto_focus);
    		ImageButton focusNearBtn = (ImageButton)domeUI.findViewById(R.id.dome_focus_near);//for visible
    		ImageButton focusFarBtn = (ImageButton)domeUI.findViewById(R.id.dome_focus_far);//for visible
    		TextView domeFocusText = (TextView) domeUI.findViewById(R.id.dome_text_Focus);
    		TextView domeZoomText = (TextView) domeUI.findViewById(R.id.dome_text_Zoom);
    		// Focus buttons and labels appear only for OEM type 7, which also gets the auto-focus
    		// handler. Other types have those controls hidden and the labels blanked.
    		if(appSetting.getOEMType() != 7)
    		{
    			autofocusBtn.setVisibility(View.GONE);
    			focusNearBtn.setVisibility(View.GONE);
    			focusFarBtn.setVisibility(View.GONE);
    			domeFocusText.setText("");
    			domeZoomText.setText("");
    		}
    		else
    		{
    			autofocusBtn.setOnClickListener(onClickAutoFocus);
    			domeFocusText.setText("Focus");
    			domeZoomText.setText("Zoom");
    		}
    	}
    	else
    	{
    		mainLayout.removeView(domeUI);
    		domeUI = null;
    	}
    }
    
    public void onClickSnapshotBtn(View view)
    {
    	selectedWindow.getController().snapshot();
    }
    
    /**
     * Stops recording before freezing. Audio is paused or resumed with the picture but its on/off
     * setting is kept, so unfreezing restarts sound only if it was on.
     */
    public void onClickPauseBtn(View view)//freeze
    {
    	boolean isPaused;
		BasicPlayerController controller = selectedWindow.getController();
		
		if(controller.isRecord())
    	{
    		doInterruptRecord();
    	}
		
		if( controller.isPaused() )
		{
			isPaused = false;
		}
		else
		{
			isPaused = true;
		}
		
		controller.pauseDraw(isPaused);
		if( isPaused )
		{
			pauseBtn.setImageResource(R.drawable.freeze_on);
			if( controller.isAudioOn() )
			{
				controller.pauseAudio();
			}
		}
		else
		{
			pauseBtn.setImageResource(R.drawable.freeze_off);
			if( controller.isAudioOn() )
			{
				controller.playAudio();
			}
		}
    }
    
    /**
     * Toggles the info overlay (400 px wide, centred, 75% opaque). The controller writes its text
     * into infoText; OEM type 7 IP cameras also get a firmware line.
     */
    public void onClickInfoBtn(View view)
    {
    	BasicPlayerController controller = selectedWindow.getController();
    	RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
    	
    	if(infoDialog==null)
    	{
    		LayoutInflater inflater = LayoutInflater.from(this);
    		infoDialog = inflater.inflate(R.layout.info_view, null);
    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(400, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		params.addRule(RelativeLayout.CENTER_IN_PARENT);
    		infoDialog.setLayoutParams(params);
    		infoDialog.setAlpha((float)0.75);//alpha completely transparent:0.0, not transparent:1
    		mainLayout.addView(infoDialog);
    		
    		infoText = (TextView) infoDialog.findViewById(R.id.info_content);
			controller.setInfoTextView(infoText);
			
			if( controller instanceof IPCamPlayerController )
			{
				if(appSetting.getOEMType() == 7)//only this OEM type shows the firmware version
				{
					firmwareText = (TextView) infoDialog.findViewById(R.id.info_firmware);
					firmwareText.setVisibility(View.VISIBLE);
					firmwareText.setText(getResources().getString(R.string.Text_Firmware_temp));
					controller.setFirmwareTextView(firmwareText);
				}
			}
    		
    		Button closeBtn = (Button) infoDialog.findViewById(R.id.info_closeBtn);
    		closeBtn.setOnClickListener(clickInfoClose);
    		
    	}
    	else
    	{
    		closeInfo();
    	}
    }
    
    /**
     * The info overlay while shown, else null. closeInfo, onClearFocused, onChangeToQuad and
     * onFinishDisconnected all check it.
     */
    private View infoDialog = null;
    private View.OnClickListener clickInfoClose = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			closeInfo();
		}
	};
    
	/**
	 * The controller's text view is detached before the view is removed, so it stops writing into
	 * a discarded widget.
	 */
	private void closeInfo()
	{
		BasicPlayerController controller = selectedWindow.getController();
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
		controller.setInfoTextView(null);
		mainLayout.removeView(infoDialog);
		infoDialog = null;
		firmwareText = null;
		
	}
	
    /**
     * Does nothing while paused. Otherwise it flips audio, stops any recording (which was made
     * with the old audio setting), then stores the new state.
     */
    public void onClickAudioBtn(View view)
    {
    	boolean switchTo;
		BasicPlayerController controller = selectedWindow.getController();

		if( !controller.isPaused() )
		{
			if ( controller.isAudioOn())
			{
				switchTo = false;
			}
			else
			{
				switchTo = true;
			}
			
			controller.enableAudio(switchTo);
			
			if(controller.isRecord())
	    	{
	    		doInterruptRecord();
	    	}
			
			controller.setAudioStatus(switchTo);
		}
    }
    
    /**
     * Only the toolbar icon follows the reported state.
     */
    @Override
    public void onAudioStateChanged(int siteIndex, boolean bOn)
    {
    	setAudioImage(bOn);
    }
    
    public void onClickEventBtn(View view)
    {
		DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
    	controller.getEventList();
    }
    
    /**
     * Controllers that can switch stream type change the main-stream status and reload the current
     * page. Others toggle dual stream and wait for onSetDualStreamSuccess to update the icon.
     */
    public void onClickDualStreamBtn(View view)
    {
    	DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
    	if( controller.isSupportSwitchStreamType() )
    	{
    		controller.setIsOnMainStreamStatus();
    		controller.changePage(controller.getCurrentChannel(), controller.isInSingleView());
    	}
    	else
    	{
    		boolean bEnable = controller.isInDualStream();
    		controller.setDualStream( !bEnable );
    	}
    }
    
    /**
     * In dual stream the playback and event buttons are hidden, and they return when it is turned
     * off.
     */
    @Override
    public void onSetDualStreamSuccess()
    {
    	DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
    	boolean bEnable = controller.isInDualStream();
    	if( bEnable )
    	{
    		dualStreamBtn.setImageResource(R.drawable.dualstream_on);
    		playbackBtn.setVisibility(View.GONE);
    		eventBtn.setVisibility(View.GONE);
    	}
    	else
    	{
    		dualStreamBtn.setImageResource(R.drawable.dualstream_off);
    		playbackBtn.setVisibility(View.VISIBLE);
    		eventBtn.setVisibility(View.VISIBLE);
    	}
    }
    
    public void onClickFullScreenBtn(View view)
    {
    	selectedWindow.performClick();
    }
    
    /**
     * Maps a preset button to its array index. An unknown id leaves 0, which the caller turns into
     * preset 1; preset_3 gives 2, sent as 3.
     */
    private int getGoPresetIndex(View v)
    {
    	int presetIndex = 0;
    	for(int i=0; i<MAX_GO_PRESET_NUM; i++)
    	{
    		if(v.getId() == domePresetIDs[i])
    		{
    			presetIndex = i;
    			break;
    		}
    	}
    	
    	return presetIndex;
    }
    
    //============================================DOME BUTTONS==========================================\\
    private void domeButtonInit()
    {
    	for(int i=0; i<domeBtnIDs.length; i++)
    	{
    		ImageButton domeBtn = (ImageButton) domeUI.findViewById(domeBtnIDs[i]);
    		domeBtn.setOnTouchListener(domeBtnTouchListener);
    	}
    	for(int i=0; i<domePresetIDs.length; i++)
    	{
    		ImageButton presetBtn = (ImageButton) domeUI.findViewById(domePresetIDs[i]);
    		presetBtn.setOnClickListener(goPresetonClick);
    	}
    	
    	SeekBar speedBar = (SeekBar) domeUI.findViewById(R.id.speedBar);
    	int speed = selectedWindow.getController().getDomeSpeed(); 
    	speedBar.setProgress(speed);
    	speedBar.setOnSeekBarChangeListener(speedSeekBarListener);
    	TextView speedText = (TextView) domeUI.findViewById(R.id.speedText);
    	speedText.setText(String.valueOf(speed));
    }
    
    private View.OnClickListener goPresetonClick = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			int presetIndex = getGoPresetIndex(v)+1;//from 1~10
			selectedWindow.getController().sendDomeGoPresetCommand(presetIndex);
		}
	};
	
    /**
     * The event is forwarded to the view so it still shows its pressed state. The id picks the
     * action, and dome_up or any unmatched id stays DOME_MOVE_UP.
     */
    private View.OnTouchListener domeBtnTouchListener = new View.OnTouchListener() 
    {
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			boolean result = true;
			v.onTouchEvent(event);
			
			DomeActionEnum iDirect = DomeActionEnum.DOME_MOVE_UP;
			int viewId = v.getId();
			if(viewId == R.id.dome_down)
			{
				iDirect = DomeActionEnum.DOME_MOVE_DOWN;
			}
			else if(viewId == R.id.dome_left)
			{
				iDirect = DomeActionEnum.DOME_MOVE_LEFT;
			}
			else if(viewId == R.id.dome_right)
			{
				iDirect = DomeActionEnum.DOME_MOVE_RIGHT;
			}
			else if(viewId == R.id.dome_zoomin)
			{
				iDirect = DomeActionEnum.DOME_ZOOM_IN;
			}
			else if(viewId == R.id.dome_zoomout)
			{
				iDirect = DomeActionEnum.DOME_ZOOM_OUT;
			}
			else if(viewId == R.id.dome_focus_near)
			{
				iDirect = DomeActionEnum.DOME_FOCUS_NEAR;
			}
			else if(viewId == R.id.dome_focus_far)
			{
				iDirect = DomeActionEnum.DOME_FOCUS_FAR;
			}
			
			// Press starts the movement and release stops it; every other action, cancel included,
			// sends nothing. The listener always returns true, consuming the whole gesture.
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					selectedWindow.getController().sendDomeCommandWhenDown(iDirect);
			        break;
			        
				case MotionEvent.ACTION_UP:
					selectedWindow.getController().sendDomeCommandWhenUp(iDirect);
					v.performClick();
					result = true;
					break;
					
				default:
					break;
			}
			
			return result;
		}
	};
	
	/**
	 * The label follows the thumb live, but the speed goes to the controller only when the user
	 * lets go, so dragging sends one command.
	 */
	private SeekBar.OnSeekBarChangeListener speedSeekBarListener =
			new SeekBar.OnSeekBarChangeListener() {
	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) 
	            {
	            	selectedWindow.getController().setDomeSpeed(seekBar.getProgress());
	            }
	            
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) 
	            {
	            }
	            
	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean arg2) 
	            {
	            	TextView speedText = (TextView) domeUI.findViewById(R.id.speedText);
	            	speedText.setText(String.valueOf(progress));
	            }
    };	
	
	private View.OnClickListener onClickPresetShow =  new View.OnClickListener() 
	 {
			@Override
			public void onClick(View v) 
			{
				// isShown is false when the preset panel or an ancestor is hidden, so each click
				// flips the panel's visibility.
				View presetView = domeUI.findViewById(R.id.preset_btns_layout);
				if(!presetView.isShown())
				{
					presetView.setVisibility(View.VISIBLE);
				}
				else
				{
					presetView.setVisibility(View.GONE);
				}
			}
    };
    
    /**
     * Auto focus exists only on IP camera controllers; other controller types ignore the click.
     */
    private View.OnClickListener onClickAutoFocus =  new View.OnClickListener() 
	 {
			@Override
			public void onClick(View v) 
			{
				BasicPlayerController controller = selectedWindow.getController();
		    	if( controller instanceof IPCamPlayerController )
		    	{
		    		((IPCamPlayerController) controller).sendDomeAutoFocus();
		    	}
			}
	 };
    //================================================================================NOTIFY
	public void register()
	{
		// Registration runs on an AsyncTask so the GCM checks and calls stay off the main thread.
		RegisterTask registerTask = new RegisterTask();
		registerTask.execute();
		DebugMessage.getInstance().debug("Register to GCM...", DebugMessage.DEBUG_NOTIFICATION);
		
	}
	
	/**
	 * Checks the device and manifest, registers the sender and stores the current registration id
	 * in appSetting. Any exception leaves the result null, which onPostExecute just logs.
	 */
	private class RegisterTask extends AsyncTask<Void, String, String>
	{
		@Override
		protected String doInBackground(Void... params) {
			String rId = null;
			try{
				Context context = getApplicationContext();
				GCMRegistrar.checkDevice(context);
				GCMRegistrar.checkManifest(context);	
				GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
				rId = GCMRegistrar.getRegistrationId(context);
				appSetting.setRegId(rId);
				
				DebugMessage.getInstance().debug("Register success.\n", DebugMessage.DEBUG_NOTIFICATION);
			}catch(Exception e)
			{  
				e.printStackTrace();
			   DebugMessage.getInstance().debug("Register fail.\n"+e.getMessage()+"\n", DebugMessage.DEBUG_NOTIFICATION);
			}
			
			return rId;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			DebugMessage.getInstance().debug(result , DebugMessage.DEBUG_NOTIFICATION);
		}
	}
	
	/**
	 * Looks up a bookmark by the notification's address. A full-screen focused window is first
	 * returned to the grid and unfocused; then the bookmark takes the first free window, with the
	 * same all-busy dialog as onClickConnect.
	 */
	public void connectWithNotification(Bundle bundle){
		//get object item by address
		String address = bundle.getString("address");
		BookmarkData bmData = bookmarkController.getMatchedBmData(address);
		if(bmData!=null)
		{
			DebugMessage.getInstance().debug("Connect to address "+address, DebugMessage.DEBUG_NOTIFICATION);
			if(selectedWindow != null)
			{
				BasicPlayerController controller = selectedWindow.getController();
				if(controller != null && controller.isFullScreen()){
					onFullscreenStateChange(selectedWindow, false);//for a specify size of a window
					controller.setFullScreen(false);//for specify which windows is full
				}
				selectedWindow.clearFocus();
				
			}

			for(int i=0; i<MAX_SITE_NUM; i++)
			{
				if(!displayWindows[i].isConnected())
				{
					displayWindows[i].connect(bmData);
					displayWindows[i].getController().streamTypeText =
							(TextView)findViewById(streamTypeIDs[i]);
					break;
				}
				if(i==MAX_SITE_NUM-1)
				{
					showFullConnectDialog();
				}
			}
		}
		else
		{
			DebugMessage.getInstance().debug("There is no matching Camera to connect.", DebugMessage.DEBUG_NOTIFICATION);
		}
		
		
	}
	
	/**
	 * Entering full screen hides the list, pauses every other window and marks the chosen
	 * controller full screen, showing its record button when recording is supported. Leaving does
	 * the reverse, after stopping any recording and removing the dome overlay.
	 */
	@Override
	public void onFullscreenStateChange(View view, boolean bFullScreen)
	{
		if(bFullScreen)//change to full Screen
		{
			leftView.setVisibility(View.GONE);
			for (int i = 0; i < displayWindows.length; i++)
			{
				//if not equal then pause the stream
				if (displayWindows[i] != view &&  displayWindows[i].getController() != null)
					displayWindows[i].getController().pauseStream();
				
				//if equal show record btn
				if (displayWindows[i] == view && displayWindows[i].getController()!=null){
					displayWindows[i].getController().bFullScreen = true;
					if(appSetting.isSupportRecord())
						displayWindows[i].getController().showRecordBtn();
				}
					
			}
		}
		else//back to normal full = false
		{
			if(selectedWindow !=null ){
				BasicPlayerController controller = selectedWindow.getController();
				if(controller!=null && controller.isRecord())
				{
					doInterruptRecord();
				}
			}
			
			leftView.setVisibility(View.VISIBLE);
			//clear dome UI
			if(domeUI != null)
			{
				RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
				mainLayout.removeView(domeUI);
				domeUI = null;
			}
			
			for (int i = 0; i < displayWindows.length; i++)
			{
				if (displayWindows[i] != view &&  displayWindows[i].getController() != null)
					displayWindows[i].getController().resumeStream();
				
				if (displayWindows[i] == view &&  displayWindows[i].getController() != null)
					displayWindows[i].getController().bFullScreen = false;
			}
			//clear record btn if exist
			if(recordBtn.getVisibility() == View.VISIBLE)
				recordBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * selectedWindow is set even for an empty window, but the toolbar fills only for a connected
	 * one. DVR controllers also get this activity as their state listener.
	 */
	@Override
	public void onFocused(int index)
	{
		DebugMessage.getInstance().debug("onFocused" + index, DebugMessage.DEBUG_NORMAL);
		System.out.println("onFocused " + index);
		selectedWindow = displayWindows[index];
		if(selectedWindow.isConnected())
		{
			appSetting.setSelectedWindow(selectedWindow);
			disconnectBtn.setVisibility(View.VISIBLE);
			fullScreenBtn.setVisibility(View.VISIBLE);
			if( selectedWindow.isIPCamConnected())
			{
				setIPCamToolBarOnFocus();
			}
			else
			{
				((DVRPlayerController)selectedWindow.getController()).setStateListener(this);
				setDVRToolBarOnFocus();
			}
		}
	}
	
	/**
	 * The shared selection in appSetting is cleared for any window. Local state is cleared only if
	 * the window losing focus is the selected one: its audio is turned off, a DVR listener is
	 * detached and the toolbar is reset.
	 */
	@Override
	public void onClearFocused(int index)
	{
		System.out.println("onClearFocused " + index);
		appSetting.setSelectedWindow(null);
		if(infoDialog!=null)//info relate
			closeInfo();
		
		if(displayWindows[index] == selectedWindow)
		{
			if(selectedWindow != null && selectedWindow.getController()!=null)
			{
				if( selectedWindow.getController().isAudioOn())
				{
					selectedWindow.getController().enableAudio(false);
				}
				
				if(!selectedWindow.isIPCamConnected())
				{
					((DVRPlayerController)selectedWindow.getController()).setStateListener(null);
				}
			}
			
			selectedWindow = null;
			resetToolBar();
		}
			
	}

	/**
	 * After a disconnect nothing is focused: the toolbar resets and the info and dome overlays are
	 * removed.
	 */
	@Override
	public void onFinishDisconnected(int index) 
	{
		selectedWindow = null;
		resetToolBar();
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
		if(infoDialog!=null)
		{
			mainLayout.removeView(infoDialog);
			infoDialog = null;
		}
		
		//clear dome UI
		if(domeUI != null)
		{
			mainLayout.removeView(domeUI);
			domeUI = null;
		}
	}
	
	private void setAudioImage(boolean bOn)
	{
		if( bOn )
		{
			audioBtn.setImageResource(R.drawable.audio_on);
		}
		else
		{
			audioBtn.setImageResource(R.drawable.audio_off);
		}
	}
	
	private void setPauseImage(boolean bPaused)
	{
		if( bPaused )
		{
			pauseBtn.setImageResource(R.drawable.freeze_on);
		}
		else
		{
			pauseBtn.setImageResource(R.drawable.freeze_off);
		}
	}
	
	/**
	 * IP cameras always get snapshot, freeze and info; audio, zoom, dome, rotate and stream
	 * buttons depend on settings, PTZ support and OEM type. A recording in progress is stopped on
	 * focus.
	 */
	private void setIPCamToolBarOnFocus()
	{
		BasicPlayerController controller = selectedWindow.getController();
		
		snapShotBtn.setVisibility(View.VISIBLE);
		setPauseImage(controller.isPaused());
		pauseBtn.setVisibility(View.VISIBLE);
		if( appSetting.isSupportAudio() )
		{
			setAudioImage(controller.isAudioOn());
			audioBtn.setVisibility(View.VISIBLE);
		}
		infoBtn.setVisibility(View.VISIBLE);
		
		if( selectedWindow.getController().isEnablePinchZoom() )
		{
			digitalZoomBtn.setImageResource( R.drawable.digital_zoom_on );
		}
		else
		{
			digitalZoomBtn.setImageResource( R.drawable.digital_zoom_off );
		}
		if(appSetting.getOEMType() != 7)
			digitalZoomBtn.setVisibility(View.VISIBLE);
		
		if( controller.isSupportPTZ() && appSetting.isSupportDome() )
			showHideDomeBtn.setVisibility(View.VISIBLE);
		
		if(appSetting.getOEMType()==7)
		{
			videoRotateBtn.setVisibility(View.VISIBLE);
			ipcamChangeStreamBtn.setVisibility(View.VISIBLE);
		}
		
		//for record
		if(controller.isRecord())
		{
			doInterruptRecord();
		}
	}
	
	/**
	 * Live view offers playback and event unless dual stream is on, and a dual-stream button when
	 * both sides support it and the OEM type is not 4. Outside live view only the live button is
	 * offered; the rest depends on single or quad view.
	 */
	private void setDVRToolBarOnFocus()
	{
		DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
		boolean isSingleView = controller.isInSingleView();
		
		setPauseImage(controller.isPaused());
		
		if(appSetting.isSupportRelayout() && !controller.isTypeVSS())
			relayoutBtn.setVisibility(View.VISIBLE);
		else
			relayoutBtn.setVisibility(View.GONE);
		
		if(appSetting.isSupportMenuConfig() )
			configBtn.setVisibility(View.VISIBLE);
		
		if(controller.isInLive())
		{
			if(controller.isInDualStream())
			{
				dualStreamBtn.setImageResource(R.drawable.dualstream_on);
			}
			else
			{
				dualStreamBtn.setImageResource(R.drawable.dualstream_off);
				playbackBtn.setVisibility(View.VISIBLE);
				eventBtn.setVisibility(View.VISIBLE);
			}
			
			if( controller.isSupportDualStream() && appSetting.isSupportDualStream() &&  appSetting.getOEMType() != 4)
			{
				dualStreamBtn.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			liveBtn.setVisibility(View.VISIBLE);
		}
		
		if(isSingleView)
		{
			setDVRButtonInSingleView();
		}
		else
		{
			setDVRButtonInQuadView();
		}
		
		//for record
		if(controller.isRecord())
		{
			doInterruptRecord();
		}
		
	}
	
	/**
	 * Disconnect goes INVISIBLE rather than GONE so it keeps its layout slot; the other buttons
	 * collapse. The record button is not reset here.
	 */
	private void resetToolBar()
	{
		disconnectBtn.setVisibility(View.INVISIBLE);
		quadViewBtn.setVisibility(View.GONE);
		singleViewBtn.setVisibility(View.GONE);
		playbackBtn.setVisibility(View.GONE);
		liveBtn.setVisibility(View.GONE);
		showHideDomeBtn.setVisibility(View.GONE);
		snapShotBtn.setVisibility(View.GONE);
		pauseBtn.setVisibility(View.GONE);
		infoBtn.setVisibility(View.GONE);
		audioBtn.setVisibility(View.GONE);
		eventBtn.setVisibility(View.GONE);
		dualStreamBtn.setVisibility(View.GONE);
		digitalZoomBtn.setVisibility(View.GONE);
		relayoutBtn.setVisibility(View.GONE);
		configBtn.setVisibility(View.GONE);
		fullScreenBtn.setVisibility(View.GONE);
		
		ipcamChangeStreamBtn.setVisibility(View.GONE);
		videoRotateBtn.setVisibility(View.GONE);
	}
	
	/**
	 * The layout change is posted rather than applied inside the size callback. The full-screen
	 * layout is picked when a full-screen window has focus.
	 */
	@Override
	public void onViewSizeChanged(int w, int h)
	{
		Message msg = new Message();
		if(selectedWindow != null && selectedWindow.isFullScreen()){
			msg.what = DISPLAY_AREA_CHANGE_FULL;
		}else{ 
			msg.what = DISPLAY_AREA_CHANGE_NORMAL;
		}
		msg.arg1 = w;
		msg.arg2 = h;
		uiHandler.sendMessage(msg);
	}
	
	/**
	 * Splits the area into four equal quarters with margins. Example: 1280x720 gives 640x360
	 * windows; window 1 has left 640, window 2 top 360, window 3 both.
	 */
	private void onGetDisplayAreaNormalMessage(int w, int h)
	{//four-division windows
		int helfWidth = w/2;
		int helfHeight = h/2;
		
		for(int i=0; i<MAX_SITE_NUM; i++)
		{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					helfWidth, helfHeight);
			if(i%2 != 0) params.leftMargin = helfWidth;
			if(i>=2) params.topMargin = helfHeight;
			displayWindows[i].setLayoutParams(params);
			displayWindows[i].setVisibility(View.VISIBLE);
		}
		fullScreenBtn.setImageResource(R.drawable.fullscreen_off);
	}
	
	/**
	 * Hides every window except the selected one and lets it match the parent. If no window equals
	 * selectedWindow, index 0 is used.
	 */
	private void onGetDisplayAreaFullMessage(int w, int h)
	{
		int selectedIdx = 0;
		for(int i=0; i<MAX_SITE_NUM; i++)
		{
			if(displayWindows[i] != selectedWindow)
			{
				displayWindows[i].setVisibility(View.GONE);
			}
			else
			{
				selectedIdx = i;
			}
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		displayWindows[selectedIdx].setVisibility(View.VISIBLE);
		displayWindows[selectedIdx].setLayoutParams(params);
		fullScreenBtn.setImageResource(R.drawable.fullscreen_on);
	}
	
	/**
	 * In single view the per-channel tools appear. The dome button needs live view, channel PTZ
	 * support and dome support in the settings.
	 */
	private void setDVRButtonInSingleView()
	{
		DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();

    	quadViewBtn.setVisibility(View.VISIBLE);
		
    	snapShotBtn.setVisibility(View.VISIBLE);
		
		if( selectedWindow.getController().isEnablePinchZoom() )
		{
			digitalZoomBtn.setImageResource( R.drawable.digital_zoom_on );
		}
		else
		{
			digitalZoomBtn.setImageResource( R.drawable.digital_zoom_off );
		}
		digitalZoomBtn.setVisibility(View.VISIBLE);
		
		if( appSetting.isSupportAudio() )
		{
			if(selectedWindow.getController().isAudioOn())
			{
				audioBtn.setImageResource(R.drawable.audio_on);
			}
			else
			{
				audioBtn.setImageResource(R.drawable.audio_off);
			}
			audioBtn.setVisibility(View.VISIBLE);
		}
		
		infoBtn.setVisibility(View.VISIBLE);
		
		pauseBtn.setVisibility(View.VISIBLE);
		
		if( controller.isInLive() && controller.isSupportPTZ() && 
			appSetting.isSupportDome() )
			showHideDomeBtn.setVisibility(View.VISIBLE);
		
	}
	
	private void setDVRButtonInQuadView()
	{
		singleViewBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Quad view has no single channel, so the per-channel tools, the info overlay and the dome
	 * overlay go. Any recording stops, and pinch zoom is switched off with its icon.
	 */
	@Override
	public void onChangeToQuad()
	{
		singleViewBtn.setVisibility(View.VISIBLE);
    	quadViewBtn.setVisibility(View.GONE);
    	snapShotBtn.setVisibility(View.GONE);
    	digitalZoomBtn.setVisibility(View.GONE);
    	audioBtn.setVisibility(View.GONE);
    	infoBtn.setVisibility(View.GONE);
    	pauseBtn.setVisibility(View.GONE);
    	showHideDomeBtn.setVisibility(View.GONE);
    	recordBtn.setVisibility(View.GONE);
    	
    	if(infoDialog!=null)//for Multi Stream 
			closeInfo();
		
		//clear dome UI
		if(domeUI != null)
		{
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
			mainLayout.removeView(domeUI);
			domeUI = null;
		}
    	
    	DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
		if(appSetting.isSupportRelayout() && !controller.isTypeVSS())
			relayoutBtn.setVisibility(View.VISIBLE);
		else
			relayoutBtn.setVisibility(View.GONE);
		
        //for record
    	if(controller.isRecord())
    	{
    		doInterruptRecord();
    	}
    	
    	controller.enablePinchZoom(false);
    	digitalZoomBtn.setImageResource(R.drawable.digital_zoom_off);
	}
	
	/**
	 * Restores the per-channel tools. The record button and record channel are set only when the
	 * controller is full screen and recording is supported.
	 */
	@Override
	public void onChangeToSingle()
	{
		singleViewBtn.setVisibility(View.GONE);
    	quadViewBtn.setVisibility(View.VISIBLE);
    	snapShotBtn.setVisibility(View.VISIBLE);
    	
    	digitalZoomBtn.setImageResource(R.drawable.digital_zoom_off);
    	digitalZoomBtn.setVisibility(View.VISIBLE);

    	relayoutBtn.setVisibility(View.GONE);
    	
    	infoBtn.setVisibility(View.VISIBLE);
    	if( appSetting.isSupportAudio() )
		{
			if(selectedWindow.getController().isAudioOn())
			{
				audioBtn.setImageResource(R.drawable.audio_on);
			}
			else
			{
				audioBtn.setImageResource(R.drawable.audio_off);
			}
			audioBtn.setVisibility(View.VISIBLE);
		}
    	
    	if(selectedWindow.getController().isPaused()){
			pauseBtn.setImageResource(R.drawable.freeze_on);
		}else{
			pauseBtn.setImageResource(R.drawable.freeze_off);
		}
    	
    	pauseBtn.setVisibility(View.VISIBLE);

    	//for record
    	if(appSetting.isSupportRecord()){
    		DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
        	if(controller.bFullScreen){
	    		showRecordBtn();
	    		controller.setRecordChannel();
        	}
    	}
		
	}
	/**
	 * Sent when the DVR channel changes. A channel without a dome hides the button and removes an
	 * open overlay.
	 */
	@Override
	public void onChangeChannel(boolean bHasDome)
	{
		if(appSetting.isSupportDome())
		{
			if( bHasDome )
			{
				showHideDomeBtn.setVisibility(View.VISIBLE);
			}
			else
			{
				showHideDomeBtn.setVisibility(View.GONE);
				if(domeUI != null)
				{
					RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main);
					mainLayout.removeView(domeUI);
					domeUI = null;
				}
			}
		}
	}
	
	/**
	 * Playback replaces the playback and event buttons with live. The stream button stays only if
	 * the stream type can be switched, and event playback also drops quad view.
	 */
	@Override
	public void onStartPB()
	{
		playbackBtn.setVisibility(View.GONE);

		eventBtn.setVisibility(View.GONE);
		
		liveBtn.setVisibility(View.VISIBLE);
		
		DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
		if( !controller.isSupportSwitchStreamType() )
		{
			dualStreamBtn.setVisibility(View.GONE);
		}
		
		if(controller.isInEvent()){
			quadViewBtn.setVisibility(View.GONE);
		}
		
	}
	/**
	 * bSupportDS is the controller's dual-stream support; the button also needs app support and an
	 * OEM type other than 4. The record button returns only in single view.
	 */
	@Override
	public void onReturnLive(boolean bSupportDS)
	{
		playbackBtn.setVisibility(View.VISIBLE);
		
		eventBtn.setVisibility(View.VISIBLE);
		
		if(bSupportDS && appSetting.isSupportDualStream() &&  appSetting.getOEMType() != 4)
		{
			dualStreamBtn.setVisibility(View.VISIBLE);
		}
		
		liveBtn.setVisibility(View.GONE);
		DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
		if(controller.isInSingleView()){
			quadViewBtn.setVisibility(View.VISIBLE);
			showRecordBtn();
		}
	}
	
	/**
	 * This activity is passed to AsynHttpRequest by updateNotificationStat, but the registration
	 * replies are not acted on here.
	 */
	@Override
	public void onSuccess(int type, String result) {
		
	}

	@Override
	public void onFailed(int type, int resultCode) {
		
	}

	@Override
	public void onGetCookieStore(CookieStore cookie) {
		
	}

	@Override
	public void needToGetCompany() {
		
	}
//======================================Thread
	private Runnable natService = new Runnable()
	{
		public void run()
		{
			DVRStreamer.startNATService();
		}
	};
//========================deviceSearch OEMType====
	public void onClickDeviceSearchBtn(View view)
    {
    	  Intent i = new Intent();
          i.setClass(this, DeviceSearchListActivity.class);
          // A device picked in the search list comes back as RQC_DEVICE_SEARCH and is connected in
          // onResume.
          startActivityForResult(i,RQC_DEVICE_SEARCH);
    }
	/**
	 * Rotation and stream change exist only on IP camera controllers. These two handlers check the
	 * selection and type themselves.
	 */
	public void onClickVideoRotateBtn(View view)
    {
		if(selectedWindow != null)
		{
			BasicPlayerController controller = selectedWindow.getController();
        	if(controller instanceof IPCamPlayerController)
        	{
        		((IPCamPlayerController) controller).videoRotateOnClick(view);
        	}
		}
    	
    }
	
	public void onClickIPCamChangeStream(View view)
	{
		if(selectedWindow != null)
		{
			BasicPlayerController controller = selectedWindow.getController();
        	if(controller instanceof IPCamPlayerController)
        	{
        		((IPCamPlayerController) controller).changeStream();
        	}
		}
	}
	//=====================record
	public void onClickRecordBtn(View view)
	{
		// Clicks are ignored while the stream is frozen or while the "too short" dialog is up.
		BasicPlayerController controller = selectedWindow.getController();
		
		if(controller.isPaused())
		{
			Toast.makeText(this, "Stream has been paused.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			if(bIsRecordClickTooQuick)
			{
				// ignore clicks until the "too short" dialog is dismissed
			}
			else
			{
				// Only one timestamp is updated per click. Example: start at T, then stop at
				// T+1000, gives 1000 ≤ 1500, so it is too short. A stop at T+5000 stops normally.
				// A new start after a stop makes stop−start negative, so the second condition
				// sends it down the start path.
				if(controller.isRecord())
		    	{
		    		recordStopTime = System.currentTimeMillis();
		    	}
		    	else
		    	{
		    		recordStartTime = System.currentTimeMillis();
		    	}
				
				if(recordStopTime - recordStartTime <= 1500 && recordStopTime >= recordStartTime )
				{
					bIsRecordClickTooQuick = true;
					doInterruptRecord();
				}
				else
				{
					if(controller.isRecord())
			    	{
						doInterruptRecord();
						updateRecordFolder();
			    	}
			    	else
			    	{
			    		// recordStart gets this activity, an ISDFullCallback. Recording is only
			    		// flagged on in doStartRecord, after the free-space check; the Cancel and
			    		// OK dialog buttons either drop or confirm it.
			    		recordBtn.setImageResource(R.drawable.norecord);
						controller.recordStart(this);
						
						long availSize = readSDCardAvailSize();
						if(availSize<=MyApp.RECORD_AVAILSIZE_THRESHOLD && availSize > MyApp.RECORD_STOP_THRESHOLD)//bigger than 10M , smaller than 50M
						{
							Log.d("record","avail size is lower than threshold.");
							
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getResources().getText(R.string.Text_Warning));
							builder.setMessage(getResources().getText(R.string.Text_SDSize_Insufficient));
							builder.setPositiveButton(getResources().getText(R.string.Btn_Cancel), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									controller.setRecord(false);
								}
							});
							builder.setNegativeButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									doStartRecord(controller);
								}
							});
							builder.show();
						}
						else if(availSize <= MyApp.RECORD_STOP_THRESHOLD)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(getResources().getText(R.string.Text_Warning));
							builder.setMessage(getResources().getText(R.string.Text_SDSize_Stop));
							builder.setPositiveButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									controller.setRecord(false);				
								}
							});
							builder.show();
						}
						else
						{
							doStartRecord(controller);
						}
			    	}
				}
			}
		}
	}
	
	/**
	 * The icon reset and toast always happen. Stopping also requires an unpaused stream with
	 * recording on: the flag is cleared before recordStream, and a too-short recording shows the
	 * blocking dialog.
	 */
	public void doInterruptRecord()
	{
		recordBtn.setImageResource(R.drawable.record);
		Toast.makeText(this, "Stop Record!", Toast.LENGTH_SHORT).show();
		BasicPlayerController controller = selectedWindow.getController();
		
		if(!controller.isPaused()){
			if(controller.isRecord())
			{
				controller.setRecord(false);
				controller.recordStream();
				
				if(controller.isRecordTimeTooShort())
				{
					showRecordTooShortDialog();
				}
				
			}
		}
	}
	
	/**
	 * Set by doStartRecord and read by updateRecordFolder, so the media scan targets the most
	 * recently started recording.
	 */
	private String recordFileName;
	
	/**
	 * The name is "ipcam" or "notIPCam", a dash, then the local time as 14 digits
	 * (yyyyMMddHHmmss). It is given to the controller before recording is switched on.
	 */
	private void doStartRecord(BasicPlayerController controller)
	{
		Date date = new Date();
    	DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    	recordFileName = null;
    	if(controller.getDeviceType() == BookmarkData.DEVICE_TYPE_IPCAM)
    		recordFileName = "ipcam";
    	else
    		recordFileName = "notIPCam";
    	
    	recordFileName += "-" + dateFormat.format(date);
    	
    	DebugMessage.getInstance().debug(recordFileName, DebugMessage.DEBUG_IO);
    	controller.setRecordFileName(recordFileName);
    	controller.setRecord(true);
    	Toast.makeText(this, "Start Record!", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns free space in KB, and 0 when external storage is not mounted. Example: 4096-byte
	 * blocks with 1000 free give 4096*1000/1024 = 4000 KB. The long getters are used only above
	 * API 18.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private long readSDCardAvailSize()
	{
		long availCount = 0l;
		long blockSize = 0l;
		long blockCount = 0l;
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			
			if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				blockSize = sf.getBlockSizeLong();
				blockCount = sf.getBlockCountLong();
				availCount = sf.getAvailableBlocksLong();
			}
			else
			{
				blockSize = sf.getBlockSize();
				blockCount = sf.getBlockCount();
				availCount = sf.getAvailableBlocks();
			}
			
			Log.d("record", "block size:"+blockSize+",block number:"+blockCount+",total sd card size:"+blockSize*blockCount/1024+"KB");
			Log.d("record", "available block number:"+availCount+",remain size:"+availCount*blockSize/1024+"KB");
		}
		
		return blockSize*availCount/1024;//BY KB
	}
	
	/**
	 * May be called from the recorder, so it only posts a message; the dialog is shown by the
	 * handler.
	 */
	@Override
	public void onSDCardFull()
	{
		Message msg = new Message();
    	msg.what = HANDLER_SHOW_RECORD_STOP_DIALOG;
		uiHandler.sendMessage(msg);
	}
	
	private void showRecordStopDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.Text_Warning));
		builder.setMessage(getResources().getString(R.string.Text_Force_Stop));
		builder.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Do nothing
				
			}
		});
		builder.show();
	}
	
	private void showRecordingDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getText(R.string.Text_Warning));
		builder.setMessage(getResources().getText(R.string.Text_Recording));
		builder.setNegativeButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	/**
	 * The local appSetting is the Application cast to MyApp, shadowing the field. The registration
	 * id is fetched from GCMRegistrar if missing. IP camera, DVR and VSS bookmarks get the same
	 * request; other types send nothing.
	 */
	private void updateNotificationStat(BookmarkData data)
	{
		MyApp appSetting = (MyApp)getApplication();
		StringBuffer sRegBuffer;
		if(appSetting.isSupportGCM()){
			if(appSetting.getRegId() == null)
				appSetting.setRegId(GCMRegistrar.getRegistrationId(this));
			int deviceType = data.getDeviceType();
			if(deviceType == BookmarkData.DEVICE_TYPE_IPCAM){
				// The query becomes ON or OFF, then "&type=droidguard&IP=<address>&ID=<reg id>".
				// Any other notification value leaves that part empty.
				sRegBuffer = new StringBuffer("http://"+data.getAddress()+"/regPNS.set?");
				
				if(data.getNotification() == BookmarkData.NOTIFICATION_ON)
					sRegBuffer.append("ON");
				else if(data.getNotification() == BookmarkData.NOTIFICATION_OFF)
					sRegBuffer.append("OFF");
				
				//add static elements
				sRegBuffer.append("&type=droidguard&IP="+data.getAddress());
				//add dynamic reg_id
				sRegBuffer.append("&ID="+appSetting.getRegId());
				
				AsynHttpRequest request = new AsynHttpRequest(this);
				HttpHost host = new HttpHost(data.getAddress(), data.getPort());
				
				HttpGet regCmd = new HttpGet(sRegBuffer.toString());
				request.initWithArgs(host, null, regCmd, null);
				request.start();
				
				DebugMessage.getInstance().debug("Send cmd to server for register.", DebugMessage.DEBUG_NOTIFICATION);
				
			}else if(deviceType == BookmarkData.DEVICE_TYPE_DVR || deviceType == BookmarkData.DEVICE_TYPE_VSS)
			{
				sRegBuffer = new StringBuffer("http://"+data.getAddress()+"/regPNS.set?");
				
				if(data.getNotification() == BookmarkData.NOTIFICATION_ON)
					sRegBuffer.append("ON");
				else if(data.getNotification() == BookmarkData.NOTIFICATION_OFF)
					sRegBuffer.append("OFF");
				
				//add static elements
				sRegBuffer.append("&type=droidguard&IP="+data.getAddress());
				//add dynamic reg_id
				sRegBuffer.append("&ID="+appSetting.getRegId());
				
				AsynHttpRequest request = new AsynHttpRequest(this);
				HttpHost host = new HttpHost(data.getAddress(), data.getPort());
				
				HttpGet regCmd = new HttpGet(sRegBuffer.toString());
				request.initWithArgs(host, null, regCmd, null);
				request.start();
				DebugMessage.getInstance().debug("Send cmd to server for register.", DebugMessage.DEBUG_NOTIFICATION);
				
			}
		}
	}
	
	private void showFullConnectDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getText(R.string.Text_Warning));
		builder.setMessage(getResources().getText(R.string.Text_Full_Connect));
		builder.setNegativeButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	/**
	 * Home and Recents both stop recording and finish. Only Home clears the running flag. This
	 * happens on the main thread before onStop runs, so onStop then disconnects every window.
	 */
	private BroadcastReceiver homeAreaPressReceiver = new BroadcastReceiver() { 
		final String SYSTEM_DIALOG_REASON = "reason"; 
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey"; 
		final String SYSTEM_DIALOG_REASON_SWITCH_APPS_KEY = "recentapps"; 
		 
		@Override 
		public void onReceive(Context context, Intent intent) 
		{ 
		    String action = intent.getAction(); 
		     
		    if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){ 
			 	String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON); 
				 
				if (reason != null) 
				{ 
					if(reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY) || reason.equals(SYSTEM_DIALOG_REASON_SWITCH_APPS_KEY)) 
					{//do recovery stuff 
					
					if(selectedWindow != null){
						BasicPlayerController controller = selectedWindow.getController();
						if(controller!=null && controller.isRecord())
						{
							doInterruptRecord();
						}
					}
				
					 DebugMessage.getInstance().debug("User press home/app-switch, log out all connections and exit activity.", DebugMessage.DEBUG_NORMAL);
					 finish();
					} 
					if( reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY) )
					{ 
						appSetting.setActivityRunning(false);
					}	 
				}         
		    } 
		} 
	};
	
	/**
	 * Non-cancelable, so only OK clears bIsRecordClickTooQuick and re-enables the record button.
	 */
	private void showRecordTooShortDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getResources().getText(R.string.Text_Warning));
		builder.setMessage(getResources().getText(R.string.Text_Record_Time_Too_Short));
		builder.setNegativeButton(getResources().getText(R.string.Btn_OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bIsRecordClickTooQuick = false;
			}
		});
		builder.show();
	}
	
	/**
	 * Builds the path the recording is expected at, Pictures/DroidGuard-Record/<name>.avi, and
	 * asks the media scanner to index it so it shows up in media apps.
	 */
	private void updateRecordFolder()
	{
		String recordDir = "DroidGuard-Record";
		File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String path = sdCard + "/" + recordDir + "/" + recordFileName + ".avi";
		
		MediaScannerConnection.scanFile(this, new String[] { path }, null, new 
				MediaScannerConnection.OnScanCompletedListener() 
		{
			@Override
		    public void onScanCompleted(String path, Uri uri) 
			{
		        Log.d("record", String.format("Scanned path %s -> URI = %s",
		        		path, String.valueOf(uri)));
		    }
		});
	}
	
	/**
	 * Exposes the record button so other classes can show or update it.
	 */
	public ImageButton getRecordBtn()
	{
		return recordBtn;
	}
	
	/**
	 * Casts to DVRPlayerController, so it suits only DVR callers; both callers, onChangeToSingle
	 * and onReturnLive, are DVR state callbacks.
	 */
	private void showRecordBtn()
	{
		DVRPlayerController controller = (DVRPlayerController)selectedWindow.getController();
		controller.showRecordBtn();
	}
	
	
}
