/*
 * Shows the devices found by a network search in a list and lets the user act on one of them.
 * onResume starts the first search once; onClickRefresh holds a Wi-Fi multicast lock and starts a
 * DeviceSearchThread, whose onGetResult callback stores the results, reloads bookmarked addresses
 * and posts MSG_GET_DEVICES so the list is rebuilt on the main thread. Tapping a row stores the
 * device in chooseDevice and offers three choices: edit a quick connection, add a bookmark, or
 * authenticate over HTTP and then open network setup. The authentication reply arrives through
 * onSuccess or onFailed and is also routed through the handler, and the launched screens report
 * back in onActivityResult.
 */
package com.jalsaria.hd.droidguard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.BookmarkHelper;
import com.jalsaria.utils.DeviceSearchThread;
import com.jalsaria.utils.DeviceSearchThread.IDeviceSearchListener;
import com.jalsaria.utils.DeviceSearchThread.OneDevice;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.view.TransparentLoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

@SuppressLint("InflateParams")
public class DeviceSearchListActivity extends Activity implements IDeviceSearchListener, IHttpRequestCallback {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int RQC_QUICK_CONNECT = 0;
	private static final int RQC_EDIT = 1;
	private static final int RQC_SET_IP = 2;

	public static final boolean isSupportEditQuickConnect = true;

	protected DeviceSearchThread dsThread = null;
	private Handler handler = null;
	private ListView listView = null;
	private DeviceAdapter adapter = null;

	private BookmarkHelper bh = null;

	/**
	 * Message codes posted to handler and dispatched by DeviceSearchListHandler.
	 */
	private static final int MSG_GET_DEVICES = 0;
	private static final int MSG_AUTH_SUCCESS = 1;
	private static final int MSG_AUTH_FAILED = 2;

	/**
	 * Results of the latest search; rows are looked up by list position, so this must stay the
	 * same list the adapter was built from.
	 */
	private ArrayList<OneDevice> searchedDevices;
	private LayoutInflater inflater;
	/**
	 * Makes the automatic search run only on the first onResume, not every time the user returns
	 * from another screen.
	 */
	private boolean bFirstTimeSearched = false;
	WifiManager.MulticastLock multicastlock = null;
	/**
	 * Addresses of all bookmarks, reloaded with each search result and used to mark rows that are
	 * already bookmarked.
	 */
	private ArrayList<String> storedIPs = null;

	/**
	 * Device of the last tapped row; the option handler, the authentication request and the
	 * network setup screen all read it.
	 */
	private OneDevice chooseDevice;

	protected ImageButton refreshBtn;

	/**
	 * The order must match the which index handled in optClick: 0, 1, 2.
	 */
	private String[] options = new String[] {
			/* Options offered for a searched device */
			"Quick Connect", "Add to Bookmark", "Network Setup" };

	// option dialog handler
	private OnClickListener optClick = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			BookmarkData bmData;
			Bundle b;
			Intent data;

			switch (which) {
			// Builds a quick-connect bookmark from the chosen device with fixed default
			// credentials; Integer.parseInt throws NumberFormatException if the port string is not
			// a number.
			case 0:
				/* Quick Connect */
				data = new Intent();
				// create object and init with parameters
				bmData = new BookmarkData(BookmarkData.QUICK_CONNECT, chooseDevice.name, BookmarkData.DEVICE_TYPE_IPCAM, chooseDevice.ip, Integer.parseInt(chooseDevice.port), "Admin", "1234", BookmarkData.QUICK_CONNECT, BookmarkData.NOTIFICATION_OFF, "", 0);
				// pass the bookmark to the edit activity
				b = new Bundle();
				b.putSerializable("serializeBookmark", bmData);
				data.setClass(DeviceSearchListActivity.this, QuickConnectEditActivity.class);
				data.putExtras(b);

				// If the edit screen returns RESULT_CONNECT, onActivityResult hands its data on to
				// this screen's caller and finishes.
				startActivityForResult(data, RQC_QUICK_CONNECT);
				break;

			// Bookmark editing receives the raw ip, port and name strings rather than a
			// BookmarkData.
			case 1:
				Intent i = new Intent(DeviceSearchListActivity.this, BookmarkEditActivity.class);
				b = new Bundle();
				b.putString("ip", chooseDevice.ip);
				b.putString("port", chooseDevice.port);
				b.putString("name", chooseDevice.name);
				i.putExtras(b);
				startActivityForResult(i, RQC_EDIT);
				break;
			// Network setup needs credentials first, so only the authentication dialog opens here.
			case 2:
				createAuthdialog();
			}
		}
	};

	// result codes
	public static final int RESULT_NOTHING = 0;
	/**
	 * Also the result code this screen expects from each screen it launches.
	 */
	public static final int RESULT_CONNECT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on while this activity is shown, so a running search is not interrupted
		// by the display sleeping.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.device_search_list);

		/* Make a activity title */
		this.setTitle(this.getResources().getString(R.string.Text_Find_Devices));

		inflater = LayoutInflater.from(this);
		listView = (ListView) findViewById(R.id.ds_listview);
		listView.setOnItemClickListener(new ClickDSItemListener());

		if (bh == null) {
			bh = ((AppSetting) (getApplication())).getBookmarkHelp();
		}

		// The handler holds only a weak reference to this activity.
		handler = new DeviceSearchListHandler(this);

		// Must be found before onResume, because onClickRefresh disables it at once.
		refreshBtn = (ImageButton) findViewById(R.id.ds_list_refresh);
	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugMessage.getInstance().debug(getClass().getName() + " : onStart()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugMessage.getInstance().debug(getClass().getName() + " : onRestart()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(getClass().getName() + " : onResume()", DebugMessage.DEBUG_ACTIVITY);
		// The first search starts here, after onCreate has set up the list and the refresh button.
		if (!bFirstTimeSearched) {
			onClickRefresh(null);
			bFirstTimeSearched = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugMessage.getInstance().debug(getClass().getName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug(getClass().getName() + " : onStop()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
		// Leaving by any way but the Back button (system back, a notification) ends the search too.
		endSearch();
	}

	/**
	 * Returns RESULT_NOTHING so the caller does not connect to anything.
	 */
	public void onClickBack(View view) {
		setResult(RESULT_NOTHING);

		endSearch();

		finish();
	}

	/**
	 * Can run more than once: the lock field is set to null after release, so a later call does
	 * not release it again.
	 */
	private void endSearch() {
		if (dsThread != null) {
			dsThread.cancelSearch();
		}

		if (multicastlock != null) {
			multicastlock.release();
			multicastlock = null;
		}
	}

	/**
	 * Disables refresh so no second search starts while this one runs; onGetDevices enables it
	 * again. Each call replaces dsThread and multicastlock.
	 */
	public void onClickRefresh(View view) {
		refreshBtn.setEnabled(false);
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// Wi-Fi can drop multicast packets unless this lock is held. It is released when results
		// arrive or when the screen is left.
		multicastlock = wifi.createMulticastLock("pco.mobile.pingpong");
		multicastlock.acquire();

		dsThread = new DeviceSearchThread();
		dsThread.setDeviceSearchListener(this);
		dsThread.start();
	}

	/**
	 * Reuses the storedIPs list, filling it from the address column of every bookmark row; an
	 * empty table leaves it empty. The cursor is closed after reading.
	 */
	public void getAllIPsFromBH() {
		String sIP;
		Cursor cursor = bh.getAll();

		if (storedIPs == null) {
			storedIPs = new ArrayList<String>();
		} else {
			storedIPs.clear();
		}

		if (cursor.moveToFirst()) {
			do {
				sIP = cursor.getString(BookmarkHelper.SQL_INDEX_ADDRESS);
				DebugMessage.getInstance().debug("get bookmark ip : " + sIP, DebugMessage.DEBUG_NORMAL);
				storedIPs.add(sIP);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Bookmarked addresses are loaded before the message is posted, so the adapter built in
	 * onGetDevices sees them. onActivityResult also calls this after a bookmark is created, to
	 * mark rows again.
	 */
	@Override
	public void onGetResult(ArrayList<OneDevice> devices) {
		searchedDevices = devices;
		getAllIPsFromBH();
		handler.sendEmptyMessage(MSG_GET_DEVICES);
	}

	/**
	 * Runs on the handler. Even with no devices it still sets an adapter over the empty list,
	 * which clears the rows of the previous search.
	 */
	public void onGetDevices() {

		dsThread = null;
		refreshBtn.setEnabled(true);

		if (searchedDevices.size() == 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.Text_RESULT));
			builder.setMessage(getResources().getString(R.string.Text_No_Device));
			builder.setNegativeButton(getResources().getString(R.string.Btn_Close), new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}

			});
			builder.show();
		}
		adapter = new DeviceAdapter(DeviceSearchListActivity.this, R.layout.device_search_item, searchedDevices);
		listView.setAdapter(adapter);

		// Releases the lock here as well, since the search has ended; endSearch skips it once the
		// field is null.
		if (multicastlock != null) {
			multicastlock.release();
			multicastlock = null;
		}
	}

	private boolean checkIfStoredIP(String sIP) {
		int i = 0;
		int size = storedIPs.size();
		for (i = 0; i < size; i++) {
			if (storedIPs.get(i).compareTo(sIP) == 0) {
				return true;
			}
		}

		return false;
	}

	private class ClickDSItemListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(DeviceSearchListActivity.this);

			// The position indexes searchedDevices directly, which works because the adapter was
			// built from that same list.
			chooseDevice = searchedDevices.get(position);

			optionsBuilder.setTitle(chooseDevice.ip);
			optionsBuilder.setItems(options, optClick);
			optionsBuilder.setNegativeButton(R.string.Btn_Cancel, cancelClick);
			optionsBuilder.show();
		}
	}

	private OnClickListener cancelClick = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * Ignores convertView and inflates a new row each time, so the checkmark starts in the
	 * layout's default state and is shown only for bookmarked addresses.
	 */
	private class DeviceAdapter extends ArrayAdapter<OneDevice> {

		public DeviceAdapter(Context context, int textViewResourceId, List<OneDevice> objects) {
			super(context, textViewResourceId, objects);
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = inflater.inflate(R.layout.device_search_item, null);

			ImageView checkbox = (ImageView) v.findViewById(R.id.imagechecked);
			TextView textview = (TextView) v.findViewById(R.id.infotext);
			TextView macview = (TextView) v.findViewById(R.id.mactext);

			if (checkIfStoredIP(searchedDevices.get(position).ip)) {
				checkbox.setVisibility(View.VISIBLE);
			}

			// Two lines: the device name, then its IP address.
			String sInfo = searchedDevices.get(position).name + "\n" + searchedDevices.get(position).ip;
			textview.setText(sInfo);
			macview.setText(searchedDevices.get(position).mac);

			return v;
		}
	}

	// authentication dialog state
	private TransparentLoadingDialog loadingDialog = null;
	private AsynHttpRequest authRequest = null;
	/**
	 * Set from the authentication reply and passed to the network setup screen.
	 */
	private boolean isDHCP = false;

	/**
	 * On OK, sends an HTTP GET to the device's ip and port with the entered username and password;
	 * the reply comes back through onSuccess or onFailed.
	 */
	private void createAuthdialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.Text_Authentication));
		final View v = inflater.inflate(R.layout.username_passwork, null);
		builder.setView(v);

		final EditText userText = (EditText) v.findViewById(R.id.auth_user);
		final EditText pwText = (EditText) v.findViewById(R.id.auth_pwd);
		builder.setPositiveButton(getResources().getString(R.string.Btn_OK), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadingDialog = new TransparentLoadingDialog(DeviceSearchListActivity.this);
				loadingDialog.show();
				authRequest = new AsynHttpRequest(DeviceSearchListActivity.this);
				// The device port string must parse as an integer here too.
				HttpHost host = new HttpHost(chooseDevice.ip, Integer.parseInt(chooseDevice.port));
				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userText.getText().toString(), pwText.getText().toString());
				// Asks for the device's Network.BootProto parameter; onSuccess checks the reply
				// text for "dhcp".
				HttpGet cmd = new HttpGet("cgi-bin/admin/param.cgi?action=list&group=Network.BootProto");
				authRequest.initWithArgs(host, credentials, cmd, null);
				authRequest.start();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.Btn_Cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	@Override
	public void onSuccess(int type, String result) {
		// The loading dialog was created in the OK handler before the request started, so it
		// exists by the time a reply arrives.
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		isDHCP = false;
		// Case-sensitive check: any reply containing "dhcp" sets true, otherwise it stays false.
		if(result.contains("dhcp")){
			isDHCP = true;
		}
		System.out.println("result: "+result);
		// Opening the next screen is left to the handler, on the main thread.
		handler.sendEmptyMessage(MSG_AUTH_SUCCESS);
	}

	@Override
	public void onFailed(int type, int resultCode) {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		System.out.println("auth failed");
		handler.sendEmptyMessage(MSG_AUTH_FAILED);
	}

	/**
	 * Passes every field of the chosen device, plus the DHCP flag, to the network setup screen as
	 * extras.
	 */
	private void onGetAuthSuccessMsg() {
		Intent i = new Intent(DeviceSearchListActivity.this, NetworkSettingActivity.class);
		Bundle b = new Bundle();
		b.putString("model", chooseDevice.model);
		b.putString("proj", chooseDevice.proj);
		b.putString("name", chooseDevice.name);
		b.putString("ip", chooseDevice.ip);
		b.putString("port", chooseDevice.port);
		b.putString("netmask", chooseDevice.netmask);
		b.putString("gateway", chooseDevice.gateway);
		b.putString("dns", chooseDevice.dns);
		b.putString("mac", chooseDevice.mac);
		b.putString("dev", chooseDevice.dev);
		b.putBoolean("dhcp", isDHCP);
		i.putExtras(b);

		startActivityForResult(i, RQC_SET_IP);
	}

	private void onGetAuthFailedMsg() {
		Toast.makeText(this, R.string.Text_Fail_Auth, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Each request code acts only when the child screen returns RESULT_CONNECT; any other result
	 * is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CharSequence showMsg;

		switch (requestCode) {
		case RQC_QUICK_CONNECT:
			if (resultCode == RESULT_CONNECT) {
				setResult(RESULT_CONNECT, data);
				finish();
			}
			break;

		case RQC_EDIT:
			if (resultCode == RESULT_CONNECT) {
				showMsg = getResources().getText(R.string.Text_Create_Bookmark_Success);
				Toast.makeText(this, showMsg, Toast.LENGTH_LONG).show();
				// Runs onGetResult again with the same list, so storedIPs is reloaded and the
				// rebuilt list shows the new bookmark's checkmark.
				onGetResult(searchedDevices);
			}
			break;

		case RQC_SET_IP:
			if (resultCode == RESULT_CONNECT) {
				showMsg = getResources().getText(R.string.Text_SetIP_Success);
				Toast.makeText(this, showMsg, Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	/**
	 * Static and holding a weak reference, so queued messages do not keep the activity in memory.
	 */
	static class DeviceSearchListHandler extends Handler {
		WeakReference<DeviceSearchListActivity> mTarget;

		DeviceSearchListHandler(DeviceSearchListActivity target) {
			mTarget = new WeakReference<DeviceSearchListActivity>(target);
		}

		@Override
		public void handleMessage(Message message) {
			DeviceSearchListActivity target = mTarget.get();
			switch (message.what) {
			case MSG_GET_DEVICES:
				target.onGetDevices();
				break;

			case MSG_AUTH_SUCCESS:
				target.onGetAuthSuccessMsg();
				break;

			case MSG_AUTH_FAILED:
				target.onGetAuthFailedMsg();
				break;

			}
		}
	}

	/**
	 * The remaining callbacks of IHttpRequestCallback have nothing to do on this screen.
	 */
	@Override
	public void onGetCookieStore(CookieStore cookie) {
	}

	@Override
	public void needToGetCompany() {
	}

}
