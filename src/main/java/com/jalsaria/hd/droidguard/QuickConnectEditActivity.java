/*
 * Lets the user change the user name and password of a bookmark passed in under
 * "serializeBookmark", with its address and port shown but disabled. OK writes the two fields back
 * into that bookmark and returns it under the same key with FINISH_OK, while Cancel returns
 * FINISH_CANCEL with no data. The screen is kept on while the editor is visible.
 */
package com.jalsaria.hd.droidguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.model.BookmarkData;
import com.jalsaria.system.DebugMessage;

public class QuickConnectEditActivity extends Activity 
{
	// Activity return state 
	public static final int FINISH_CANCEL = 0;
	/**
	 * These equal the platform's RESULT_CANCELED (0) and RESULT_FIRST_USER (1), not RESULT_OK
	 * (-1), so the caller must test for FINISH_OK; leaving with the back key also yields 0, the
	 * same as Cancel.
	 */
	public static final int FINISH_OK = 1;
	
	private EditText editorAddress;
	private EditText editorPort;
	private EditText editorUsername;
	private EditText editorPassword;
	
	/**
	 * Set only when the launching intent carried a bookmark; onClickOK relies on it being there.
	 */
	private BookmarkData bookmarkData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.quick_connect_bm_editor);
		
		initContent();
	}
	
	/** 
     * Initialize the editor fields from the passed bookmark
     */
	private void initContent()
	{
		editorAddress = (EditText) this.findViewById(R.id.qc_address);
		editorPort = (EditText) this.findViewById(R.id.qc_port);
		editorUsername = (EditText) this.findViewById(R.id.qc_user);
		editorPassword = (EditText) this.findViewById(R.id.qc_pwd);
		
		Intent intent = getIntent();
		
		Bundle extras = intent.getExtras();
		
		if (extras != null) 
		{
			bookmarkData = (BookmarkData) extras.getSerializable("serializeBookmark");
			
			if (bookmarkData != null) 
			{		
				this.setTitle(bookmarkData.getName());
				editorAddress.setText(bookmarkData.getAddress());
				editorPort.setText(Integer.toString(bookmarkData.getPort()));
				// Address and port identify the bookmark, so only the credentials can be edited.
				editorAddress.setEnabled(false);
				editorPort.setEnabled(false);
				editorUsername.setText(bookmarkData.getUsername());
				editorPassword.setText(bookmarkData.getPassword());
			}
		}
	}
	
	protected void onStart()
	{
		super.onStart();
		
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onStart()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	protected void onRestart()
	{
		super.onRestart();
		
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onRestart()", DebugMessage.DEBUG_ACTIVITY);
	}

	protected void onResume()
	{
		super.onResume();
		
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onResume()", DebugMessage.DEBUG_ACTIVITY);
	}

	protected void onPause()
	{
		super.onPause();
		
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
	}

	protected void onStop()
	{
		super.onStop();
		
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onStop()", DebugMessage.DEBUG_ACTIVITY);
	}

	protected void onDestroy()
	{
		super.onDestroy();
		
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	/** 
     * onClickCancel button OnClick() event
	 * @param	view	View object.
     */	
	public void onClickCancel(View view)
	{		
		setResult(FINISH_CANCEL);
        finish();
	}
	
	/** 
     * onClickOK button OnClick() event
	 * @param	view	View object.
     */
	public void onClickOK(View view)
	{	
		Intent data = new Intent();		

		// The bookmark read from the intent is updated in place and sent back whole, keeping its
		// name, address and port.
		bookmarkData.setUsername(editorUsername.getText().toString());
		bookmarkData.setPassword(editorPassword.getText().toString());
        
		Bundle bundle = new Bundle();
		bundle.putSerializable("serializeBookmark", bookmarkData);
		data.putExtras(bundle);

        setResult(FINISH_OK, data);
		finish();
	}
}
