/*
 * Builds a vertical layout with a text title row above a ChannelView that fills the rest of the
 * height. The title row's height comes from the measured height of its text plus 4 pixels.
 * setChannelView must run before hideTime or setOnScaleListener, because both call into
 * channelView. The channel view reports clicks back here, and one bClickable flag, set through
 * setClickable, gates clicks, long clicks and touches.
 */
package com.jalsaria.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.interfaces.IClickViewListener;
import com.jalsaria.utils.interfaces.IScaleViewListener;

/*
 * channel configure,include time area and one channel from one channelview 
 */
public class DVRChannelView extends LinearLayout  implements IClickViewListener{
	
	private boolean bClickable = true;
	public static final int TITLE_HEIGHT = 40;
	private int titleHeight = 0;
	public DVRChannelView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		chTitle = new TextView(context);
		// OEM types 3 and 4 get a gray title padded 5 pixels on the left; every other type gets a
		// black, centered title.
		if (GlobalSetting.getInstance().getAppSetting().getOEMType() == 4 || 
			    GlobalSetting.getInstance().getAppSetting().getOEMType() == 3)
			{
				chTitle.setBackgroundColor(Color.GRAY);
				chTitle.setPadding(5, 0, 0, 0);
			}
				
			else
			{
				chTitle.setBackgroundColor(Color.BLACK);
				chTitle.setGravity(Gravity.CENTER);
			}
		// Needs chTitle to exist already, since it reads its text size; it sets titleHeight for
		// the layout params below.
		getTextHeight();
		LayoutParams layParam = new LayoutParams(
				 LayoutParams.FILL_PARENT,
				 titleHeight);
		addView(chTitle, layParam);
	}
	private void getTextHeight() {
		float textSize , textHeight;
		TextPaint  textPainter;
		Rect mRect;
		textPainter = new TextPaint();
		textPainter.setTextAlign(Paint.Align.CENTER);
		textSize = chTitle.getTextSize();
		textPainter.setTextSize (textSize);
		mRect = new Rect();
		// Only the ink bounds of "CH" are measured, so descenders are ignored; bounds from top -20
		// to bottom 0 give 20, then titleHeight becomes 24.
		textPainter.getTextBounds("CH",0,2,mRect);
		textHeight = mRect.bottom -mRect.top;	
		
		titleHeight = (int) textHeight;
		titleHeight += 4;
	}
	public void setTitleText(String name) {
		chTitle.setText(name);
	}
	/**
	 * Returns the laid-out height, which is 0 before layout, not titleHeight.
	 */
	public int getTitleHeight(){
		return chTitle.getHeight();
	}
	private TextView chTitle;
	private ChannelView channelView;

	public void setChannelView(ChannelView view) {
		channelView = view;
		LayoutParams layParam = new LayoutParams(
				 LayoutParams.FILL_PARENT,
				 0,
				 1);
		addView(channelView, layParam);
		// Channel view clicks come back through onClick and onLongClick below.
		channelView.setOnClickCallback(this);
	}
	public void hideTime(boolean bHide){
		channelView.setHideTime(bHide);
	}
	public void setOnScaleListener(IScaleViewListener iscaleView){
		channelView.setOnScaleListener(iscaleView);
	}
	@Override
	public void onClick(View view) {
		if (bClickable)
		{
			performClick();
		}		
	}
	
	@Override
	public void onLongClick(View view) {
		if (bClickable)
		{
			DebugMessage.getInstance().debug("onLongClick", DebugMessage.DEBUG_NORMAL);
		}
	}  
	
	@Override
	public void setClickable(boolean clickable) {		
		super.setClickable(clickable);
		// Keeps the flag that onClick, onLongClick and onTouchEvent check.
		bClickable = clickable;
		
	}
	
	@SuppressLint("ClickableViewAccessibility") @Override
	  public boolean onTouchEvent(MotionEvent event){
		if (!bClickable)
			return false;
		else 
			return super.onTouchEvent(event);
		
	}  
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Pushes the same visibility to the title and the channel view.
		for(int i=0;i<getChildCount();i++){
			View v = getChildAt(i);
			v.setVisibility(visibility);
		}
	}
}
