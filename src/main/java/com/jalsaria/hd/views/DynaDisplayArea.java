package com.jalsaria.hd.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jalsaria.hd.listener.IViewSizeChangedListener;

/**
 * The area holding the site windows. Every size change is passed to the listener, which lays the
 * windows out again.
 */
public class DynaDisplayArea extends RelativeLayout {
	private IViewSizeChangedListener listener = null;
	
	public DynaDisplayArea(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setSizeListener(IViewSizeChangedListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (listener != null) {
			listener.onViewSizeChanged(w, h);
		}
	}
}
