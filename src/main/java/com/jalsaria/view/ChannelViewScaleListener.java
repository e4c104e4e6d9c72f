package com.jalsaria.view;

import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Touch handling for a ChannelView while digital zoom is on: pinch zooms around the fingers,
 * dragging pans a zoomed picture, a tap goes to ChannelView.onClick() and a long press to
 * ChannelView.onLongClick(). The view may create this listener on its decoding thread, so the
 * detectors post their timers to the main looper.
 */
public class ChannelViewScaleListener implements View.OnTouchListener {
	private ChannelView view;
	private int drawWidth;
	private int drawHeight;
	private float minScale = ChannelView.MIN_SCALE;
	private float maxScale = ChannelView.MAX_SCALE;
	private boolean bStopEvent = false;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	/**
	 * @param drawWidth surface width in pixels
	 * @param drawHeight surface height in pixels
	 */
	public ChannelViewScaleListener(ChannelView view, int drawWidth, int drawHeight) {
		this.view = view;
		this.drawWidth = drawWidth;
		this.drawHeight = drawHeight;
		Handler handler = new Handler(Looper.getMainLooper());
		scaleDetector = new ScaleGestureDetector(view.getContext(), scaleListener, handler);
		gestureDetector = new GestureDetector(view.getContext(), gestureListener, handler);
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * After this the listener ignores every touch.
	 */
	public void setStopEvent() {
		bStopEvent = true;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (bStopEvent)
			return false;
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * The picture centre stays on the surface, so part of the picture is always visible.
	 */
	private void moveTo(float x, float y) {
		x = Math.max(0, Math.min(drawWidth, x));
		y = Math.max(0, Math.min(drawHeight, y));
		view.setPosition(x, y);
	}

	private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			view.onScaleStart();
			return true;
		}

		/**
		 * The point under the fingers stays where it is: its distance from the picture centre
		 * grows or shrinks by the same factor as the scale.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float oldScale = view.getScale();
			float newScale = oldScale * detector.getScaleFactor();
			newScale = Math.max(minScale, Math.min(maxScale, newScale));
			if (newScale == oldScale)
				return true;
			float ratio = newScale / oldScale;
			float focusX = detector.getFocusX();
			float focusY = detector.getFocusY();
			view.setScale(newScale);
			moveTo(focusX - (focusX - view.getImgX()) * ratio, focusY - (focusY - view.getImgY()) * ratio);
			view.redrawImage();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			view.onScaleEnd();
		}
	};

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			view.onClick();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			view.onLongClick();
		}

		/**
		 * Only a zoomed picture pans; at the fill scale it already covers the surface.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (scaleDetector.isInProgress() || view.isAtFillScale())
				return false;
			moveTo(view.getImgX() - distanceX, view.getImgY() - distanceY);
			view.redrawImage();
			return true;
		}
	};
}
