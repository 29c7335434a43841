/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver of Google's GCM client library (gcm.jar, not
 * served by any registry). It passes every GCM intent it receives (REGISTRATION, RECEIVE) on to the app's
 * intent service named by getGCMIntentServiceClassName, with Context.startService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(intent);
	}

	/** default: GCMIntentService in the app's package */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
