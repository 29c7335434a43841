package obravia.helper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base receiver for Android Cloud to Device Messaging (C2DM).
 * Subclasses get the registration id in onAccountRegistered and the pushed messages in onPushReceived.
 */
public abstract class C2DMHelper extends BroadcastReceiver {
	private static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String GSF_PACKAGE = "com.google.android.gsf";

	/**
	 * asks the C2DM service for a registration id; the answer comes in as a REGISTRATION broadcast
	 * 
	 * @param context
	 * @param senderId	the sender account / project id
	 */
	public static void register(Context context, String senderId) {
		Intent registrationIntent = new Intent(ACTION_REGISTER);
		registrationIntent.setPackage(GSF_PACKAGE);
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		registrationIntent.putExtra("sender", senderId);
		context.startService(registrationIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			if (registrationId != null)
				onAccountRegistered(context, registrationId);
		} else if (ACTION_RECEIVE.equals(action)) {
			onPushReceived(context, intent);
		}
	}

	/**
	 * called when the device got its registration (push) id
	 */
	protected abstract void onAccountRegistered(Context context, String pushId);

	/**
	 * called when a push message arrives
	 */
	protected abstract void onPushReceived(Context context, Intent intent);
}
