/*
 * Screen that offers two ways to add a bookmark, by manual editing or from a cloud account, and
 * passes the child screen's outcome back to its own caller. Both add buttons start a child
 * activity with the same request code. When the child returns anything but cancelled, this screen
 * forwards that result code and closes. A cancelled child leaves the user here to choose again,
 * and Back reports cancelled. The lifecycle overrides only log each transition through the shared
 * debug logger.
 */
package com.garvanex.nat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.droidguard.BookmarkEditActivity;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.system.DebugMessage;

public class BookmarkChoose extends Activity {
	
	/**
	 * Both child launches use this request code, and onActivityResult never checks it, so the two
	 * children are handled the same way.
	 */
	private final static int RQC_EDIT                  = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Keeps the display awake while this screen is shown.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.avx_bookmark_choose);
		// Must run after setContentView, because initUI looks up views in that layout.
		initUI();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		DebugMessage.getInstance().debug(this.getClass().getName()+" : "+"onStart()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		DebugMessage.getInstance().debug(this.getClass().getName()+" : "+"onRestart()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(this.getClass().getName()+" : "+"onResume()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		DebugMessage.getInstance().debug(this.getClass().getName()+" : "+"onPause()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug(this.getClass().getName()+" : "+"onStop()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(this.getClass().getName()+" : "+"onDestroy()", DebugMessage.DEBUG_ACTIVITY);
	}

	
	/**
	 * The public signature with a single View argument is the form Android requires for onClick
	 * handlers declared in layout XML.
	 */
	public void onClickAddManually(View v)
	{
        Intent i = new Intent(this, BookmarkEditActivity.class);
        startActivityForResult(i, RQC_EDIT);
	}
	
	public void onClickAddCloud(View v)
	{
        Intent i = new Intent(this, CloudSiteEditor.class);
        startActivityForResult(i, RQC_EDIT);
	}
	
	public void onClickBack(View v)
	{
        // Tells the caller that nothing was added.
        this.setResult(RESULT_CANCELED);
        finish();
	}
	
	@Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
		
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only a non-cancelled outcome closes this screen. The child's result code is forwarded
        // unchanged, but its data Intent is not passed on.
        if(resultCode != RESULT_CANCELED)
        {
            this.setResult(resultCode);
            this.finish();
        }
	}
	
	private void initUI() {

		// The cast requires the app's Application class to be AppSetting; any other class throws
		// ClassCastException here.
		AppSetting appSetting = (AppSetting) getApplication();
		Button addCountBtn = (Button)findViewById(R.id.btn_cloud);
		TextView addCountText = (TextView)findViewById(R.id.text_cloud);
		// OEM-specific cloud button and description texts
		if(appSetting.getOEMType() == 4){
			addCountBtn.setText(getResources().getString(R.string.Btn_Add_Cloud_AVERTX));
			addCountText.setText(getResources().getString(R.string.Text_Cloud_AVERTX));
		}
		else if(appSetting.getOEMType() == 3){
			addCountBtn.setText(getResources().getString(R.string.Btn_Add_Cloud_PCO));
			addCountText.setText(getResources().getString(R.string.Text_Cloud_PCO));
		}
	}
	
}
