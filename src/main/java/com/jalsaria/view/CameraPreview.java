package com.jalsaria.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview and, once the surface is ready, starts the preview with the given
 * frame callback and asks for a first auto focus (the owner re-arms later ones from its
 * callback). The owner opens and releases the camera; a null camera shows nothing.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;
	private boolean bLandscape;

	/**
	 * @param landscape true keeps the camera picture as it comes (landscape screen); false turns
	 *                  it by 90 degrees for a portrait screen
	 */
	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
			Camera.AutoFocusCallback autoFocusCb, boolean landscape) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;
		bLandscape = landscape;

		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera == null)
			return;
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.d("CameraPreview", "Error setting camera preview: " + e.getMessage());
		}
	}

	/**
	 * The preview is restarted on each size or format change.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null || holder.getSurface() == null)
			return;
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			// the preview was not running
		}
		try {
			mCamera.setDisplayOrientation(bLandscape ? 0 : 90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
		}
	}

	/**
	 * The owner releases the camera in onPause, which may come first; a released camera throws
	 * here and is left alone.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera == null)
			return;
		try {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
		} catch (Exception e) {
			// already released
		}
	}
}
