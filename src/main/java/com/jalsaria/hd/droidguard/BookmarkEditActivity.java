/*
 * Screen for creating or editing one bookmark, prefilled from the launching intent: blank, a
 * QR-code address, a device-search result, or an existing row by _ID. Save turns the fields into a
 * BookmarkData and inserts or updates it through BookmarkHelper. On success it reports RESULT_ADD
 * or RESULT_UPDATE to the caller and finishes; then, when the app supports GCM, it sends the
 * device an HTTP registration request carrying the notification setting. A QR scan started here
 * fills in address, port and credentials when it returns. A screen-off broadcast, registered in
 * onCreate and unregistered in onDestroy, closes the screen without saving.
 */
package com.jalsaria.hd.droidguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsaria.constants.MyApp;
import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.hd.listener.ScreenSaveReceiver;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.google.android.gcm.GCMRegistrar;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

public class BookmarkEditActivity extends Activity implements ScreenSaveReceiver.IScreenSaveListener, IHttpRequestCallback{
	/**
	 * Result codes set after a successful save, so the caller can tell a new bookmark from an
	 * edited one.
	 */
	public static final int RESULT_ADD = 1;
	public static final int RESULT_UPDATE = 2;
	private static final int ADD_SITE_QRCODE = 0;
	private BookmarkHelper bh;
	private EditText editorName;
	private EditText editorAddress;
	private EditText editorPort;
	private EditText editorUsername;
	private EditText editorPassword;
	private CheckBox checkNotification;
	private CheckBox checkFirmware870i;
	private Button qrcodeBtn;
	/**
	 * Row id of the bookmark being edited; it stays 0 for a new bookmark and is passed into the
	 * BookmarkData built on save.
	 */
	private long rID;
	/**
	 * Non-null only in edit mode; onClickSave uses it to choose update over insert.
	 */
	private BookmarkData currentEditData;
	private ScreenSaveReceiver screenSaveReceiver = null;
	private Spinner deviceTypeChoosen;
	private TextView typeText;
	private MyApp appSetting = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appSetting = (MyApp)getApplication();
		setContentView(R.layout.bookmark_editor);
		if (bh == null)
			bh = ((AppSetting)getApplication()).getBookmarkHelp();
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF); 
		filter.addAction(Intent.ACTION_SCREEN_ON);
		screenSaveReceiver = new ScreenSaveReceiver();
		screenSaveReceiver.setListener(this);
		// Listens for screen on and off; onDestroy unregisters it, so the two calls must stay
		// paired.
		registerReceiver(screenSaveReceiver, filter);
		
		// Must run before initContent, which may call setSelection on this spinner with a saved
		// device type.
		initDeviceTypeChoosen();
		
		initContent();

		// Reads checkNotification and qrcodeBtn, so this step has to follow initContent.
		if (!appSetting.isSupportGCM()) {
			checkNotification.setVisibility(View.GONE);
		}
		if (!appSetting.isSupportQRcode()) {
			qrcodeBtn.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onStart()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onRestart()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onResume()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onStop()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenSaveReceiver);
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	private void initDeviceTypeChoosen() {
		typeText = (TextView) findViewById(R.id.text_device_type);
		deviceTypeChoosen = (Spinner) this.findViewById(R.id.device_type);
		ArrayAdapter<String> adapter;
		// OEM type 6 uses a different list of device type names; in both cases a spinner position
		// is used directly as the device type code.
		if (appSetting.getOEMType() == 6) {
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					BookmarkData.DeviceTypeNamesForVSS);
		} else {
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
					BookmarkData.DeviceTypeNames);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		deviceTypeChoosen.setAdapter(adapter);
		// When isOnlyIPCam is set, the IP camera type is preselected and the chooser is hidden, so
		// a saved bookmark gets that type.
		if (appSetting.isOnlyIPCam()) {
			deviceTypeChoosen.setSelection(BookmarkData.DEVICE_TYPE_IPCAM);
			typeText.setVisibility(View.GONE);
			deviceTypeChoosen.setVisibility(View.GONE);
		} else {
			deviceTypeChoosen.setSelection(0);
		}
		
		// For OEM type 4 the chooser is hidden and no listener is attached, so the notification
		// box is never greyed out.
		if (appSetting.getOEMType() == 4) {
			typeText.setVisibility(View.GONE);
			deviceTypeChoosen.setVisibility(View.GONE);
		} else {
			deviceTypeChoosen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// An IP camera forces notification off and locks the box; other types unlock
					// it but keep its current state. The listener reads checkNotification, which
					// initContent assigns, so that must happen before any selection arrives.
					if (deviceTypeChoosen.getSelectedItemPosition() == BookmarkData.DEVICE_TYPE_IPCAM) { //it is one IPcam
						if (checkNotification.isChecked())
							checkNotification.setChecked(false);
						checkNotification.setClickable(false);
						checkNotification.setTextColor(Color.GRAY);
					} else {
						checkNotification.setClickable(true);
						checkNotification.setTextColor(Color.BLACK);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});
		}
	}
	
	private void initContent() {
		editorName = (EditText)this.findViewById(R.id.bookmark_name);
		editorAddress = (EditText)this.findViewById(R.id.bookmark_address);
		editorPort = (EditText)this.findViewById(R.id.bookmark_port);
		editorUsername = (EditText)this.findViewById(R.id.bookmark_user);
		editorPassword = (EditText)this.findViewById(R.id.bookmark_pwd);
		checkNotification = (CheckBox) this.findViewById(R.id.bookmark_notification);
		qrcodeBtn = (Button)this.findViewById(R.id.bm_editor_qrcode);
		checkFirmware870i = (CheckBox) this.findViewById(R.id.bookmark_fw_lower_870i);
		// The firmware box is shown only for OEM type 3; otherwise its visibility comes from the
		// layout.
		if(appSetting.getOEMType() == 3)
			checkFirmware870i.setVisibility(View.VISIBLE);
		Intent i = this.getIntent();
        Bundle b = i.getExtras();
		// Branches are tried in order: no extras means a new bookmark, a QRcode key fills only the
		// address, an ip key means a search result, and anything else is loaded as an existing row
		// by _ID. Only that last branch sets currentEditData, so only it leads to an update.
		if (b == null) {
			// there is no data in bundle, and it is meaning user wants to add new server
			this.setTitle(this.getResources().getText(R.string.Text_New));
		} else if (b.containsKey("QRcode")) {
			// get QRcode address and automatically set the value
			editorAddress.setText(b.getString("QRcode"));
		} else if (b.getString("ip") != null) { // from search
			this.setTitle(this.getResources().getText(R.string.Text_New));
			initContentFromDeviceSearch(b);
		} else {
			// getLong returns 0 when the _ID key is absent.
			rID = b.getLong("_ID");
	        currentEditData = bh.getBookmark(rID);
	        // set default value
	        editorName.setText(currentEditData.getName());
	        editorAddress.setText(currentEditData.getAddress());
	        editorPort.setText(String.valueOf(currentEditData.getPort()));
	        editorUsername.setText(currentEditData.getUsername());
	        editorPassword.setText(currentEditData.getPassword());
	        // Relies on stored device type codes matching spinner positions.
	        deviceTypeChoosen.setSelection(currentEditData.getDeviceType());
	        this.setTitle(this.getResources().getText(R.string.Text_Edit));
	        Log.d("notification", "currentEditData.getNotification() = "+currentEditData.getNotification());
	        if(currentEditData.getNotification() == BookmarkData.NOTIFICATION_ON)
	        	checkNotification.setChecked(true);
	        else
	        	checkNotification.setChecked(false);
	        checkFirmware870i.setChecked(currentEditData.isFW_Lower_870i());
		}
	}
	
	private void initContentFromDeviceSearch(Bundle b) {
		editorName.setText(b.getString("name"));
    	editorAddress.setText(b.getString("ip"));
    	editorPort.setText(b.getString("port"));
    	// Address and port come from the found device and are locked, so the saved entry points at
    	// that device.
    	editorAddress.setEnabled(false);
    	editorPort.setEnabled(false);
	}
	
	public void onClickBack(View view) {
        this.finish();
	}

	public void onClickSave(View view) {
		// Null means a field was empty and an alert was already shown, so nothing is saved.
		BookmarkData newData = coverFieldToBookmarkData();
		if (newData != null) {
			if (currentEditData != null) {//update
				updateExistedData(newData);
				// Runs after dealWithSaveResult, whether or not the save succeeded and even if
				// finish has already been called.
				updateNotificationStat(newData);
	        } else {
	        	// true selects the create-failed message and RESULT_ADD.
	        	insertNewData(newData, true);
				updateNotificationStat(newData);
	        }
		}
	}
	
	public void onClickQRcode(View view) {
		Intent i = new Intent(this, QRcodeScanActivity.class);
        startActivityForResult(i, ADD_SITE_QRCODE);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful scan is applied; a cancelled scan leaves the fields unchanged.
		if (requestCode == ADD_SITE_QRCODE && resultCode == RESULT_OK) {
			String qrAddress = data.getStringExtra("qrAddress");
			String qrPort = data.getStringExtra("qrPort");
			String qrUsername = data.getStringExtra("qrUsername");
			String qrPassword = data.getStringExtra("qrPassword");
			startEditFromQRcode(qrAddress, qrPort, qrUsername, qrPassword);
		}
	}
	private void startEditFromQRcode (String qrAddress, String qrPort, String username, String password) {
		editorAddress.setText(qrAddress);
        editorPort.setText(qrPort);
        editorUsername.setText(username);
        editorPassword.setText(password);
	}
	
	private void insertNewData(BookmarkData newData, boolean isNew) {
		int ret = bh.insert(newData);
		dealWithSaveResult(ret, isNew);
	}
	
	private void updateExistedData(BookmarkData updateData) {
		int ret = bh.update(rID, updateData);
		dealWithSaveResult(ret, false);
	}
	
	private void updateNotificationStat(BookmarkData data){
    	MyApp appSetting = (MyApp)this.getApplication();
    	// Nothing is sent when GCM is unsupported; the registration id is fetched from
    	// GCMRegistrar only while none is cached in the app object.
    	if(appSetting.isSupportGCM()){
    		//set regId
			if(appSetting.getRegId() == null)
				appSetting.setRegId(GCMRegistrar.getRegistrationId(this));
    		int deviceType = data.getDeviceType();
    		if (deviceType == BookmarkData.DEVICE_TYPE_DVR || deviceType == BookmarkData.DEVICE_TYPE_VSS) {
				StringBuffer sRegBuffer = new StringBuffer("http://" + data.getAddress() + "/regPNS.set?");
						if(data.getNotification() == BookmarkData.NOTIFICATION_ON)
				        	sRegBuffer.append("ON");
				        else if (data.getNotification() == BookmarkData.NOTIFICATION_OFF)
				        	sRegBuffer.append("OFF");
						sRegBuffer.append("&type=droidguard&IP=" + data.getAddress());
				        sRegBuffer.append("&ID=" + appSetting.getRegId());
				// The request goes to the bookmark's address and port; the callbacks this activity
				// implements are empty, so the reply is not acted on.
				AsynHttpRequest request = new AsynHttpRequest(this);
		        HttpHost host = new HttpHost(data.getAddress(), data.getPort());
		        HttpGet regCmd = new HttpGet(sRegBuffer.toString());
		        request.initWithArgs(host, null, regCmd, null);
				request.start();
				DebugMessage.getInstance().debug("Send cmd to server for register.", DebugMessage.DEBUG_NOTIFICATION);	
    		}else if(deviceType == BookmarkData.DEVICE_TYPE_IPCAM){
    			StringBuffer sRegBuffer = new StringBuffer("http://" + data.getAddress() + "/regPNS.set?");
    					if(data.getNotification() == BookmarkData.NOTIFICATION_ON)
							sRegBuffer.append("ON");
						else if (data.getNotification() == BookmarkData.NOTIFICATION_OFF)
							sRegBuffer.append("OFF");
						sRegBuffer.append("&type=droidguard&IP=" + data.getAddress());
						sRegBuffer.append("&ID=" + appSetting.getRegId());
				AsynHttpRequest request = new AsynHttpRequest(this);
				HttpHost host = new HttpHost(data.getAddress(), data.getPort());
				HttpGet regCmd = new HttpGet(sRegBuffer.toString());
				request.initWithArgs(host, null, regCmd, null);
				request.start();
				DebugMessage.getInstance().debug("Send cmd to server for register.", DebugMessage.DEBUG_NOTIFICATION);
    		}
    	}
    }
	
	private BookmarkData coverFieldToBookmarkData() {
		BookmarkData newData = null;
		// All five text fields must be non-empty, and whitespace counts as content here; every
		// field except the name is trimmed before it is stored.
		if(editorName.getText().toString().length() != 0 &&
	       editorAddress.getText().toString().length() != 0 && 
	       editorPort.getText().toString().length() != 0 && 
	       editorUsername.getText().toString().length() != 0 &&
	       editorPassword.getText().toString().length() != 0){
			String name = editorName.getText().toString();
			newData = new BookmarkData(rID);
			newData.setDeviceType(deviceTypeChoosen.getSelectedItemPosition());
			newData.setAddress(editorAddress.getText().toString().trim());
			// Falls back to 80 when the port text is not an integer, e.g. '8o' saves port 80 while
			// ' 8080 ' saves 8080.
			Integer port = 80;
			try {
				port = Integer.valueOf(editorPort.getText().toString().trim());
			}  catch(Exception e) { }
			newData.setPort(port);
			newData.setName(name);
			newData.setUsername(editorUsername.getText().toString().trim());
			newData.setPassword(editorPassword.getText().toString().trim());
			
			if(checkNotification.isChecked())
				newData.setNotification(BookmarkData.NOTIFICATION_ON);
			else
				newData.setNotification(BookmarkData.NOTIFICATION_OFF);
			// Stored as 1 when the firmware box is checked and 0 otherwise.
			newData.setFW_Lower_870i(checkFirmware870i.isChecked() ? 1 : 0);
		} else
			alertDialog(getResources().getString(R.string.Text_Empty_Field));
		
		return newData;
	}
	
	private void alertDialog(String message) {
		AlertDialog.Builder alertDia = new AlertDialog.Builder(BookmarkEditActivity.this);
		alertDia.setTitle(R.string.app_name);
		alertDia.setMessage(message);
		alertDia.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDia.show();
	}
	
	private void dealWithSaveResult(int ret, boolean isNew) {
		// Only SAVE_FAILED and SAVE_SUCCESS are handled; any other code neither alerts nor
		// finishes, so the editor stays open.
		switch (ret) {
		case BookmarkHelper.SAVE_FAILED:
			if (isNew)
				alertDialog(getResources().getString(R.string.Text_Create_Bookmark_Failed));
			else
				alertDialog(getResources().getString(R.string.Text_Update_Bookmark_Failed));
			
			break;
		case BookmarkHelper.SAVE_SUCCESS:
			if (isNew) {
				setResult(RESULT_ADD);
			} else {
				setResult(RESULT_UPDATE);
			}
			finish();
			break;
		}
	}
	
	@Override
	public void onScreenOff() {
		// Turning the screen off closes the editor and drops any unsaved input.
		this.finish();
	}

	@Override
	public void onSuccess(int type, String response) { }

	@Override
	public void onFailed(int type, int errorcode) { }

	@Override
	public void onGetCookieStore(CookieStore cookiestore) { }

	@Override
	public void needToGetCompany() { }
}
