package obravia.helper.analytics;

import android.content.Context;

public class TrackerHelper {
	// Tracking Scopes
	public final static int CUSTOM_VAR_SCOPE_VISITOR = 1;
	public final static int CUSTOM_VAR_SCOPE_SESSION = 2;
	public final static int CUSTOM_VAR_SCOPE_PAGE = 3;

	/**
	 * Easytracker static tracker init
	 * 
	 * @param context
	 * @param gaAccountId
	 */
	public static void init(Context context, String gaAccountId) {
		EasyTracker.getTracker().init(gaAccountId);
		EasyTracker.getTracker().setContext(context);
	}

	/**
	 * onCreate()
	 * 
	 * @param context
	 */
	public static void onCreate(Context context) {
		EasyTracker.getTracker().setContext(context);
	}

	/**
	 * onStart()
	 * 
	 * @param page
	 */
	public static void onStart(String page) {
		// Start activity tracking for EasyTracker with page name
		EasyTracker.getTracker().trackActivityStart(page);
	}

	/**
	 * onStop()
	 */
	public static void onStop() {
		// Stop activity tracking for EasyTracker
		EasyTracker.getTracker().trackActivityStop(null);
	}

	/**
	 * Get the underlying Google Analytics tracker
	 * 
	 * @return Tracker
	 */
	public static GoogleAnalyticsTrackerDelegate getTracker() {
		return EasyTracker.getTracker().getGoogleAnalyticsTracker();
	}

	/**
	 * Log a pageview
	 * 
	 * @param page
	 */
	public static void trackPageView(String page) {
		getTracker().trackPageView(page);
	}

	/**
	 * Log an event
	 * 
	 * @param category
	 * @param action
	 * @param label
	 * @param metric
	 */
	public static void trackEvent(String category, String action, String label, int metric) {
		EasyTracker.getTracker().trackEvent(category, action, label, metric);
	}

	/**
	 * Set custom vars for the tracker
	 * 
	 * @param index
	 * @param name
	 * @param value
	 * @param scope
	 */
	public static void setCustomVar(int index, String name, String value, int scope) {
		EasyTracker.getTracker().getGoogleAnalyticsTracker().setCustomVar(index, name, value, scope);
	}

	/**
	 * Set custom vars for the tracker with the default scope
	 * 
	 * @param index
	 * @param name
	 * @param value
	 */
	public static void setCustomVar(int index, String name, String value) {
		EasyTracker.getTracker().getGoogleAnalyticsTracker().setCustomVar(index, name, value);
	}

}
