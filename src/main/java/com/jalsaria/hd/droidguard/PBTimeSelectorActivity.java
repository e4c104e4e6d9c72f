/*
 * Lets the user pick a playback start moment inside a recorded span and hands it to the selected
 * window's player. onCreate reads a PBTime extra whose start and end are in seconds, keeps them as
 * milliseconds, and sets a UTC calendar to the end time. initUI seeds the date picker and the
 * hour, minute and second pickers from that calendar and shows both bounds formatted in UTC.
 * onClickOK reassembles the picked fields into the same calendar, checks them against the bounds,
 * and either shows an out-of-range dialog or passes the time in seconds to
 * DVRPlayerController.onSelectPBTime and finishes.
 */
package com.jalsaria.hd.droidguard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.contollers.DVRPlayerController;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.hd.model.PBTime;
import com.jalsaria.hd.views.TimePickerItem;
import com.jalsaria.system.DebugMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("InflateParams")
public class PBTimeSelectorActivity extends Activity{

	// components
	private TimePickerItem hourPicker = null;
	private TimePickerItem minPicker = null;
	private TimePickerItem secondPicker = null;
	private TextView startTimeText = null;
	private TextView endTimeText = null;
	private DatePicker datePicker = null;

	// local variables
	// time in millisecond
	private long startTime = 0;
	private long endTime = 0;
	private Date startDate = null;
	private Date endDate = null;
	private Calendar calendar = null;
	private SimpleDateFormat postFormater = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss", Locale.getDefault());

	// System Setting
	private AppSetting appSetting = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_pbtime);

		// initProperties
		Intent i = this.getIntent();
		// The extras and the PBTIME entry must be present; multiplying by 1000L makes the product
		// a long even if the PBTime fields are ints.
		PBTime pbTime = (PBTime) i.getExtras().getSerializable("PBTIME");
		startTime = pbTime.startTime * 1000L; // to millisecond
		endTime = pbTime.endTime * 1000L;// to millisecond
		startDate = new Date(startTime);
		endDate = new Date(endTime);
		// UTC is used both here and, in initUI, for the display format, so the pickers and the
		// texts show the same wall-clock fields as the bounds; the pickers start at the end of the
		// range.
		calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(endDate);
		
		// initUI
		initUI();
		
		// system setting
		appSetting = (AppSetting) GlobalSetting.getInstance().getAppSetting();
	}

	// init UI
	private void initUI() {
		// Must be set before the bounds are formatted below, or they would be shown in the
		// device's default zone.
		postFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		// init DatePicker
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		// DatePicker months are zero-based like Calendar.MONTH, so the value passes through
		// unchanged. onDateChangedListener is declared further down but, as a field initializer,
		// is already set when onCreate runs; it does nothing, so only the values read in onClickOK
		// matter.
		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
				onDateChangedListener);

		// init time text
		startTimeText = (TextView) findViewById(R.id.start_time);
		endTimeText = (TextView) findViewById(R.id.end_time);
		startTimeText.setText(postFormater.format(startDate));
		endTimeText.setText(postFormater.format(endDate));

		// init TimePicker
		LayoutInflater inflater = LayoutInflater.from(this);
		hourPicker = (TimePickerItem) inflater.inflate(
				R.layout.time_picker_item, null);
		minPicker = (TimePickerItem) inflater.inflate(
				R.layout.time_picker_item, null);
		secondPicker = (TimePickerItem) inflater.inflate(
				R.layout.time_picker_item, null);

		LinearLayout timeItemLayout = (LinearLayout) findViewById(R.id.timeItemLayout);
		TextView colonText = new TextView(this);
		colonText.setText(" : ");
		TextView colonText2 = new TextView(this);
		colonText2.setText(" : ");

		// set each time picker item
		timeItemLayout.addView(hourPicker);
		timeItemLayout.addView(colonText);
		timeItemLayout.addView(minPicker);
		timeItemLayout.addView(colonText2);
		timeItemLayout.addView(secondPicker);

		// set time limit
		hourPicker.setLimit(24);
		minPicker.setLimit(60);
		secondPicker.setLimit(60);

		// set current value
		hourPicker.setCurrentValue(calendar.get(Calendar.HOUR_OF_DAY));
		minPicker.setCurrentValue(calendar.get(Calendar.MINUTE));
		secondPicker.setCurrentValue(calendar.get(Calendar.SECOND));
	}

	@Override
	public void onStart() {
		super.onStart();
		DebugMessage.getInstance().debug(
				getClass().getName() + " : onStart()",
				DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(
				getClass().getName() + " : onResume()",
				DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	public void onPause() {
		DebugMessage.getInstance().debug(
				getClass().getName() + " : onPause()",
				DebugMessage.DEBUG_ACTIVITY);
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug(
				getClass().getName() + " : onStop()",
				DebugMessage.DEBUG_ACTIVITY);
		// close pop up window
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(
				getClass().getName() + " : onDestroy()",
				DebugMessage.DEBUG_ACTIVITY);
	}
	
	public void onClickCancel(View view){
		finish();
	}
	
	public void onClickOK(View view){
		// get date information
		int year = datePicker.getYear();
		int month = datePicker.getMonth();
		int day = datePicker.getDayOfMonth();
		
		// get time information
		int hour = hourPicker.getValue();
		int min = minPicker.getValue();
		int second = secondPicker.getValue();
		
		// set calendar to the select time
		calendar.set(year, month, day, hour, min, second);
		
		long selectedTime = calendar.getTimeInMillis();
		
		// check time range
		if(selectedTime < startTime || selectedTime > endTime){
			// alert choose error time
			showChooseErrorTimeDialog();
		}else{
			// playback from selected time
			DVRPlayerController controller = (DVRPlayerController) appSetting.getSelectedWindow().getController();
			// Divided back to seconds to match PBTime's unit; the selected window's controller
			// must be a DVRPlayerController or the cast fails.
			controller.onSelectPBTime(selectedTime / 1000);
			finish();
		}
	}

	// event
	private DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {

		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

		}

	};

	/**
	 * The OK button gets a null listener, so pressing it only dismisses the dialog.
	 */
	private void showChooseErrorTimeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("!");
		builder.setMessage(getResources().getString(
				R.string.Text_Out_Range));
		builder.setPositiveButton(getResources().getString(
				R.string.Btn_OK), null);
		builder.show();
	}
}
