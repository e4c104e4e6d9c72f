/*
 * Shows the event list kept in GlobalSetting, lets the user page backward and forward, filter it,
 * and pick an event that is passed to the selected window's player controller before this screen
 * closes. Requests go through the shared DVRHttpCmder. Its results come back through the listener
 * methods, which post messages to EventListUIHandler, so list and dialog changes run on the
 * handler's thread, and each handled message closes the loading dialog. Filtering first fetches
 * the playback time range, then shows EventFilterDialog. Applying a condition either filters the
 * local list or asks the device for a filtered list, depending on the login info.
 */
package com.jalsaria.hd.droidguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.constants.ErrorDefine;
import com.jalsaria.constants.ErrorEnum;
import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.hd.constant.AppSetting;
import com.jalsaria.hd.contollers.DVRPlayerController;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.hd.listener.IEventFilterActionListener;
import com.jalsaria.hd.views.EventFilterDialog;
import com.jalsaria.model.EventFilterCondition;
import com.jalsaria.model.EventInfo;
import com.jalsaria.model.EventList;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.interfaces.IEventFilterListener;
import com.jalsaria.utils.interfaces.IEventListListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EventListActivity extends Activity implements IEventListListener, IEventFilterListener, IEventFilterActionListener {
	/**
	 * Message codes sent to EventListUIHandler; each one selects the UI update to run in
	 * handleMessage.
	 */
	private final static int HANDLER_UPDATE_EVENTLIST = 0;
	private final static int HANDLER_NO_EVENT_ITEM = 1;
	private final static int HANDLER_UPDATE_EVENT_FAILED = 2;
	private final static int HANDLER_GET_PBTIME_SUCCESS = 3;
	
	private LayoutInflater inflater;
	private EventAdapter adapter;
	private ListView listView;
	
	private ProgressDialog loadingDialog = null;
	DVRHttpCmder httpCmder = null;
	EventList eventList = null;
	AppSetting setting = null;
	/**
	 * Blocks repeated filter taps while the playback-time request is pending; only
	 * onGetPBTimeMessage clears it.
	 */
	private boolean bHasClickFilter;
	
	/**
	 * The row index goes straight into eventList.getEvents(), which relies on the adapter showing
	 * eventList's own list; each setEvents call in this class keeps the two the same.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adpaterView, View itemView, int index, long viewID) {
			EventInfo selectedEvent = eventList.getEvents().get(index);
			// The cast requires the selected window's controller to be a DVRPlayerController.
			DVRPlayerController controller = (DVRPlayerController)(setting.getSelectedWindow().getController());
			controller.onClickAnEvent(selectedEvent);
			finish();
		}
    };
    
    private EventFilterDialog filterDialog = null;
    /**
     * Null until the user applies a filter; later it is reapplied to each fetched page and handed
     * to the filter dialog as its starting condition.
     */
    private EventFilterCondition currentCondition = null;
    
    private Handler handler = new EventListUIHandler(this);
    
    /**
     * Holds the activity through a WeakReference so that a queued message does not keep a finished
     * activity reachable.
     */
    static class EventListUIHandler extends Handler {
        WeakReference<EventListActivity> mTarget; 

        EventListUIHandler(EventListActivity target) { 
          mTarget = new WeakReference<EventListActivity>(target);
        }

    		@Override
    		public void handleMessage(Message message) {
    			EventListActivity target = mTarget.get();
    			switch (message.what) {
    			case HANDLER_UPDATE_EVENTLIST:
    				target.onGetUpdateEventListMessage((EventList)message.obj);
    				break;
    			case HANDLER_NO_EVENT_ITEM:
    				target.onGetNoEventItemMessage();
    				break;
    			// arg1 carries an ErrorEnum ordinal set in onGetEventListFailed, and ErrorDefine
    			// turns it into the alert text.
    			case HANDLER_UPDATE_EVENT_FAILED: {
    				String msg = ErrorDefine.getInstance().getErrorMsg(message.arg1);
    				target.ShowAlertDialog(msg, 
    						target.getResources().getString(R.string.Text_RESULT));
    				break;
    			}
    			case HANDLER_GET_PBTIME_SUCCESS:
    				target.onGetPBTimeMessage();
    				break;
    			}
    			// Runs after every message kind, so the spinner started by any button is dismissed
    			// once its reply is handled.
    			target.closeLoading();
    		}
    }
    
	private void initUI() {
		// The adapter wraps eventList's list directly, so eventList must already be set, which
		// onCreate does before calling this.
		adapter = new EventAdapter(this, R.layout.eventlist_item, eventList.getEvents());		
		listView = (ListView)findViewById(R.id.eventlist);
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(adapter);
		
		// The filter button is only made visible here when the app setting supports event
		// filtering.
		if(setting.isSupportEventFilter()) {
			Button btn = (Button)findViewById(R.id.eventFilter);
			btn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		setContentView(R.layout.eventlist);
		
		inflater = LayoutInflater.from(this);
		
		// This screen depends on GlobalSetting already holding the app setting, the commander and
		// the event list; it registers for list results before building the UI.
		setting = (AppSetting)(GlobalSetting.getInstance().getAppSetting());
		httpCmder = GlobalSetting.getInstance().getHttpCmder();
		httpCmder.setEventListListener(this);
		
		eventList = GlobalSetting.getInstance().getEventList();
		
		initUI();
	}

	@Override
	public void onStart() {
		super.onStart();
		DebugMessage.getInstance().debug(getClass().getName() + " : onStart()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugMessage.getInstance().debug(getClass().getName() + " : onResume()", DebugMessage.DEBUG_ACTIVITY);
	}

	@Override
	public void onPause() {
		DebugMessage.getInstance().debug(getClass().getName() + " : onPause()", DebugMessage.DEBUG_ACTIVITY);
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		DebugMessage.getInstance().debug(getClass().getName() + " : onStop()", DebugMessage.DEBUG_ACTIVITY);
		
		// Clearing the shared list and commander and then finishing means the screen cannot resume
		// after leaving the foreground; a new launch needs both set again.
		GlobalSetting.getInstance().setEventList(null);
		GlobalSetting.getInstance().setHttpCmder(null);
		
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugMessage.getInstance().debug(getClass().getName() + " : onDestroy()", DebugMessage.DEBUG_ACTIVITY);
	}
	
	public void onClickClose(View v) {
		finish();
	}
	
	public void onClickEventPrev(View v) {
		// Shows an indeterminate, cancelable progress dialog and asks for the previous page; the
		// result arrives through onGetUpdateEventList or onGetEventListFailed.
		loadingDialog = ProgressDialog.show(EventListActivity.this, "", 
				"Waiting...", true, true);
		httpCmder.getEventList(DVRHttpCmder.EVENT_PRE);
	}
	
	public void onClickEventNext(View v) {
		loadingDialog = ProgressDialog.show(EventListActivity.this, "", 
				"Waiting...", true, true);
		httpCmder.getEventList(DVRHttpCmder.EVENT_NEXT);
	}
	
	public void onClickEventFilter(View v) {
		if(bHasClickFilter) {
			return;
		}
		bHasClickFilter = true;
		loadingDialog = ProgressDialog.show(EventListActivity.this, "", 
				"waiting...", true, true);
		
		
		// The filter listener is registered just before the request so that onGetPBTime reaches
		// this activity.
		httpCmder.setEventFilterListener(this);
		httpCmder.getPBTime(true);
	}
	
	/**
	 * Keeps its own showEvents reference, which getCount and getView read, so setEvents swaps the
	 * shown list without changing ArrayAdapter's internal list.
	 */
	private class EventAdapter extends ArrayAdapter<EventInfo> {
        private ArrayList<EventInfo> showEvents;
        
		public EventAdapter(Context context, int textViewResourceId,
				List<EventInfo> objects) {
			super(context, textViewResourceId, objects);
			
			// The cast requires the list passed in to be an ArrayList.
			showEvents = (ArrayList<EventInfo>)objects;
		}
		
		public void setEvents(ArrayList<EventInfo> objects) {
			showEvents = objects;
			notifyDataSetChanged();
		}
		
        public int getCount() {
            return showEvents.size();
        }
        
        /**
         * Reuses convertView when one is given and inflates a new row otherwise; a null entry
         * yields a null view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            EventInfo aEvent = showEvents.get(position);
            
            if (aEvent == null) {
                v = null;
            } else {
            		v = convertView;
                if (v == null) {
                    v = inflater.inflate(R.layout.eventlist_item, null);
                }
                
                ImageView eventImage = (ImageView)v.findViewById(R.id.event_icon);
                TextView eventTime = (TextView)v.findViewById(R.id.event_time);
                TextView eventch = (TextView)v.findViewById(R.id.event_ch);
                
                // The type letter chooses the icon: 'A' alarm, 'L' video loss, 'M' motion.
                switch(aEvent.getType()) {
                case 'A':
                	eventImage.setImageResource(R.drawable.alarm);
                	break;
                	
                case 'L':
                	eventImage.setImageResource(R.drawable.videoloss);
                	break;
                	
                case 'M':
                	eventImage.setImageResource(R.drawable.motion);
                	break;
                default:
                	break;
                }
                
                eventTime.setText(aEvent.getDisplayDate());
                // For example, channel 3 is shown as "CH 3".
                eventch.setText("CH "+aEvent.getCH());
            }
            return v;
        }
	}
	
	/**
	 * Left empty; this screen only uses the update callback.
	 */
	@Override
	public void onGetEventList(EventList pEvents) {		
	}
	
	@Override
	public void onGetUpdateEventList(EventList pEvents) {		
		Message msg = new Message();
		msg.what = HANDLER_UPDATE_EVENTLIST;
		msg.obj = pEvents;
		handler.sendMessage(msg);
	}
	
	/**
	 * If the device cannot filter on its side, the current condition (null when none has been
	 * applied) is run locally on each new page. The list is then scrolled back to the top.
	 */
	private void onGetUpdateEventListMessage(EventList pEvents) {
		this.eventList = pEvents;
		if(!httpCmder.getLoginInfo().isSupportRealEventFilter()) {
			eventList.setFilterCondition(currentCondition);
			eventList.runFilter();
		}
		
		adapter.setEvents(pEvents.getEvents());
		listView.setSelection(0);
	}

	@Override
	public void onGetEventListFailed(int error) {
		Message msg = new Message();
		switch (error) {
		case EventList.ERROR_NO_ITEM:
			msg.what = HANDLER_NO_EVENT_ITEM;			
			break;
		default:
			msg.what = HANDLER_UPDATE_EVENT_FAILED;
			msg.arg1 = ErrorEnum.ERROR_NON_SUCCESS.ordinal();
			break;
		}		
		handler.sendMessage(msg);
	}
	
	private void onGetNoEventItemMessage() {
		ShowAlertDialog(getResources().getString(R.string.Text_No_Event), 
				getResources().getString(R.string.Text_RESULT));
	}

	@Override
	public void onGetPBTime(long pBTimeStart, long pBTimeEnd) {
		filterDialog = new EventFilterDialog(this, httpCmder, pBTimeStart , pBTimeEnd);
		filterDialog.setCondition(currentCondition);
		filterDialog.setListener(this);
		
		handler.sendEmptyMessage(HANDLER_GET_PBTIME_SUCCESS);
	}
	
	private void onGetPBTimeMessage() {
		bHasClickFilter = false;
		filterDialog.showDialog();
	}

	@Override
	public void onClickCancel() {
		filterDialog = null;
	}

	@Override
	public void onClickApply(EventFilterCondition filterCondition) {
		currentCondition = filterCondition;
		
		if(!httpCmder.getLoginInfo().isSupportRealEventFilter()) {
			eventList.setFilterCondition(currentCondition);
			eventList.runFilter();
			adapter.setEvents(eventList.getEvents());
		}
		else {
			loadingDialog = ProgressDialog.show(EventListActivity.this, "", 
					"waiting...", true, true);
			httpCmder.getEventListByFilter(currentCondition);
		}
		
	}
	
	private void closeLoading() {
		// The null check is needed because messages can arrive when no progress dialog was ever
		// created.
		if(loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	private void ShowAlertDialog(String message, String title) {
		AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
		infoDialog.setTitle(title);
		infoDialog.setMessage(message);
		// The OK button's listener does nothing, so tapping it only dismisses the alert.
		infoDialog.setPositiveButton(getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		infoDialog.show();
	}
}
