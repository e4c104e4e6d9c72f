/*
 * Stacks a title bar of fixed height above a ChannelView that fills the remaining height. Clicks
 * from the channel view, and this layout's visibility and alpha changes, are passed between the
 * two. The constructor sizes the title from measured text. setChannelView must be called before
 * setTimeZoneOffset, which uses the stored channel view without a null check.
 */
package com.jalsaria.hd.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsaria.utils.interfaces.IClickViewListener;
import com.jalsaria.view.ChannelView;

public class TitleChannelView extends LinearLayout implements IClickViewListener {
	
	public static final int TITLE_HEIGHT = 24;
	private TextView chTitle = null;
	private ChannelView chView = null;
	private int titleHeight = 0;
	
	public TitleChannelView(Context context) {
		super(context);
		this.setOrientation(VERTICAL);
		
		chTitle = new TextView(context);
		chTitle.setBackgroundColor(Color.BLACK);
		chTitle.setTextColor(Color.WHITE);
		chTitle.setGravity(Gravity.CENTER);
		chTitle.setTextSize(14);

		// This must run before the layout params below, which read titleHeight.
		getTextHeight();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, titleHeight);
		this.addView(chTitle, params);
	}
	
	private void getTextHeight () {
		TextPaint textPaint = new TextPaint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(14);
		Rect bounds = new Rect();
		textPaint.getTextBounds("CH", 0, 2, bounds);
		// The height is the measured height of the sample text at size 14, plus 4 pixels of
		// padding; bounds from -10 to 0 give 10, then 14.
		titleHeight = bounds.bottom - bounds.top ;
		titleHeight += 4;//add 2 upper and 2 lower
	}
	
	public void setTitle(String title) {
		chTitle.setText(title);
	}
	
	public void setChannelView(ChannelView chView) {
		// Registers this view as the channel view's callback, so its taps reach onClick and
		// onLongClick here and are fired again as this layout's own clicks.
		chView.setOnClickCallback(this);
		this.chView = chView;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0);
		params.weight = 1;
		this.addView(chView, params);
	}

	public void removeChView () {
		this.removeView(chView);
	}
	
	public ChannelView getChView () {
		return chView;
	}

	@Override
	public void onClick(View view) {
		this.performClick();		
	}

	@Override
	public void onLongClick(View view) {
		this.performLongClick();
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		// chView stays null until setChannelView runs, hence the check.
		if(chView!=null){
			chView.setVisibility(visibility);
		}
	}
	

	@Override
	public void setAlpha(float alpha) {
		super.setAlpha(alpha);
		
		if(chView!=null){
			// Only the exact alphas 0.1 and 1.0 change the channel view's visibility; any other
			// alpha leaves it as it was.
			if(alpha==0.1f){
				chView.setVisibility(View.INVISIBLE);
			}
			
			if(alpha==1.0){
				chView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void setTimeZoneOffset(long time) {
		chView.setTimeZoneOffset(time);
	}
	
}
