/*
 * Scans a QR code from the camera preview, reads a device address and port from it, asks that
 * device for its MAC address over HTTP, and uses the MAC to XOR-decode the user name and password
 * carried in the code, returning all four to the caller as the activity result. Camera frames go
 * through previewCB to the ZBar scanner and then scanContentParse, which starts the MAC request.
 * The request thread answers through onSuccess or onFailed. Those callbacks and the scan button
 * share the flags bOnSendCmdGetMACFinished, bDirectScanFinished and bGetMACfail under the
 * activity's lock. The activity finishes either from the button once the request has ended, or
 * from onSuccess when the user is already waiting on the loading dialog; a failed request is
 * retried through QRcodeScanUIHandler on the main thread.
 */
package com.jalsaria.hd.droidguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.AsynHttpRequest;
import com.jalsaria.utils.interfaces.IHttpRequestCallback;
import com.jalsaria.view.CameraPreview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;

public class QRcodeScanActivity extends Activity implements IHttpRequestCallback
{
	/**
	 * Runs once when the class loads, so the native iconv library is in place before any ZBar
	 * scanner or image is built.
	 */
	static 
	{
	     System.loadLibrary("iconv");
	}
	
	private static final boolean bAlwaysScanningMode = true;
	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;
	private Handler handler;

	TextView scanText;
	Button scanButton;
	ImageScanner scanner;

	Vibrator scanVibrator;
	/**
	 * Gates the auto-focus loop; releaseCamera clears it so doAutoFocus stops calling into a
	 * released camera.
	 */
	private boolean previewing = true;
	private boolean bOnClickScanBtn = false;
	private ProgressDialog loadingDialog;

	private String address;
	private String port;
	private String admin;
	private String password;
	
	/**
	 * Set once the MAC request has ended, with or without success; the button returns a result
	 * only after this.
	 */
	private boolean bOnSendCmdGetMACFinished = false;
	/**
	 * True when a callback found the loading dialog showing, meaning the user pressed the button
	 * before the request ended and is waiting for it.
	 */
	private boolean bDirectScanFinished = false;
	/**
	 * Set by onFailed; makes the next button press retry the request instead of returning a
	 * result.
	 */
	private boolean bGetMACfail = false;
	/**
	 * Last scanned text, so the same code seen in following frames is not parsed again.
	 */
	private String preQRcontent;
	private String deviceMAC;
	/**
	 * Base64 account part of the code, XOR-decoded with the MAC in onSuccess.
	 */
	private String qrcodeInfo;
	private static final int HANDLER_RETRY_GET_DEVICE_MAC = 0;
	/**
	 * Every MAC request started, kept so that a new scan can cancel those still running.
	 */
	private ArrayList<AsynHttpRequest> listRequest = new ArrayList<AsynHttpRequest>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.qrcode_scan);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		autoFocusHandler = new Handler();
		handler = new QRcodeScanUIHandler(this);
		mCamera = getCameraInstance();
		initScanner();
		initCameraPreview();
		
		scanText = (TextView) findViewById(R.id.scanText);
		scanButton = (Button) findViewById(R.id.scanButton);
		
		scanVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);

		scanButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The request thread's onSuccess and onFailed read and set the same flags and dialog.
				synchronized (QRcodeScanActivity.this)
				{
					if (bGetMACfail)
					{
						retryGetDeviceMAC();
					}
					else if (bOnSendCmdGetMACFinished)
					{
						scanSuccessInAlwaysMode();
					}
					else
					{
						// The request is still running: the dialog marks the user as waiting, and
						// onSuccess or onFailed dismisses it and carries on from there.
						showLoadingDialog();
					}
				}
			}
		});
		
		// Hidden until previewCB has parsed a valid code.
		scanButton.setVisibility(View.GONE);
	}
	
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		
		System.out.println("onNewIntent!!!!");
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onNewIntent()", DebugMessage.DEBUG_ACTIVITY);	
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
		
		// onPause released the camera: it is opened again, with a new preview to show it.
		if (mCamera == null)
		{
			mCamera = getCameraInstance();
			((FrameLayout) findViewById(R.id.cameraPreview)).removeView(mPreview);
			initCameraPreview();
			previewing = true;
		}
	}

	protected void onPause() 
	{
		super.onPause();
		
		DebugMessage.getInstance().debug(this.getClass().getName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
		
        releaseCamera();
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

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns null when the camera can't be opened; onResume tries again while mCamera stays null.
	 */
	private static Camera getCameraInstance()
	{
		Camera c = null;
		
		try 
		{
			c = Camera.open();
		} 
		catch (Exception e)
		{
			Log.d("QRcode", "Create camera object fail.");
		}
		
		return c;
	}
	
	private void initScanner()
	{
		scanner = new ImageScanner();
		// Density 3 makes ZBar sample every third row and column; symbology 0 applies the setting
		// to all code types.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);
	}
	
	private void initCameraPreview()
	{
		mPreview = new CameraPreview(this, mCamera, previewCB, autoFocusCB, true);
		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
		preview.addView(mPreview);
	}
    
    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() 
    {
        // Each finished focus pass schedules the next one a second later, so focusing repeats for
        // as long as the preview runs.
        public void onAutoFocus(boolean success, Camera camera) 
        {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };
    
    private Runnable doAutoFocus = new Runnable() 
    {
        public void run() 
        {
            // Stops the loop once releaseCamera has cleared previewing.
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };
	
	private void releaseCamera()
	{
		if (mCamera != null) 
    	{
			previewing = false;
        	// The callback is cleared before release so no further frame reaches previewCB for
        	// this camera.
        	mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
	}
	
	Camera.PreviewCallback previewCB = new Camera.PreviewCallback() 
	{
		public void onPreviewFrame(byte[] data, Camera camera) 
		{
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			// The raw frame is handed to ZBar as 8-bit grayscale of the current preview size.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			int result = scanner.scanImage(barcode);

			if (result != 0) 
			{
				SymbolSet syms = scanner.getResults();
				
				// Exactly one symbol is required so the code read is unambiguous; with several in
				// view, the user is asked to retry.
				if (syms.size() == 1)
				{
					String qrContent = null;
				
					for (Symbol sym : syms) 
					{
						qrContent = sym.getData();
					}
				
					// Returns false both for a repeated code and for a malformed one, so only a
					// new valid code vibrates and updates the text.
					if (scanContentParse(qrContent))
					{
						scanVibrator.vibrate(500);
						
						if (address != null && port != null && qrcodeInfo != null)
						{
							scanText.setText("http://" + address + ":" + port);
							scanButton.setVisibility(View.VISIBLE);
						}
						else
						{
							scanText.setText("Scanning...");
						}
					}
				}
				else
					scanText.setText("There is more than 1 QRcode in view, please retry.");
			}
		}
	};
	
	private void scanSuccess(String qrContent)
	{
		Intent data = new Intent();
		data.putExtra("QRcode", qrContent);
		setResult(RESULT_OK, data);
		
		finish();
	}
	
	private boolean scanContentParse(String qrContent)
	{
		// A malformed code is stored here too, so its warning dialog is not raised again for every
		// following frame that shows the same code.
		if (qrContent.equals(preQRcontent) == false)
		{
			preQRcontent = qrContent;
		}
		else
		{
			return false;
		}
		
		// Clears the previous code's results so nothing from it mixes with the new code.
		address = null;
		port = null;
		admin = null;
		password = null;
		
		bOnSendCmdGetMACFinished = false;
		bDirectScanFinished = false;
		bGetMACfail = false;
		
		if(loadingDialog!=null)
		{
			if(loadingDialog.isShowing())
				loadingDialog.dismiss();
		}

		// Requests of an earlier code have their callbacks cancelled before being stopped, so they
		// cannot deliver a stale MAC for the new code.
		for (int i=0;i<listRequest.size();i++)
		{
			AsynHttpRequest request = listRequest.get(i);
			if (request != null && request.isAlive())
			{
				request.cancelCallback();
				request.stopRequest();
			}
		}
		
		// Expected format: http://<address>:<port>/<base64 account info>; the account info may hold '/'
		
		String[] tmpArray = qrContent.split("://");
		if (tmpArray.length != 2)
		{
			ShowScanWrongQRcodeDialog();
			return false;
		}
		
		tmpArray = tmpArray[1].split("/");
		if (tmpArray.length < 2)
		{
			ShowScanWrongQRcodeDialog();
			return false;
		}
		
		String ipAndPort = tmpArray[0];
		
		qrcodeInfo = "";
		// Rejoins every part after the host with '/', so qrcodeInfo becomes "ab/cd".
		for (int i=1;i<tmpArray.length-1;i++)
		{
			qrcodeInfo += tmpArray[i];
			qrcodeInfo += "/";
		}
			
		qrcodeInfo += tmpArray[tmpArray.length-1];
		
		tmpArray = ipAndPort.split(":");
		// The port must be 1 to 5 digits; a host holding an extra colon also fails here.
		if (tmpArray.length != 2 || !tmpArray[1].matches("\\d{1,5}"))
		{
			ShowScanWrongQRcodeDialog();
			return false;
		}
		
		address = tmpArray[0];
		port = tmpArray[1];
		
		// Started only after a full parse, so address and port are set when the request is built.
		getDeviceMAC();
		
		return true;
	}
	
	/**
	 * admin and password stay null when the account part could not be decoded, so the caller then
	 * gets only address and port.
	 */
	private void scanSuccessInAlwaysMode()
	{
		Intent data = new Intent();
		data.putExtra("qrAddress", address);
		data.putExtra("qrPort", port);
		data.putExtra("qrUsername", admin);
		data.putExtra("qrPassword", password);
		
		setResult(RESULT_OK, data);
		finish();
	}
	
	private void ShowScanWrongQRcodeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(
				QRcodeScanActivity.this);
		builder.setCancelable(false);
		builder.setTitle(getResources().getText(R.string.Text_Warning));
		builder.setMessage(getResources().getText(R.string.Text_Wrong_QRcode));

		builder.setNegativeButton(
				getResources().getText(R.string.Btn_OK), 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void	onClick(DialogInterface dialog, int which)
					{
						// Sets previewing again and reattaches previewCB with a restarted preview,
						// so scanning carries on after the warning is closed.
						previewing = true;
						mCamera.setPreviewCallback(previewCB);
				        mCamera.startPreview();
					}
				});
		
		builder.show();
	}
	
	private void showLoadingDialog() 
	{
		// Indeterminate and not cancelable, so it stays up until onSuccess or onFailed dismisses
		// it.
		loadingDialog = ProgressDialog.show(QRcodeScanActivity.this, 
				"", getResources().getText(R.string.Text_Connecting), true,
				false);
	}
	
	private void getDeviceMAC()
	{
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(address + ":" + port + "/info.get?MAC");

		AsynHttpRequest request = new AsynHttpRequest(QRcodeScanActivity.this);
		// The port passed the 1-to-5-digit check in scanContentParse, so parseInt only ever sees
		// digits.
		HttpHost target = new HttpHost(address, Integer.parseInt(port));
		HttpGet helloget = new HttpGet(sURLBuffer.toString());

		// HTTP_GET_DEVICE_MAC is the type tag that onSuccess and onFailed test to recognise this
		// reply.
		request.initWithArgs(target, null, helloget, HTTP_GET_DEVICE_MAC, null);
		request.start();
		
		listRequest.add(request);
	}

	@Override
	public void onGetCookieStore(CookieStore cookie) 
	{
		
	}

	@Override
	public synchronized void onSuccess(int type, String result)
	{
		// A showing dialog means the user pressed the button first; noting that lets this callback
		// finish the activity by itself.
		if(loadingDialog!=null)
		{
			if(loadingDialog.isShowing())
			{
				loadingDialog.dismiss();
				bDirectScanFinished = true;
			}
		}
		
		if (type == HTTP_GET_DEVICE_MAC)
		{	
			deviceMAC = result;
			bGetMACfail = false;
			
			Log.d("QRcode", "deviceMAC = " + deviceMAC);

			// Account info is XOR-ed with the device MAC address
			StringBuffer accountInfoBuffer = new StringBuffer();
			byte[] infoBase64 = Base64.decode(qrcodeInfo.getBytes(), Base64.DEFAULT);
			
			byte[] byteMAC = new byte[6];
			// Reads six hex pairs at offsets 5, 8, 11, 14, 17 and 20 (two characters each, one
			// separator between), so the reply needs at least 22 characters; for example "0A" at
			// offset 5 gives byte 10.
			for (int i=0;i<byteMAC.length;i++)
				byteMAC[i] = (byte) Integer.parseInt(deviceMAC.substring(5+i*3, 7+i*3), 16);
			
			// Byte i is XOR-ed with MAC byte i % 6, so the key repeats every six bytes: byte 7
			// uses MAC byte 1.
			for (int i=0;i<infoBase64.length;i++)
			{
				byte subMAC = (byte) (infoBase64[i] ^ byteMAC[i%6]);
				accountInfoBuffer.append((char)subMAC);
			}
			
			String[] accountInfoArray = null;
			
			try
			{
				accountInfoArray = accountInfoBuffer.toString().split("\n");
			}
			catch(NullPointerException nullExcept)
			{
			}
			
			// The decoded text must hold exactly one user name and one password separated by a
			// newline.
			if (accountInfoArray != null && accountInfoArray.length == 2)
			{
				admin = accountInfoArray[0];
				password = accountInfoArray[1];
				
				bOnSendCmdGetMACFinished = true;
				
				// If the user is already waiting, the result goes back now; otherwise the button
				// returns it later.
				if(bDirectScanFinished)
				{
					scanSuccessInAlwaysMode();
				}
			}
			else
			{
				// The account could not be read: the button hands back the address and port alone.
				bOnSendCmdGetMACFinished = true;
			}
		}
	}

	@Override
	public synchronized void onFailed(int type, int resultCode) 
	{
		if(loadingDialog!=null)
		{
			if(loadingDialog.isShowing())
			{
				loadingDialog.dismiss();
				bDirectScanFinished = true;
			}
		}
		
		if (type == HTTP_GET_DEVICE_MAC)
		{	
			// Marks the request as ended so a button press no longer just shows the loading
			// dialog.
			bOnSendCmdGetMACFinished = true;
			
			// Only a first failure seen while the user waits asks once more; a failed retry ends here.
			if (bDirectScanFinished && !bGetMACfail)
			{
				Message msg = new Message();
			    msg.what = HANDLER_RETRY_GET_DEVICE_MAC;
			    handler.sendMessage(msg);
			}
			// Set after the test above, so that test sees whether an earlier attempt had already
			// failed.
			bGetMACfail = true;
		}
	}

	@Override
	public void needToGetCompany() 
	{
		
	}
	
	private void retryGetDeviceMAC()
	{
		boolean m_bDDNS = false;

		// Addresses containing any of the five listed host suffixes are asked on port 80; all
		// others reuse the scanned port.
		if (address.toLowerCase(Locale.getDefault()).indexOf(".dyn.first-vendor.example") != -1
				|| address.toLowerCase(Locale.getDefault()).indexOf(".dyn.second-vendor.example") != -1
				|| address.toLowerCase(Locale.getDefault()).indexOf(".third-vendor.example") != -1
				|| address.toLowerCase(Locale.getDefault()).indexOf(".dyn.fourth-vendor.example") != -1
				|| address.toLowerCase(Locale.getDefault()).indexOf(".dyn.fifth-vendor.example") != -1
				){
			m_bDDNS = true;
		}
		
		String macPort = "";
		
		if (m_bDDNS)
		{
			macPort = "80"; 
		}
		else
		{
			macPort = port;
		}
		
		StringBuffer sURLBuffer = new StringBuffer("http://");
		sURLBuffer.append(address + ":" + macPort + "/info.get?MAC");

		AsynHttpRequest request = new AsynHttpRequest(QRcodeScanActivity.this);
		HttpHost target = new HttpHost(address, Integer.parseInt(macPort));
		HttpGet helloget = new HttpGet(sURLBuffer.toString());

		request.initWithArgs(target, null, helloget, HTTP_GET_DEVICE_MAC, null);
		request.start();
		
		// Kept with the others so that the next scan can cancel it.
		listRequest.add(request);
	}
	
	/**
	 * Holds the activity only weakly, so a queued retry message does not keep a finished activity
	 * in memory; it handles messages on the main thread's looper, where onCreate created it.
	 */
	static class QRcodeScanUIHandler extends Handler
	{
		WeakReference<QRcodeScanActivity> mTarget;
		
		QRcodeScanUIHandler(QRcodeScanActivity target)
		{
			mTarget = new WeakReference<QRcodeScanActivity>(target);
		}

		@Override
		public void handleMessage(Message message)
		{
			QRcodeScanActivity target = mTarget.get();
			
			switch(message.what)
			{
				case HANDLER_RETRY_GET_DEVICE_MAC:
				{
					target.retryGetDeviceMAC();
					break;
				}
			}
		}
	}
}
