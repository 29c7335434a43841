package obravia.helper.analytics;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Singleton around the Google Analytics tracker: a session runs while at least one tracked activity is started.
 */
public class EasyTracker {
	/**
	 * seconds between automatic dispatches of the collected hits
	 */
	private static final int DISPATCH_PERIOD = 300;

	private static EasyTracker sInstance;

	private String mAccountId;
	private Context mContext;
	private GoogleAnalyticsTracker mTracker;
	private GoogleAnalyticsTrackerDelegate mTrackerDelegate;
	private int mActivitiesStarted = 0;

	private EasyTracker() {
		mTracker = GoogleAnalyticsTracker.getInstance();
		mTrackerDelegate = new GoogleAnalyticsTrackerDelegate(mTracker);
	}

	public static EasyTracker getTracker() {
		if (sInstance == null)
			sInstance = new EasyTracker();
		return sInstance;
	}

	/**
	 * @param accountId	the Google Analytics account id (UA-...)
	 */
	public void init(String accountId) {
		mAccountId = accountId;
	}

	public void setContext(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * call from onStart: the first started activity opens a session, then the page view is tracked
	 * 
	 * @param page
	 */
	public void trackActivityStart(String page) {
		if (mActivitiesStarted == 0)
			mTracker.startNewSession(mAccountId, DISPATCH_PERIOD, mContext);
		mActivitiesStarted++;

		if (page != null)
			mTracker.trackPageView(page);
	}

	/**
	 * call from onStop: when the last started activity stops, the collected hits are sent and the session ends
	 * 
	 * @param page	unused
	 */
	public void trackActivityStop(String page) {
		if (mActivitiesStarted == 0)
			return;

		mActivitiesStarted--;
		if (mActivitiesStarted == 0) {
			mTracker.dispatch();
			mTracker.stopSession();
		}
	}

	public GoogleAnalyticsTrackerDelegate getGoogleAnalyticsTracker() {
		return mTrackerDelegate;
	}

	public void trackEvent(String category, String action, String label, int value) {
		mTracker.trackEvent(category, action, label, value);
	}
}
