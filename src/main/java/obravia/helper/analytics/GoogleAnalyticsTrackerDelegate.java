/*
 * Forwards page views and custom variables, unchanged, to the one tracker given at construction;
 * EasyTracker builds it around the shared tracker instance.
 */
package obravia.helper.analytics;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Passes page views and custom variables on to the Google Analytics tracker.
 */
public class GoogleAnalyticsTrackerDelegate {
	private GoogleAnalyticsTracker mTracker;

	public GoogleAnalyticsTrackerDelegate(GoogleAnalyticsTracker tracker) {
		mTracker = tracker;
	}

	public void trackPageView(String page) {
		mTracker.trackPageView(page);
	}

	public boolean setCustomVar(int index, String name, String value, int scope) {
		return mTracker.setCustomVar(index, name, value, scope);
	}

	/**
	 * Without a scope the tracker applies page scope, and returns false for a slot outside 1-5.
	 */
	public boolean setCustomVar(int index, String name, String value) {
		return mTracker.setCustomVar(index, name, value);
	}
}
