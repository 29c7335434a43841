/*
 * Stand-in for com.google.android.apps.analytics.GoogleAnalyticsTracker of Google Analytics for Android v1
 * (libGoogleAnalytics.jar, not served by any registry). No network: hits tracked during a session
 * (startNewSession .. stopSession) are queued in memory as "pageview:<page>" and
 * "event:<category>/<action>/<label>/<value>"; dispatch() moves the queue to the dispatched list.
 * Custom variables (slots 1-5, scope 1 visitor, 2 session, 3 page) are kept in memory.
 * Test hooks: getQueuedHits(), getDispatchedHits(), getCustomVar(index).
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final int SCOPE_PAGE = 3;

	private static GoogleAnalyticsTracker sInstance;

	private String mAccountId;
	private final List<String> mQueued = new ArrayList<String>();
	private final List<String> mDispatched = new ArrayList<String>();
	private final String[] mCustomVars = new String[6];

	private GoogleAnalyticsTracker() {
	}

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
		mAccountId = accountId;
	}

	public synchronized void stopSession() {
		mAccountId = null;
	}

	public synchronized void trackPageView(String page) {
		if (mAccountId != null) {
			mQueued.add("pageview:" + page);
		}
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		if (mAccountId != null) {
			mQueued.add("event:" + category + "/" + action + "/" + label + "/" + value);
		}
	}

	/** false for a slot outside 1-5 or a scope outside 1-3 */
	public synchronized boolean setCustomVar(int index, String name, String value, int scope) {
		if (index < 1 || index > 5 || scope < 1 || scope > 3) {
			return false;
		}
		mCustomVars[index] = name + "=" + value;
		return true;
	}

	/** page scope */
	public boolean setCustomVar(int index, String name, String value) {
		return setCustomVar(index, name, value, SCOPE_PAGE);
	}

	public synchronized boolean dispatch() {
		mDispatched.addAll(mQueued);
		mQueued.clear();
		return true;
	}

	/** test hook: hits tracked and not yet dispatched */
	public synchronized List<String> getQueuedHits() {
		return new ArrayList<String>(mQueued);
	}

	/** test hook: hits sent by dispatch(), in order */
	public synchronized List<String> getDispatchedHits() {
		return new ArrayList<String>(mDispatched);
	}

	/** test hook: "name=value" of a custom variable slot, null when unset */
	public synchronized String getCustomVar(int index) {
		return mCustomVars[index];
	}
}
