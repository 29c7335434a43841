/*
 * Handles push messaging through the C2DM helper base class: init registers the device with a
 * sender id, and the callbacks that follow either report the new push id to the API or turn a
 * pushed "message" into a notification. Notifications open the splash screen when tapped and carry
 * sound, a red blinking light and vibration.
 */
package be.obravia.smstiming.system;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import obravia.helper.C2DMHelper;
import obravia.util.Logcat;
import obravia.util.Res;

import be.obravia.smstiming.ui.launcher.view.SplashActivity;
import be.obravia.smstiming.web.api.ApiException;

public class C2DMHandler extends C2DMHelper{

	public static void init(Context context, String senderId){
		C2DMHelper.register(context, senderId);
	}

	@Override
	protected void onAccountRegistered(Context context, final String pushId) {         
		//send the push id to the backend
		new Thread() {
			public void run(){
				try {
					ApplicationController.instance().getApiService().updatePushId(pushId);
				} catch (ApiException e) {
					Logcat.e("API", "Push id error: " + e.getExceptionType().toString());
				}
			}
		}.start();
    }	

	@Override
	protected void onPushReceived(Context context, Intent intent){
		String action = intent.getExtras().getString("action");
	    // Pushes whose action extra is anything other than "message" are ignored.
	    if ("message".equals(action)) {
	    	// Ids fall between 0 and 999, so most messages get their own notification; two that
	    	// draw the same id replace each other.
	    	handleMessage(context, intent, (int)(Math.random()*1000));
	    }
	}

	private void handleMessage(Context context, Intent intent, int id) {
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    	// The title is always the app name resource; only the text comes from the "message" extra.
    	String contentTitle = context.getString(Res.string("app_name"));
    	String contentText = intent.getStringExtra("message");

        Notification notification = new Notification(Res.drawable("ic_launcher"), contentTitle, System.currentTimeMillis()); 
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        // Request code 0 and flags 0 give every notification the same launch intent for the splash
        // screen.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.ledARGB = Color.RED;
        // The red light blinks 100 ms on and 100 ms off.
        notification.ledOnMS = 100;
        notification.ledOffMS = 100;
        // Pattern in ms: wait 250, vibrate 250, wait 250, vibrate 250.
        notification.vibrate = new long[]{250, 250, 250, 250};
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(id, notification);
    }
}
