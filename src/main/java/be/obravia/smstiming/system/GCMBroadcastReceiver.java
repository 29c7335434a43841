/*
 * Tells the GCM broadcast receiver to pass incoming intents to this package's GCMIntentService.
 */
package be.obravia.smstiming.system;

import android.content.Context;

public class GCMBroadcastReceiver extends
		com.google.android.gcm.GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "be.obravia.smstiming.system.GCMIntentService";
	}
}
