/*
 * Shows one row per relay state received from the launching intent, and turns a relay on or off
 * through the shared DVRHttpCmder. Tapping a row's toggle records which button and index were
 * tapped, opens a progress dialog and sends the opposite state. The commander reports back through
 * onSetRelayoutSuccess or onSetRelayoutFailed. Each of these posts a message to RelayoutUIHandler,
 * and the handler's handleMessage flips the stored state and icon, or shows an alert, and then
 * closes the dialog. Only one pending request is tracked, because currentToggle and currentIndex
 * hold just the latest tap.
 */
package com.jalsaria.hd.droidguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaria.constants.GlobalSetting;
import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.system.DebugMessage;
import com.jalsaria.utils.DVRHttpCmder;
import com.jalsaria.utils.interfaces.IRelayoutActionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RelayoutActivity extends Activity implements IRelayoutActionListener {
    
    /**
     * Message codes that the two commander callbacks post and RelayoutUIHandler switches on.
     */
    private static final int HANDLER_SET_SUCCESS = 0;
    private static final int HANDLER_SET_FAILED = 1;
    
    /**
     * Relay states, one per row, where row index equals relay index; 0 shows as off and any other
     * value as on.
     */
    ArrayList<Integer> relayouts = null;
    /**
     * Commander taken from GlobalSetting in onCreate; onStop clears the global copy.
     */
    DVRHttpCmder httpCmder = null;
    private LayoutInflater inflater = null;
    private RelayoutAdapter listAdapter;
    private ListView listView = null;
    private ProgressDialog loadingDialog = null;
    /**
     * Button and index of the most recent tap, read later by onGetSetSuccessMessage; a second tap
     * before the reply overwrites both.
     */
    private ImageButton currentToggle = null;
    private int currentIndex = 0;
    /**
     * Created with the activity, so queued messages are handled on the main thread where views may
     * be touched.
     */
    private Handler handler = new RelayoutUIHandler(this);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.relayout);
        
        inflater = LayoutInflater.from(this);
        
        httpCmder = GlobalSetting.getInstance().getHttpCmder();
        Intent i = this.getIntent();
        // The intent must carry extras holding an ArrayList<Integer> under "relayout"; with no
        // extras getExtras() is null and this line throws.
        relayouts = (ArrayList<Integer>)i.getExtras().getSerializable("relayout");
        
        listView = (ListView) findViewById(R.id.relayList);
        // The adapter is backed by this same list, so relayouts.set on success changes what later
        // row bindings read.
        listAdapter = new RelayoutAdapter (this, R.layout.relayout_item, relayouts);
        listView.setAdapter(listAdapter);
    }
    
    @Override
    public void onStart () {
        super.onStart();
        DebugMessage.getInstance().debug(getClass().getName() + " : " + "onStart()", DebugMessage.DEBUG_ACTIVITY);
    }
    
    @Override
    public void onResume () {
        super.onResume();
        DebugMessage.getInstance().debug(getClass().getName() + " : " + "onResume()", DebugMessage.DEBUG_ACTIVITY);
    }
    
    @Override
    public void onPause () {
        DebugMessage.getInstance().debug(getClass().getName() + " : " + "onPause()", DebugMessage.DEBUG_ACTIVITY);
        super.onPause();
    }
    
    @Override
    public void onStop () {
        super.onStop();
        DebugMessage.getInstance().debug(getClass().getName() + " : " + "onStop()", DebugMessage.DEBUG_ACTIVITY);
        // Leaving the screen clears the shared commander and ends the activity, so it cannot be
        // resumed from the back stack.
        GlobalSetting.getInstance().setHttpCmder(null);
        finish();
    }
    
    @Override
    public void onDestroy () {
        super.onDestroy();
        DebugMessage.getInstance().debug(getClass().getName() + " : " + "onDestroy()", DebugMessage.DEBUG_ACTIVITY);
    }
    
    public void onClickClose (View view) {
        this.finish();
    }
    
    /**
     * The stored state is left unchanged here and is only flipped once the commander reports
     * success.
     */
    private void onClickRelayoutToggle (final int i, View v) {
        System.out.println("toggle " + i);
        currentToggle = (ImageButton) v;
        currentIndex = i;
        // Indeterminate and cancelable; cancelling hides the dialog but does not stop the request.
        loadingDialog = ProgressDialog.show (this, "", "Waiting...", true, true);
        // The listener is registered before the command is sent, so the result comes back to this
        // activity.
        httpCmder.setRelayoutListener (this);
        // Sends the opposite of the stored state; for example, 0 sends 1, and 1 or 3 sends 0.
        if (relayouts.get(i) == 0) {
            httpCmder.setRelayout(i, 1);
        } else {
            httpCmder.setRelayout(i, 0);
        }
    }
    
    /**
     * Only posts a message, leaving the list and view changes to the handler.
     */
    public void onSetRelayoutSuccess () {
        handler.sendEmptyMessage(HANDLER_SET_SUCCESS);
    }
    
    private void onGetSetSuccessMessage () {
        // Repeats the flip that was sent. If the stored value is 0, it becomes 1 and shows
        // switchon; any other value becomes 0 and shows switchoff.
        Integer iStat = relayouts.get (currentIndex);
        if (iStat == 0) {
            relayouts.set(currentIndex, 1);
            currentToggle.setImageResource(R.drawable.switchon);
        } else {
            relayouts.set(currentIndex, 0);
            currentToggle.setImageResource(R.drawable.switchoff);
        }
    }
    
    public void onSetRelayoutFailed () {
        handler.sendEmptyMessage(HANDLER_SET_FAILED);
    }
    
    /**
     * Needs loadingDialog to be set, which only happens after a toggle tap.
     */
    private void closeLoading () {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    
    private void showAlertDialog (String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle (title);
        builder.setMessage (message);
        // The OK button has an empty listener, so pressing it just closes the alert.
        builder.setPositiveButton (getResources().getString(R.string.Btn_OK), new DialogInterface.OnClickListener () {
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.show();
    }
    
    /**
     * Binds each relay state to a row with a letter title and an on/off toggle.
     */
    private class RelayoutAdapter extends ArrayAdapter<Integer> {
        public RelayoutAdapter (Context context, int textViewResourceId,List<Integer> objects) {
            super(context, textViewResourceId, objects);
        }
        
        @Override
        public View getView (final int position, View convertView, ViewGroup parent) {
            Integer status = getItem (position);
            View v = convertView;
            // A null item yields no view for that row.
            if (status == null) {
                return null;
            } else {
                if (v == null) {
                    // Inflated without a parent, so a recycled convertView is reused as is.
                    v = inflater.inflate(R.layout.relayout_item, null);
                }
                TextView titleView = (TextView) v.findViewById(R.id.relay_title);
                // Letters count up from 'A'. Row 0 gives "Relayout A" and row 2 gives "Relayout
                // C"; rows past 25 run beyond 'Z'.
                char cSymbol = (char)(position + 'A');
                String title = "Relayout " + cSymbol;
                titleView.setText (title);
                ImageButton toggle = (ImageButton) v.findViewById(R.id.relay_toggle);
                if (status != 0) {
                    toggle.setImageResource(R.drawable.switchon);
                } else {
                    toggle.setImageResource(R.drawable.switchoff);
                }
                
                final int finalPos = position;
                // The listener is set again on every bind, so a recycled row always reports its
                // current position.
                toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickRelayoutToggle(finalPos, v);
                    }
                });
            }
            
            return v;
        }
    }

    /**
     * Static, and it holds the activity only weakly, so pending messages do not keep a finished
     * activity alive.
     */
    static class RelayoutUIHandler extends Handler {
        WeakReference<RelayoutActivity> mTarget;

        RelayoutUIHandler(RelayoutActivity target) {
            mTarget = new WeakReference<RelayoutActivity>(target);
        }

        @Override
        public void handleMessage(Message message) {
            RelayoutActivity target = mTarget.get ();
            switch (message.what) {
                case HANDLER_SET_SUCCESS:
                    target.onGetSetSuccessMessage ();
                    break;
                case HANDLER_SET_FAILED:
                    target.showAlertDialog ("Request failed.", "REQUEST RESULT");
                    break;
            }
            // Runs after either outcome, and also for any other message code, so the progress
            // dialog is closed once per reply.
            target.closeLoading ();
        }
    }
}
