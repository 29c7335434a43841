/*
 * Stand-in for com.google.android.gcm.GCMRegistrar of Google's GCM client library (gcm.jar, not served by
 * any registry). GCM is a push service: this is a plain stand-in with no Google service behind it.
 *
 * register() does on the phone what Google's service would: it hands out a registration id
 * ("APA91-" + a random UUID), stores it in the app's SharedPreferences file "gcm" (key "regId") and
 * broadcasts to the app (package set) the intent "com.google.android.c2dm.intent.REGISTRATION" with extra
 * "registration_id" -- or with extra "error" = "INVALID_SENDER" when no sender id is given. The app's
 * GCMBroadcastReceiver (declared in its manifest for that action) passes it on to its GCMIntentService,
 * whose GCMBaseIntentService calls onRegistered / onError.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final String PREFS_FILE = "gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** the stand-in serves every device */
	public static void checkDevice(Context context) {
	}

	/** the stand-in needs nothing from the manifest beyond the app's own receiver */
	public static void checkManifest(Context context) {
	}

	/** the stored registration id, "" when there is none */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
			intent.putExtra("error", "INVALID_SENDER");
		} else {
			String regId = "APA91-" + UUID.randomUUID();
			setRegistrationId(context, regId);
			intent.putExtra("registration_id", regId);
		}
		context.sendBroadcast(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}
}
