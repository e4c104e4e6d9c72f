/*
 * Edits a cloud account bookmark through the BookmarkHelper held by the application. Launched
 * without extras, it creates a new bookmark; launched with an "_ID" extra, it loads that bookmark
 * into the fields and hides the account links. Saving requires all three fields to be filled and
 * builds a cloud-type BookmarkData, then updates or inserts it. On success the caller receives
 * RESULT_ADD or RESULT_UPDATE; on failure an alert is shown and the editor stays open. Two buttons
 * open the registration and password-reset URLs from CloudConnector in a browser.
 */
package com.garvanex.nat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.BookmarkHelper;

public class CloudSiteEditor extends Activity {
	private BookmarkHelper bh = null;
    
    // -- edit data
    private BookmarkData currentEditData = null;
    private EditText editorName = null;
    private EditText editorEmail = null;
    private EditText editorPassword = null;
    private LinearLayout createAccountView = null;
    private TextView forgotPWView = null;
	/**
	 * Result codes the caller receives after a successful save; RESULT_CANCELED comes from
	 * onClickBack.
	 */
	public static final int RESULT_ADD = 1;
	public static final int RESULT_UPDATE = 2;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.avx_cloud_site_editor);
        
        // Taken from the application object, so every screen works on the same bookmark store.
        if (bh == null) {
            bh = ((AppSetting) this.getApplication()).getBookmarkHelp();
        }
        
        initContent();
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
	
	private void initContent(){
		long rID;
		
		this.editorName = (EditText)this.findViewById(R.id.cloud_name);
		this.editorEmail = (EditText)this.findViewById(R.id.cloud_email);
		this.editorPassword = (EditText)this.findViewById(R.id.cloud_pw);

		Intent i = this.getIntent();
		Bundle b = i.getExtras();
		// Any extras switch the editor to edit mode; the create-account and forgot-password views
		// are only shown for a new account.
		if(b != null){
			createAccountView = (LinearLayout)findViewById(R.id.create_account_view);
			forgotPWView = (TextView)findViewById(R.id.forgot_pw);
			createAccountView.setVisibility(View.GONE);
			forgotPWView.setVisibility(View.GONE);
			// getLong returns 0 when "_ID" is missing, and the loaded bookmark is used without a
			// null check.
			rID = b.getLong("_ID");
			currentEditData = this.bh.getBookmark(rID);
			editorName.setText(currentEditData.getName());
			editorEmail.setText(currentEditData.getUsername());
			editorPassword.setText(currentEditData.getPassword());
		}	
	}
		
	public void onClickCreateAccount(View view) {
		Log.d("1212","CloudConnector.sDeviceRegURL = " +CloudConnector.sDeviceRegURL );
    	Uri uri = Uri.parse(CloudConnector.sDeviceRegURL);
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	startActivity(intent);
	}
	
	public void onClickForgotPW(View view) {
		Uri uri = Uri.parse(CloudConnector.sDeviceForgotPwURL);
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	startActivity(intent);
	}
	
	public void onClickBack(View view) {
    	setResult(RESULT_CANCELED);
        finish();
	}

	public void onClickSave(View view) {
		int ret;
		// Tells dealWithSaveResult which failure text and which result code to use.
		Boolean isNew = true;
		
		BookmarkData newData = coverFieldToBookmarkData();
		if (newData == null)
			return;
		
		if(currentEditData != null){
			// The record to update is identified by currentEditData's id, not by newData, which is
			// always built with id 0.
			ret = bh.update(currentEditData.getRID(), newData);
			isNew = false;
		}
		else{
			ret = bh.insert(newData);
		}
		
		dealWithSaveResult(ret, isNew);
	}
	
	private void dealWithSaveResult(int ret, boolean isNew) {
		// 0 means the store rejected the write and an alert is shown; 1 means success. Any other
		// value does nothing, so the editor stays open.
		switch (ret) {
		case 0:
			String showMsg = "";
			
			if (isNew) {
				showMsg = getResources().getText(R.string.Text_Create_Bookmark_Failed).toString();
			}
			else {
				showMsg = getResources().getText(R.string.Text_Update_Bookmark_Failed).toString(); 
			}
			alertDialog(showMsg);
			break;

		case 1:
			
    		if (isNew)
    			setResult(RESULT_ADD);
    		else 
    			setResult(RESULT_UPDATE);
    		
	        finish();
			break;
		}
	}

	private void alertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getText(R.string.Btn_OK),
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();
	}
	
	private BookmarkData coverFieldToBookmarkData(){
		BookmarkData newData = null;
		
		// All three fields must be non-empty. Whitespace counts as content, so a single space
		// passes.
		if((editorName.getText().toString().length() == 0 )||
			(editorEmail.getText().toString().length() == 0 ) ||
			(editorPassword.getText().toString().length() == 0 ) ){
			String msg = getResources().getString(R.string.Text_Empty_Field);
			alertDialog(msg);
			return null;
		}
		else{
			newData = new BookmarkData((long)0);
			newData.setName(editorName.getText().toString());
			// Marks the bookmark as a cloud account so other screens treat it as a cloud site.
			newData.setDeviceType(BookmarkData.DEVICE_AVX_CLOUD);
			newData.setUsername(editorEmail.getText().toString());
			newData.setPassword(editorPassword.getText().toString());
		}
		
		return newData;
	}
}
