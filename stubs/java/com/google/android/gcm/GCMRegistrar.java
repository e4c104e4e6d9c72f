// Stand-in for the push-registration helper com.google.android.gcm.GCMRegistrar, with only the
// members this project calls plus deliver(), which plays the push server's part for a message.
// The registration id is made here (no server), kept in the app's SharedPreferences and handed to
// the app's <package>.GCMIntentService, as the real library does by convention.
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public final class GCMRegistrar {
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Nothing to check: the stand-in works on any device. */
	public static void checkDevice(Context context) {
	}

	/** Nothing to check here; the manifest must still declare GCMIntentService (see the report). */
	public static void checkManifest(Context context) {
	}

	/**
	 * Makes a registration id (or keeps the one already stored), stores it so that
	 * getRegistrationId returns it at once, then starts the app's GCMIntentService with the
	 * registration intent, whose onRegistered gets the id.
	 */
	public static void register(Context context, String... senderIds) {
		String regId = getRegistrationId(context);
		if (regId.length() == 0) {
			regId = UUID.randomUUID().toString().replace("-", "");
			getPrefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		}
		Intent intent = serviceIntent(context, INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	/** The stored registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return getPrefs(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Delivers a push message: starts the app's GCMIntentService with a RECEIVE intent carrying
	 * the given extras (this app reads the Strings "address", "ch", "time" and "msg"), which it
	 * hands to onMessage. Returns the intent it started.
	 */
	public static Intent deliver(Context context, Bundle extras) {
		Intent intent = serviceIntent(context, INTENT_FROM_GCM_MESSAGE);
		intent.putExtras(extras);
		context.startService(intent);
		return intent;
	}

	private static Intent serviceIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		return intent;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
