/*
 * Receives push messages and turns each one into a status-bar notification that opens MainActivity
 * with the push's extras. The static gcmCounter serves as both the notification id and the
 * PendingIntent request code. It cycles through 0 to 9, so at most ten of these notifications
 * exist at once and the eleventh replaces the first.
 */
package com.jalsaria.hd.droidguard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalsaria.hd.droidguard.ui.R;
import com.jalsaria.system.DebugMessage;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Static, so it is shared by every instance of the service.
	 */
	private static int gcmCounter = 0;

	public GCMIntentService() {// declare your sender's id
		super("YOUR_GCM_SENDER_ID"); 
		Log.d("GCMBaseIntentService", "GCMIntentService init");
	}

	@Override
	protected void onError(Context context, String sError) {
		Log.d("GCMBaseIntentService", "Error: " + sError);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		DebugMessage.getInstance().debug("GCM message received.", DebugMessage.DEBUG_NOTIFICATION);
		// Logs the address, ch and time extras of the incoming push.
		DebugMessage.getInstance().debug("\naddress:" + intent.getStringExtra("address")
				+ "\nchannel:" + intent.getStringExtra("ch")
				+ "\npbTime:" + intent.getStringExtra("time"), DebugMessage.DEBUG_NOTIFICATION);
		
		dealWithRecvNotification(context, intent);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
	}
	
	private void dealWithRecvNotification(Context context, Intent intent) {	
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		
		int icon = R.drawable.notification;
		long when = System.currentTimeMillis();
		
		String tickerText = getResources().getString(R.string.show_notification);
		String message = intent.getStringExtra("msg");
		DebugMessage.getInstance().debug(message, DebugMessage.DEBUG_NOTIFICATION);
		Intent notificationIntent = new Intent(this, MainActivity.class);
		
		// SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
		// stacking a new one; the task is also kept out of recents.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //clear old
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		Bundle b = new Bundle();	
		// Every extra from the push, including address, ch, time and msg, is copied onto the
		// launch intent so that MainActivity can read them.
		b = intent.getExtras();
		notificationIntent.putExtras(b);
		
		// A separate request code per counter slot, together with FLAG_UPDATE_CURRENT, gives each
		// slot its own pending intent; reusing a slot replaces that slot's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, gcmCounter, notificationIntent, 
				            PendingIntent.FLAG_UPDATE_CURRENT);
		
		// For example, with ch "2" the title is the address followed by " @ CH2"; without ch it is
		// the address alone.
		String contentTitle = b.getString("address");
		if(b.getString("ch") != null) {
			contentTitle += " @ CH" + b.getString("ch");
		}
		String contentText = message;
		
		Notification notification = new NotificationCompat.Builder(this)
		.setTicker(tickerText)
		.setWhen(when)
		.setContentIntent(contentIntent)
		.setSmallIcon(icon)
		.setContentTitle(contentTitle)
		.setContentText(contentText).build();
		
		// Auto-cancel removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		// The post-increment posts under the old value: a counter of 9 posts id 9, becomes 10, and
		// the modulo wraps it to 0.
		mNotificationManager.notify(gcmCounter++, notification);
		gcmCounter %= 10;
	}
}
