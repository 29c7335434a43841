/*
 * Receives GCM callbacks: a registration reports the new id to the API, an unregistration clears
 * it with an empty id, and each message becomes a notification that opens the splash screen. After
 * notifying, it reloads all customer data when a logged-in user is stored locally. Errors are only
 * logged.
 */
package be.obravia.smstiming.system;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import obravia.helper.XMLConfigHelper;
import obravia.util.Logcat;
import obravia.util.Res;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.ui.launcher.view.SplashActivity;
import be.obravia.smstiming.web.api.ApiException;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected void onError(Context context, String errorId) {
		
		Log.i("gcm", "on Error " + errorId);
		
	}

	
	@Override
	protected void onMessage(Context context, Intent intent) {

		// Ids fall between 0 and 999, so most messages stay as separate notifications; equal ids
		// replace each other.
		handleMessage(context, intent, (int)(Math.random()*1000));
		
		Log.i("gcm", "notification received: " + intent.toString());
		
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		
        //register device on backend
        try {
        	// Called directly, unlike C2DMHandler, which starts its own thread for the same API
        	// call.
        	ApplicationController.instance().getApiService().updatePushId(regId);
		} catch (ApiException e) {
			Logcat.e("gcm", "Push id error: " + e.getExceptionType().toString());
		}

		
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		
		//unregister device on backend
        try {
        	// An empty push id tells the API this device no longer receives pushes.
        	ApplicationController.instance().getApiService().updatePushId("");
		} catch (ApiException e) {
			Logcat.e("gcm", "Push id unregistered.");
		}
	}

	private void handleMessage(Context context, Intent intent, int id) {
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    	// The title comes from the companyname config entry and the text from the "alert" extra,
    	// not the "message" extra used by C2DMHandler.
    	String contentTitle = XMLConfigHelper.getString("app", "companyname");
    	String contentText = intent.getStringExtra("alert");

        Notification notification = new Notification(Res.drawable("ic_launcher"), contentTitle, System.currentTimeMillis()); 
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.ledARGB = Color.RED;
        notification.ledOnMS = 100;
        notification.ledOffMS = 100;
        notification.vibrate = new long[]{250, 250, 250, 250};
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(id, notification);
        
        // The catch covers the database lookup and the API call, so a failure here leaves the
        // notification already shown and is only printed.
        try {	        
	        // reload customer data for a logged-in user
	        User user = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
	        		
			if (user != null && user.isLoggedIn()) {
				Log.d("gcm", "Will reload all customer data.");
				
				ApplicationController.instance().getApiService().getAllCustomerData(false);
			}
			
        } catch (Exception e) {
        	e.printStackTrace();
		}
		
    }
	
	public GCMIntentService() {
		// Uses the same c2dmsender config value that ApplicationController passes to GCMHelper as
		// the sender id.
		super(XMLConfigHelper.getString("obravia", "c2dmsender"));
	}
}
