/*
 * Wraps one shared Google Analytics tracker. init stores the tracker and the account code.
 * onCreate and onDestroy start and stop a session. The track methods build page paths under
 * /android/ and dispatch each hit at once.
 */
package obravia.helper;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

@Deprecated
public class AnalyticsHelper {
	private static GoogleAnalyticsTracker mGATracker;
	private static String mGAcode;

	public static void init(Context context, String analyticsCode) {
		mGATracker = GoogleAnalyticsTracker.getInstance();
		mGAcode = analyticsCode;
	}
	
	public static void onCreate(Context context) {
		// This needs init to have run first, because mGATracker is set only there. 300 is passed
		// as the session's dispatch period.
		mGATracker.startNewSession(mGAcode, 300, context);
	}
	
	public static void onDestroy() {
		mGATracker.stopSession();
	}
	
	public static GoogleAnalyticsTracker getTracker() {
		return mGATracker;
	}

	private static void track(String page) {
		if (mGATracker != null && page != null) {
			mGATracker.trackPageView(page);
			mGATracker.dispatch();
		}
	}

	public static void trackPageView(String page) {
		track("/android/" + page);
	}

	public static void trackOutlink(String link, String page) {
		track("/android/" + page + "/outlink/" + link);
	}

	public static void trackAction(String action, String page) {
		// For action "share" on page "home", the tracked path is /android/home/action/share.
		track("/android/" + page + "/action/" + action);
	}

}
