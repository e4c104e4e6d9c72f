/*
 * Shows one device's network settings and sends an edited set back as a single command string.
 * onCreate copies the launching intent's extras into a DeviceSearchThread.OneDevice, fills the
 * editors from it and mirrors the dhcp flag on the checkbox, whose listener enables the address
 * editors only when DHCP is off. onClickOK builds the command from the stored values (DHCP) or
 * from the validated editor text (static), then hands it to the same DeviceSearchThread through
 * setSetting. It finishes with RESULT_FINISH, while onClickBack finishes with RESULT_CANCEL.
 */
package com.jalsaria.hd.droidguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.DeviceSearchThread;

/**
 * 
 * This is the activity that will display the device's basic information and
 * prepared to accept DHCP setting itself or may assign its IP address,
 * Netmask...
 * 
 */
public class NetworkSettingActivity extends Activity{

	private TextView title;
	
	//Components to show the device's basic information.
	private CheckBox dhcpCheckbox;
	private EditText editorMAC;
	private EditText editorAddress;
	private EditText editorGateway;
	private EditText editorNetmask;
	private EditText editorDNS;
	
	private DeviceSearchThread dsThread;
	private DeviceSearchThread.OneDevice setDevice;
	/**
	 * Result codes for the caller; 0 and 1 have the same values as Activity.RESULT_CANCELED and
	 * Activity.RESULT_FIRST_USER.
	 */
	public static final int RESULT_CANCEL = 0;
	public static final int RESULT_FINISH = 1;
	
	/**
	 * Checked means DHCP, so the four address editors are disabled because onClickOK does not send
	 * their text in that mode; the MAC editor is never toggled.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			System.out.println(isChecked);
			boolean bEnable = true;
			if(isChecked){
			      bEnable = false;  
			   }  
			
			editorAddress.setEnabled(bEnable);
			editorGateway.setEnabled(bEnable);
			editorNetmask.setEnabled(bEnable);
			editorDNS.setEnabled(bEnable);
			
		}
	};
	
	/**
	 * The function will initialize all the components of this activity
	 */
	private void initUI(){
		title = (TextView) this.findViewById(R.id.device_setting_title);
		dhcpCheckbox = (CheckBox) this.findViewById(R.id.checkBox_dhcp);
		// The listener is attached here, before onCreate calls setChecked, so restoring a DHCP
		// device also disables the address editors.
		dhcpCheckbox.setOnCheckedChangeListener(checkedListener);
		
		//Related device information
		editorMAC = (EditText) this.findViewById(R.id.device_setting_mac);
		editorAddress = (EditText) this.findViewById(R.id.device_setting_ip);
		editorGateway = (EditText) this.findViewById(R.id.device_setting_gateway);
		editorNetmask = (EditText) this.findViewById(R.id.device_setting_netmask);
		editorDNS = (EditText) this.findViewById(R.id.device_setting_dns);
	}
	
	private void fillValues(){
		title.setText(setDevice.name);
		editorMAC.setText(setDevice.mac);
		editorAddress.setText(setDevice.ip);
		editorGateway.setText(setDevice.gateway);
		editorNetmask.setText(setDevice.netmask);
		editorDNS.setText(setDevice.dns);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//Set the xml layout of the activity. This activity will display the device detail information.
		this.setContentView(R.layout.device_network_setting);
		//Initialize all the components
		initUI();
		//Get the device information from previous activity
		Intent i = this.getIntent();
		Bundle b = i.getExtras();
		// dsThread and setDevice are assigned only when extras exist, and onClickOK reads both, so
		// this activity relies on being started with device extras.
		if(b != null){
			dsThread = new DeviceSearchThread();
			setDevice = dsThread.new OneDevice();
			setDevice.model = b.getString("model");
			setDevice.proj = b.getString("proj");
			setDevice.name = b.getString("name");
			setDevice.ip = b.getString("ip");
			setDevice.port = b.getString("port");
			setDevice.netmask = b.getString("netmask");
			setDevice.gateway = b.getString("gateway");
			setDevice.dns = b.getString("dns");
			setDevice.mac = b.getString("mac");
			setDevice.dev = b.getString("dev");
			boolean isDHCP = b.getBoolean("dhcp");
			fillValues();
			// Only a true flag is applied; with false, setChecked is not called and the checkbox
			// keeps its layout state.
			if (isDHCP)
				dhcpCheckbox.setChecked(isDHCP);
			this.setTitle(getResources().getString(R.string.Text_Network_Setup));
		}
	}

	/**
	 * Each lifecycle override only calls the superclass and logs the callback name under
	 * DEBUG_ACTIVITY.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		DebugMessage.getInstance().debug(getClass().getName()+" : onStart()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugMessage.getInstance().debug(getClass().getName()+" : onRestart()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(getClass().getName()+" : onResume()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugMessage.getInstance().debug(getClass().getName()+" : onPause()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug(getClass().getName()+" : onStop()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(getClass().getName()+" : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	/**
	 * Call to cancel the setting and close this activity
	 * @param view
	 */
	public void onClickBack(View view){
		setResult(RESULT_CANCEL);
		this.finish();
	}
	
	/**
	 * Call to send the network setting to the device and then close this activity.
	 */
	public void onClickOK(View view){
		
		// This is a positional, comma-separated command:
		// JalsaRia,03,model,proj,name,ip,port,netmask,gateway,dns,mac,dev, then dhcp or static.
		// The field order must be kept.
		StringBuffer sendCmd = new StringBuffer();
		sendCmd.append("JalsaRia,03,");
		sendCmd.append(setDevice.model + "," );
		sendCmd.append(setDevice.proj + "," );
		sendCmd.append(setDevice.name + "," );
		// In DHCP mode the values received from the intent are sent unchanged, so edits made
		// before ticking the box are dropped; a missing extra is read as null and concatenates as
		// the text "null".
		if(dhcpCheckbox.isChecked()){
			sendCmd.append(setDevice.ip + "," );
			sendCmd.append(setDevice.port + "," );
			sendCmd.append(setDevice.netmask + "," );
			sendCmd.append(setDevice.gateway + "," );
			sendCmd.append(setDevice.dns + "," );	
		}else{
			// Static mode: all four editors must pass checkIfValidIP; on any failure a toast is
			// shown and the method returns without sending or finishing, leaving the user on this
			// screen.
			if(!DeviceSearchThread.checkIfValidIP(editorAddress.getText().toString())||
					!DeviceSearchThread.checkIfValidIP(editorNetmask.getText().toString())||
					!DeviceSearchThread.checkIfValidIP(editorGateway.getText().toString())||
					!DeviceSearchThread.checkIfValidIP(editorDNS.getText().toString())){
				Toast.makeText(this, this.getResources().getText(R.string.Text_Invalid_Input), Toast.LENGTH_SHORT).show();
				return;
			}
			sendCmd.append(editorAddress.getText().toString() + "," );
			// The port has no editor and always comes from the intent extras.
			sendCmd.append(setDevice.port + "," );
			sendCmd.append(editorNetmask.getText().toString() + "," );
			sendCmd.append(editorGateway.getText().toString() + "," );
			sendCmd.append(editorDNS.getText().toString() + "," );
		}
		sendCmd.append(setDevice.mac + "," );
		sendCmd.append(setDevice.dev + "," );
		if(dhcpCheckbox.isChecked()){
			sendCmd.append("dhcp");
		}else{
			sendCmd.append("static");
		}
		
		dsThread.setSetting(sendCmd.toString());
		
		setResult(RESULT_FINISH);
		this.finish();
	}
}
