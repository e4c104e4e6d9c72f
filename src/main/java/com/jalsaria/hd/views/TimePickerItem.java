/*
 * A compound layout widget that shows a number as two digits in an EditText, stepped up and down
 * by a plus and a minus button and wrapping within 0 to limit-1. onFinishInflate finds the child
 * views by id and attaches the click listeners, so the inflated layout must contain all three.
 * setCurrentValue and both clicks refresh the shown text through setText.
 */
package com.jalsaria.hd.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.jalsaria.hd.droidguard.ui.R;

public class TimePickerItem extends LinearLayout {

	// Values wrap around within 0..limit-1
	private int limit = 60;
	private int value = 0;

	private ImageButton plusBtn;
	private ImageButton minusBtn;
	private EditText text;

	public TimePickerItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();

		plusBtn = (ImageButton) findViewById(R.id.time_plus);
		minusBtn = (ImageButton) findViewById(R.id.time_minus);
		text = (EditText) findViewById(R.id.time_num);

		plusBtn.setOnClickListener(plusClickListener);
		minusBtn.setOnClickListener(minusClickListener);
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setCurrentValue(int v) {
		// v is not checked against limit; with limit 60, a value of 75 goes straight to 0 on the
		// next plus click.
		value = v;
		setText();
	}

	public int getValue() {
		return value;
	}

	private OnClickListener minusClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			value--;
			if (value < 0)
				value = limit - 1;
			setText();
		}
	};

	private OnClickListener plusClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			value++;
			if (value >= limit)
				value = 0;
			setText();
		}
	};

	private void setText() {
		// %02d pads single digits, so 5 is shown as 05.
		String t = String.format("%02d", value);
		text.setText(t);
	}
}
