/*
 * Lists the cloud devices or companies for one bookmarked cloud site and turns a tap into a
 * connection. onCreate asks CloudConnector for the list, and its callbacks only store data and
 * post message codes. DeviceListUIHandler then does the UI work: it refreshes the adapter, shows
 * alerts, or hands siteToConnect to the DVRPlayerController of the connecting window, and it
 * closes the loading dialog after every message. Tapping a company opens a new instance of this
 * activity with a company-scoped username, and that child's RESULT_OK finishes this list too.
 */
package com.garvanex.nat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.contollers.DVRPlayerController;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CloudDeviceList extends Activity implements CloudConnector.ICloudConnectCallback {
	
	// Status
	private static final int MSG_GET_DEVICE_SUCCESS = 0;

	/**
	 * Non-negative codes are progress steps and negative codes are failures shown as alerts.
	 * MSG_DIRECTLY_CONNECT is also the request code used with startActivityForResult and checked
	 * in onActivityResult.
	 */
	private static final int MSG_NAT_READY_TODO_NAT = 1;
	private static final int MSG_DIRECTLY_CONNECT = 2;
	
	private static final int MSG_GET_DEVICE_FAILED = -1;
	private static final int MSG_NAT_FAILED = -2;

	private static final int MSG_CONNECTION_FULL = -3;
	private static final int MSG_CONNECTION_ANOTHER_ADMIN = -4;
	private static final int MSG_NO_DEVICE_IN_COMPANY = -5;
	
	// Data
	private BookmarkData site = null;
	private CloudConnector connector = null;
	
	// View
    private LayoutInflater inflater = null;
    private ListView dvListView = null;
	private DeviceAdapter adapter = null;
	private Handler uiHandler = null;
	private ProgressDialog loadingDialog = null;
	
    /**
     * The adapter and the click listener test cloudDevices before cloudCompanies, so once devices
     * are set, the company list is neither shown nor clickable.
     */
    private ArrayList<CloudDevice> cloudDevices = null;
    private ArrayList<CloudCompany> cloudCompanies = null;
	
	// Setting 
	private int siteIdx = 0;
	/**
	 * Application object that holds the connecting window and the OEM type used to pick the NAT
	 * failure text.
	 */
	private AppSetting appSetting = null;
	
	// for NAT connect
	String loginInfoForCloudDevice = null;
	/**
	 * Holds "relaySession;relayOrigin" for the NAT path and is passed to
	 * startConnectByCloudLoginInfo together with loginInfoForCloudDevice.
	 */
	String strSesion = null;
	/**
	 * Built from site by one of three paths: a tapped device's host and port (NAT), a tapped
	 * device's host, port and credentials (direct), or a company-suffixed username when opening a
	 * child list.
	 */
	private BookmarkData siteToConnect = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appSetting = (AppSetting) getApplication();
		
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.avx_cloud_devicelist);
		
		// View
		uiHandler = new DeviceListUIHandler(this);
		dvListView = (ListView) this.findViewById(R.id.dvlist_view);
		dvListView.setOnItemClickListener(itemClickListener);
		inflater = LayoutInflater.from(this);
		adapter = new DeviceAdapter(this ,R.layout.avx_devicelist_item);
		dvListView.setAdapter(adapter);
		// The dialog can be cancelled by the user; otherwise it stays until the handler processes
		// any message.
		loadingDialog = ProgressDialog.show(CloudDeviceList.this, "", getResources().getText(R.string.Text_Waiting), true, true);
		
		// Data
		Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // getExtras() must be non-null here. A child list started for a company only puts
        // "serializeBookmark", so its siteIdx reads as the default 0.
        siteIdx = bundle.getInt("siteIdx");
        site = (BookmarkData) bundle.getSerializable("serializeBookmark");
        
		connector = new CloudConnector();
		connector.setSite(siteIdx, site);
		// Results come back through the ICloudConnectCallback methods below: onGetDevice or
		// onGetCompany on success, and the failure callbacks otherwise.
		connector.getDevicesFromCloud(this, true);
	}
	
	protected void onStart() {
	    super.onStart();
	    DebugMessage.getInstance().debug(getClass().getName() + " : onStart()" , DebugMessage.DEBUG_ACTIVITY);
	}

	protected void onRestart() {
		super.onRestart();
		DebugMessage.getInstance().debug(getClass().getName() + " : onRestart()" , DebugMessage.DEBUG_ACTIVITY);
	}
	
	protected void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(getClass().getName() + " : onResume()" , DebugMessage.DEBUG_ACTIVITY);
	}
	
	protected void onPause() {
		super.onPause();
		DebugMessage.getInstance().debug(getClass().getName() + " : onPause()" , DebugMessage.DEBUG_ACTIVITY);
	}
	
	protected void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug(getClass().getName() + " : onStop()" , DebugMessage.DEBUG_ACTIVITY);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()" , DebugMessage.DEBUG_ACTIVITY);
	}
	
	public void onClickBack(View view) {
    	setResult(RESULT_CANCELED);
        finish();
	}

	/**
	 * An empty list leaves cloudDevices untouched and sends MSG_NO_DEVICE_IN_COMPANY, whose alert
	 * closes this screen when OK is pressed.
	 */
	public void onGetDevice(ArrayList<CloudDevice> fetchDevices) {
		if(fetchDevices.size() == 0)
		{
			uiHandler.sendEmptyMessage(MSG_NO_DEVICE_IN_COMPANY);
			return ;
		}
		
		this.cloudDevices = fetchDevices;
		uiHandler.sendEmptyMessage(MSG_GET_DEVICE_SUCCESS);
	}
	
	/**
	 * Shares the success code with onGetDevice; the companies only appear while cloudDevices is
	 * still null.
	 */
	public void onGetCompany(ArrayList<CloudCompany> fetchCompanies){
		this.cloudCompanies = fetchCompanies;
		uiHandler.sendEmptyMessage(MSG_GET_DEVICE_SUCCESS);
	}

	public void onGetDeviceFailed() {
		uiHandler.sendEmptyMessage(MSG_GET_DEVICE_FAILED);
	}
	

	public void onGetDetailFailed() {
		uiHandler.sendEmptyMessage(MSG_NAT_FAILED);
	}
	
	public void onGetConnectionFullMsg(){
		uiHandler.sendEmptyMessage(MSG_CONNECTION_FULL);
	}
	
    public void onGetAnotherAdmin(){
    	uiHandler.sendEmptyMessage(MSG_CONNECTION_ANOTHER_ADMIN);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a child list started from getDeviceListViaCompanyID arrives here. Its RESULT_OK
		// means it has already handed off a connection, so this list also returns RESULT_OK and
		// closes, unwinding the chain. Any other result leaves the list open.
		if (requestCode == MSG_DIRECTLY_CONNECT) {
			switch (resultCode) {
			case RESULT_OK:
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	}
	
	
	// init nat connection
	public void onGetLoginInfo(CloudDeviceInfo aDeviceInfo, String loginInfo) {
		loginInfoForCloudDevice = loginInfo;
		// For example, session "s1" and origin "o1" give "s1;o1".
		StringBuffer buffer = new StringBuffer();
		buffer.append(aDeviceInfo.getRelaySession());
		buffer.append(";");
		buffer.append(aDeviceInfo.getRelayOrigin());
		strSesion = buffer.toString();
				
		siteToConnect = new BookmarkData(site);
		siteToConnect.setAddress(aDeviceInfo.getHost());
		// Integer.parseInt throws NumberFormatException if the port text is not numeric, and
		// nothing here catches it.
		siteToConnect.setPort(Integer.parseInt(aDeviceInfo.getPort()));
		uiHandler.sendEmptyMessage(MSG_NAT_READY_TODO_NAT);
	}

	// init directly connection
	public void onGetDirectlyAccount(CloudDeviceInfo info, String username,
			String password) {
		// The direct path carries the credentials on the bookmark, while the NAT path passes them
		// as loginInfo and session to the controller.
		siteToConnect = new BookmarkData(site);
		siteToConnect.setAddress(info.getHost());
		siteToConnect.setPort(Integer.parseInt(info.getPort()));
		siteToConnect.setUsername(username);
		siteToConnect.setPassword(password);
		uiHandler.sendEmptyMessage(MSG_DIRECTLY_CONNECT);
	}
	
	public void onGetNATFailed(){
		String msg = "";
		
		// Only OEM types 4 and 3 have a message; any other type shows the alert with empty text.
		// The Spanned overload is used so links in the HTML text can be tapped.
		if (appSetting.getOEMType() == 4){
			msg = getResources().getString(R.string.Text_Failed_Establish_Video_AVERTX);
		}
		else if (appSetting.getOEMType() == 3){
			msg = getResources().getString(R.string.Text_Failed_Establish_Video_PCO);
		}

		ShowAlertDialog(Html.fromHtml(msg), getResources().getString(R.string.Text_RESULT));
	}
	
	/**
	 * Requires appSetting to hold a connecting window whose controller is a DVRPlayerController.
	 * The window is cleared after the hand-off, and RESULT_OK lets any parent list close as well.
	 */
	private void doNATConnect() {
		DVRPlayerController ctrl = (DVRPlayerController) appSetting
				.getOnConnectingWindow().getController();

		ctrl.setSite(siteToConnect);
		ctrl.startConnectByCloudLoginInfo(loginInfoForCloudDevice, strSesion);
		appSetting.setOnConnectingWindow(null);
		setResult(RESULT_OK);
        finish();
	}
	
	private void doDirectlyConnect() {
		DVRPlayerController ctrl = (DVRPlayerController) appSetting
				.getOnConnectingWindow().getController();

		ctrl.setSite(siteToConnect);
		ctrl.loginBySite();
		appSetting.setOnConnectingWindow(null);
		setResult(RESULT_OK);
        finish();
	}
	
	/**
	 * Holds no items of its own: getCount and getView read the outer lists directly, so the
	 * handler's notifyDataSetChanged is enough after a list is assigned.
	 */
	private class DeviceAdapter extends ArrayAdapter<Object> {
		public DeviceAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		public int getCount() {
			if(cloudDevices != null)
				return cloudDevices.size();
			if(cloudCompanies != null)
				return cloudCompanies.size();
			return 0;
		}

		private void setTableViewCell(CloudDevice aDevice, TextView nameText,TextView idText)
		{
			nameText.setText(aDevice.getName());
			idText.setText(aDevice.getID());			
		}
		
		private void setTableViewCell(CloudCompany aCompany, TextView nameText,TextView idText)
		{
			nameText.setText(aCompany.getName());
			idText.setText(aCompany.getID());
		}
		
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses the recycled row when the ListView offers one and inflates a new row only
			// otherwise.
			if (v == null) {
				v = inflater.inflate(R.layout.avx_devicelist_item, parent, false);
			}
			
			TextView deviceName = (TextView) v.findViewById(R.id.device_name);
			TextView deviceID = (TextView) v.findViewById(R.id.device_id);
			
			if(cloudDevices != null)
			{
				CloudDevice aDevice = cloudDevices.get(position);
				if (aDevice == null) {
					v = null;
				}
				else{
					setTableViewCell(aDevice, deviceName, deviceID);
				}
				
			}
			else if(cloudCompanies != null)
			{
				CloudCompany aCompany = cloudCompanies.get(position);
				if(aCompany == null)
				{
					v = null;
				}
				else{
					setTableViewCell(aCompany, deviceName, deviceID); 
				}
			}
			else{
				v = null;
			}
			
			return v;
		}
	}
	
	/**
	 * Static, and holding the activity through a WeakReference, so queued messages do not keep a
	 * destroyed activity alive; messages that arrive after it is collected are dropped.
	 */
	static class DeviceListUIHandler extends Handler {
		WeakReference<CloudDeviceList> mTarget;

		public DeviceListUIHandler(CloudDeviceList target) {
			mTarget = new WeakReference<CloudDeviceList>(target);
		}

		public void handleMessage(Message message) {
			final CloudDeviceList target = mTarget.get();
			if (target == null)
				return;
			
			switch (message.what) {
			case MSG_GET_DEVICE_SUCCESS:
				target.adapter.notifyDataSetChanged();
				break;
			case MSG_NAT_READY_TODO_NAT:
				target.doNATConnect();				
				break;
			case MSG_DIRECTLY_CONNECT:
				target.doDirectlyConnect();
				break;				
			case MSG_GET_DEVICE_FAILED:
				// false keeps the screen open after OK, unlike MSG_NO_DEVICE_IN_COMPANY below,
				// which passes true and leaves.
				target.ShowAlertDialog(target.getResources().getString(R.string.Text_Failed_DeviceList), target.getResources().getString(R.string.Text_RESULT),false);
				break;
			case MSG_CONNECTION_FULL:	
				target.ShowAlertDialog(target.getResources().getString(R.string.Text_err_msg_5), target.getResources().getString(R.string.Text_RESULT),false);
				break;
			case MSG_CONNECTION_ANOTHER_ADMIN:
				target.ShowAlertDialog(target.getResources().getString(R.string.Text_err_msg_6), target.getResources().getString(R.string.Text_RESULT),false);
				break;
			case MSG_NAT_FAILED:
				target.onGetNATFailed();
				break;
				
			case MSG_NO_DEVICE_IN_COMPANY:
				target.ShowAlertDialog(target.getResources().getString(R.string.Text_No_Device_In_Company), target.getResources().getString(R.string.Text_RESULT),true);
				break;
			}
			// Runs for every message code, including ones the switch does not match, so each
			// connector result ends the current wait.
			target.closeLoading();
		}
	}

	/**
	 * Any exception from isShowing or dismiss is logged and swallowed, so closing the dialog can
	 * never abort handleMessage.
	 */
	private void closeLoading(){
		if(loadingDialog != null){
			try {
				if(loadingDialog.isShowing())
					loadingDialog.dismiss();
			} catch (Exception e) {
				DebugMessage.getInstance().debug(e.toString(), DebugMessage.DEBUG_EXCEPTION);
			}
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		private void loginDevice(int dvIdx){
			CloudDevice selected = CloudDeviceList.this.cloudDevices .get(dvIdx);
			
			// Replaces the field with a new waiting dialog; the next connector callback's message
			// closes it through closeLoading.
			loadingDialog = ProgressDialog.show(CloudDeviceList.this, "", getResources().getText(R.string.Text_Waiting), true, true);
			
			// Success arrives as onGetLoginInfo (NAT) or onGetDirectlyAccount (direct), and
			// failure as onGetDetailFailed, onGetConnectionFullMsg or onGetAnotherAdmin.
			connector.loginCloudServerViaDeviceID(selected,
					CloudDeviceList.this);

		}
		
		private void getDeviceListViaCompanyID(int idx){
			CloudCompany select = CloudDeviceList.this.cloudCompanies.get(idx);
			
			siteToConnect = new BookmarkData(site);
			// Scopes the login to the company. For example, username "ops" and company ID "17"
			// give "ops..17".
			siteToConnect.setUsername(site.getUsername() + ".." + select.getID());
			
			Intent i = new Intent();
			Bundle b = new Bundle();
	        i.setClass(CloudDeviceList.this, CloudDeviceList.class);
	        b.putSerializable("serializeBookmark", siteToConnect);
	        
	        i.putExtras(b);	    
	        // The child fetches that company's devices. Its result returns to onActivityResult
	        // under request code MSG_DIRECTLY_CONNECT.
	        startActivityForResult(i, MSG_DIRECTLY_CONNECT);
		}
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View itemView, int idx, long viewID) {
			if(CloudDeviceList.this.cloudDevices != null){
				loginDevice(idx);
			}
			else if(CloudDeviceList.this.cloudCompanies !=null){
				getDeviceListViaCompanyID(idx);
			}
		}
	};
    
	/**
	 * With bAutoLeave true, OK calls onClickBack and finishes with RESULT_CANCELED. A failure to
	 * show the dialog is only logged.
	 */
	private void ShowAlertDialog(String msg, String title, final boolean bAutoLeave){
        AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(this);
        aDialogBuilder.setTitle(title);
        aDialogBuilder.setMessage(msg);
        aDialogBuilder.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
        	@Override
			public void onClick(DialogInterface dialog, int which) {
        		if (bAutoLeave)
        			onClickBack(null);
			}
		});
        try {
            aDialogBuilder.show();
		} catch (Exception e) {
			DebugMessage.getInstance().debug(e.toString(), DebugMessage.DEBUG_EXCEPTION);
		}
    }
	
	/**
	 * Shows HTML text and makes its links clickable by setting LinkMovementMethod on the dialog's
	 * message view, which exists only after show(). OK just closes the dialog.
	 */
	private void ShowAlertDialog(Spanned msg, String title){
        AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(this);
        aDialogBuilder.setTitle(title);
        aDialogBuilder.setMessage(msg);
        aDialogBuilder.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
        	@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        try {
            AlertDialog dg = aDialogBuilder.show();
            TextView textView = (TextView) dg.findViewById(android.R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
			DebugMessage.getInstance().debug(e.toString(), DebugMessage.DEBUG_EXCEPTION);
		}
    }
}
