/*
 * Builds and runs the event filter dialog. showDialog() fills the controls from the recorded range
 * and any earlier condition, and each check box switches its criterion's controls on or off. The
 * channel and time sub-dialogs write into selectedCH, startCal and endCal. On OK, makeCondition()
 * reads the ticks and those fields into a new EventFilterCondition for the listener; Cancel, back
 * or an outside tap calls onClickCancel instead. The control fields are assigned only in
 * showDialog(), so the other private methods work only after it has run.
 */
package com.jalsaria.hd.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.hd.listener.IEventFilterActionListener;
import com.jalsaria.model.EventFilterCondition;
import com.jalsaria.utils.DVRHttpCmder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lets the user filter the event list by channel, time range and event type. The constructor only
 * keeps its arguments, so it may run on any thread; showDialog() must run on the UI thread.
 * Times are handled in UTC, like the event times and the playback range.
 */
public class EventFilterDialog {
	private Activity activity;
	private DVRHttpCmder httpCmder;
	private IEventFilterActionListener listener = null;
	private EventFilterCondition condition = null;
	/**
	 * Playback range in milliseconds, converted once in the constructor; each showDialog() starts
	 * the time pickers from it.
	 */
	private long pbStartTime;
	private long pbEndTime;

	/**
	 * 1-based channel number. It is not reset between openings, so a condition with any channel
	 * shows the last picked channel, or 1 the first time.
	 */
	private int selectedCH = 1;
	private Calendar startCal;
	private Calendar endCal;
	/**
	 * Formats the button text; the constructor sets it to UTC so the text matches the UTC
	 * calendars.
	 */
	private SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	private CheckBox chCheck;
	private Button chBtn;
	private CheckBox timeCheck;
	private Button startTimeBtn;
	private Button endTimeBtn;
	private CheckBox typeCheck;
	private RadioGroup typeRadio;

	/**
	 * @param pbStart start of the recorded range in seconds
	 * @param pbEnd end of the recorded range in seconds
	 */
	public EventFilterDialog(Activity activity, DVRHttpCmder httpCmder, long pbStart, long pbEnd) {
		this.activity = activity;
		this.httpCmder = httpCmder;
		// Seconds to milliseconds, e.g. 90 becomes 90000.
		this.pbStartTime = pbStart * 1000L;
		this.pbEndTime = pbEnd * 1000L;
		postFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * The condition to show when the dialog opens; null starts with no filter.
	 */
	public void setCondition(EventFilterCondition condition) {
		this.condition = condition;
	}

	public void setListener(IEventFilterActionListener listener) {
		this.listener = listener;
	}

	public void showDialog() {
		View view = LayoutInflater.from(activity).inflate(R.layout.event_filter, null);
		chCheck = (CheckBox) view.findViewById(R.id.EventFilter_ChannelCheck);
		chBtn = (Button) view.findViewById(R.id.EventFilter_CHBtn);
		timeCheck = (CheckBox) view.findViewById(R.id.EventFilter_TimeCheck);
		startTimeBtn = (Button) view.findViewById(R.id.EventFilter_StartTime);
		endTimeBtn = (Button) view.findViewById(R.id.EventFilter_EndTime);
		typeCheck = (CheckBox) view.findViewById(R.id.EventFilter_TypeCheck);
		typeRadio = (RadioGroup) view.findViewById(R.id.EventFilter_TypeRadio);

		// Fresh UTC calendars on each opening, so times picked in an earlier dialog are dropped
		// unless the condition carries them.
		startCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		startCal.setTimeInMillis(pbStartTime);
		endCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		endCal.setTimeInMillis(pbEndTime);
		int typeId = R.id.EventFilter_RadioMotion;

		// The check boxes are ticked here, before their listeners are attached, so no
		// updateEnabled() runs yet.
		if (condition != null) {
			if (condition.getSelectedCH() != EventFilterCondition.ANY_CH) {
				selectedCH = condition.getSelectedCH();
				chCheck.setChecked(true);
			}
			if (condition.getSelectedStartCal() != null && condition.getSelectedEndCal() != null) {
				startCal.setTimeInMillis(condition.getSelectedStartCal().getTimeInMillis());
				endCal.setTimeInMillis(condition.getSelectedEndCal().getTimeInMillis());
				timeCheck.setChecked(true);
			}
			switch (condition.getSelectedType()) {
			// 'M' and any unlisted type keep the motion button selected; e.g. 'L' selects video
			// loss.
			case 'A':
				typeId = R.id.EventFilter_RadioAlarm;
				break;
			case 'L':
				typeId = R.id.EventFilter_RadioVideoLoss;
				break;
			default:
				break;
			}
			// The box is ticked for every type but 'N', so a condition of 'M' shows motion
			// selected and ticked.
			typeCheck.setChecked(condition.getSelectedType() != EventFilterCondition.ANY_TYPE);
		}
		typeRadio.check(typeId);

		chBtn.setText("CH " + selectedCH);
		startTimeBtn.setText(postFormater.format(startCal.getTime()));
		endTimeBtn.setText(postFormater.format(endCal.getTime()));

		chCheck.setOnCheckedChangeListener(checkListener);
		timeCheck.setOnCheckedChangeListener(checkListener);
		typeCheck.setOnCheckedChangeListener(checkListener);
		// Needed once by hand because the setChecked calls above ran without a listener.
		updateEnabled();

		chBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showChannelSelector();
			}
		});
		startTimeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTimeSelector(startCal, startTimeBtn);
			}
		});
		endTimeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTimeSelector(endCal, endTimeBtn);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.Btn_Filter));
		builder.setView(view);
		// Only OK builds a condition, and makeCondition() reads the controls as they are at that
		// moment.
		builder.setPositiveButton(activity.getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onClickApply(makeCondition());
				}
			}
		});
		builder.setNegativeButton(activity.getResources().getString(R.string.Btn_Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onClickCancel();
				}
			}
		});
		// Back or an outside tap cancels the dialog; this reports it the same way as the Cancel
		// button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onClickCancel();
				}
			}
		});
		builder.show();
	}

	/**
	 * Shared by all three check boxes; any tick change recomputes the state of every control.
	 */
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			updateEnabled();
		}
	};

	/**
	 * Each criterion's controls work only while its check box is ticked.
	 */
	private void updateEnabled() {
		chBtn.setEnabled(chCheck.isChecked());
		startTimeBtn.setEnabled(timeCheck.isChecked());
		endTimeBtn.setEnabled(timeCheck.isChecked());
		typeRadio.setEnabled(typeCheck.isChecked());
		// Disabling a RadioGroup does not reach its children, so each radio button is set as well.
		for (int i = 0; i < typeRadio.getChildCount(); i++) {
			typeRadio.getChildAt(i).setEnabled(typeCheck.isChecked());
		}
	}

	/**
	 * Unticked criteria become "any": channel -1, type 'N', no time range.
	 */
	private EventFilterCondition makeCondition() {
		// Unticking does not clear selectedCH, so ticking again brings back the same channel.
		int ch = chCheck.isChecked() ? selectedCH : EventFilterCondition.ANY_CH;
		Calendar start = null;
		Calendar end = null;
		if (timeCheck.isChecked()) {
			// Copies, so the returned condition does not share the calendars the time pickers
			// write into.
			start = (Calendar) startCal.clone();
			end = (Calendar) endCal.clone();
		}
		char type = EventFilterCondition.ANY_TYPE;
		if (typeCheck.isChecked()) {
			// With the box ticked but no radio button checked, the type stays 'N'.
			switch (typeRadio.getCheckedRadioButtonId()) {
			case R.id.EventFilter_RadioMotion:
				type = 'M';
				break;
			case R.id.EventFilter_RadioAlarm:
				type = 'A';
				break;
			case R.id.EventFilter_RadioVideoLoss:
				type = 'L';
				break;
			default:
				break;
			}
		}
		return new EventFilterCondition(ch, type, start, end);
	}

	/**
	 * Lists "CH 1" to "CH n" for the logged-in device; a tap picks that channel.
	 */
	private void showChannelSelector() {
		View view = LayoutInflater.from(activity).inflate(R.layout.event_filter_ch_selector, null);
		ListView chList = (ListView) view.findViewById(R.id.EventFilter_ChSelector);
		ArrayList<String> names = new ArrayList<String>();
		// The channel count comes from the login info held by httpCmder; a count of 0 gives an
		// empty list.
		int chNum = httpCmder.getLoginInfo().getChannelNum();
		for (int i = 1; i <= chNum; i++) {
			names.add("CH " + i);
		}
		chList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));

		final AlertDialog chDialog = new AlertDialog.Builder(activity).setView(view).create();
		chList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// List positions are 0-based and channels 1-based: position 0 is CH 1.
				selectedCH = position + 1;
				chBtn.setText("CH " + selectedCH);
				chDialog.dismiss();
			}
		});
		chDialog.show();
	}

	/**
	 * Date and time (24-hour) pickers set to cal; OK writes the picked values back to cal and the
	 * button text. Seconds are kept.
	 */
	private void showTimeSelector(final Calendar cal, final Button timeBtn) {
		View view = LayoutInflater.from(activity).inflate(R.layout.event_filter_time_selector, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.EventFilter_date);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.EventFilter_time);
		// The pickers start from the calendar's UTC fields, not from local time.
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setPositiveButton(activity.getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The picked fields count as UTC because cal is a UTC calendar. The five-argument
				// set leaves seconds and milliseconds as they were, and cal is startCal or endCal
				// itself, so the change is what makeCondition() later reads.
				cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				timeBtn.setText(postFormater.format(cal.getTime()));
			}
		});
		// Cancel leaves cal and the button text unchanged.
		builder.setNegativeButton(activity.getResources().getString(R.string.Btn_Cancel), null);
		builder.show();
	}
}
