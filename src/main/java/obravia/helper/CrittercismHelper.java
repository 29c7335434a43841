/*
 * Sets up Crittercism crash reporting and leaves lifecycle breadcrumbs for an activity. init
 * starts reporting only outside alpha builds and only with a non-empty app id. throwBreadcrumbs
 * records an onCreate crumb holding the activity class, the intent data and the extras. It then
 * registers pause and resume listeners that each log their own crumb.
 */
package obravia.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import obravia.app.IImprovedActivity;
import obravia.app.ImprovedActivityHelper;
import obravia.util.App;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;

public class CrittercismHelper {
	public static void init(Context context, String appid) {
		// Logcat messages are sent along with crash reports.
		if (App.RELEASE != App.ReleaseType.ALPHA && appid != null && !"".equals(appid)) {
			CrittercismConfig crittercismConfig = new CrittercismConfig();
			crittercismConfig.setLogcatReportingEnabled(true);
			// The application context is passed here, not the context handed to init.
			Crittercism.initialize(context.getApplicationContext(), appid, crittercismConfig);
		}
	}
	
	public static void throwBreadcrumbs(IImprovedActivity activity, final Class<?> clazz) {
		// The cast requires the IImprovedActivity to also be an Activity; otherwise it throws
		// ClassCastException.
		Intent intent = ((Activity)activity).getIntent();
		Bundle extras = intent.getExtras();
		// getExtras returns null when the intent carries no extras, so the extras part is left out
		// then.
		if (extras != null) {
			Crittercism.leaveBreadcrumb("onCreate; " + clazz.getName() + " | " + intent.getDataString() + " | " + extras.toString());
		} else {
			Crittercism.leaveBreadcrumb("onCreate; " + clazz.getName() + " | " + intent.getDataString());
		}
		
		// clazz is final so that these anonymous listeners can capture it and log its name on
		// every pause and resume.
		activity.registerOnPauseListener(new ImprovedActivityHelper.OnPauseListener() {					
			@Override
			public void onPause() {
				Crittercism.leaveBreadcrumb("onPause; " + clazz.getName());			
			}
		});
		
		activity.registerOnResumeListener(new ImprovedActivityHelper.OnResumeListener() {					
			@Override
			public void onResume() {
				Crittercism.leaveBreadcrumb("onResume; " + clazz.getName());			
			}
		});	
	}
}
