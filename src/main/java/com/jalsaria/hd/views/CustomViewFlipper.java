/*
 * A black ViewFlipper that passes each size change to an optional listener, empties each child
 * group before removing the children themselves, and applies a visibility change to the displayed
 * child and itself.
 */
package com.jalsaria.hd.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

public class CustomViewFlipper extends ViewFlipper {
	public interface OnSizeChangedListener {
	  public void onPagerSizeChanged(int w, int h);
	}
	
	private OnSizeChangedListener listener = null;
	
	public CustomViewFlipper(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}
	
	public void setListener(OnSizeChangedListener listener) {
	  this.listener = listener;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	  super.onSizeChanged(w, h, oldw, oldh);
	  
	  if(listener != null) {
	    listener.onPagerSizeChanged(w, h);
	  }
	}
	
	@Override
	public void removeAllViews() {
	  for(int i=0;i<getChildCount();i++) {
	    // Each child must be a ViewGroup; its own children are removed first.
	    ViewGroup subView = (ViewGroup)getChildAt(i);
	    subView.removeAllViews();
	  }
	
	  super.removeAllViews();
	}

  @Override
  public void setVisibility(int visibility) {
    int displayIndex = getDisplayedChild();
    // Only the displayed child changes, and other children keep their visibility; a displayed
    // child must exist.
    View subView = getChildAt(displayIndex);
    subView.setVisibility(visibility);
    super.setVisibility(visibility);
  }
}
