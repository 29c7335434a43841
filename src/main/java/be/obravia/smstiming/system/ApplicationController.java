/*
 * Application subclass that sets up the app's shared services at process start and keeps them
 * reachable through a static instance. onCreate initialises the helper libraries in a fixed order,
 * loads the API URL and the live-timing socket host and port, and builds the API service and
 * settings helper. It also keeps a list of weak references to opened activities, so screens can be
 * closed in bulk and the newest one found without keeping finished ones alive.
 */
package be.obravia.smstiming.system;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import obravia.helper.CrittercismHelper;
import obravia.helper.FacebookHelper;
import obravia.helper.LanguageHelper;
import obravia.helper.XMLConfigHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.App;
import obravia.util.NetworkManager2;
import obravia.util.Res;

import be.obravia.smstiming.data.core.DatabaseManager;
import be.obravia.smstiming.ui.general.STActivity;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.web.api.ApiService;
import be.obravia.smstiming.web.api.IApiService;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class ApplicationController extends Application {
	private static ApplicationController instance;

	private DatabaseManager mDatabaseManager;
	private String apiUrl;
	private String liveSocketUrl;
	private int liveSocketPort;
	private int mDashboardPosition = 0;

	private IApiService mApiService;
	private SettingsHelper mSettingsHelper;

	/**
	 * Oldest activity first, newest last; weak references let finished activities be collected
	 * even while still listed.
	 */
	private Vector<WeakReference<Activity>> mActivityHistory; 
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		instance = this;

		mActivityHistory = new Vector<WeakReference<Activity>>();

		//start some helpers
		App.init(this);
		Res.init(this);
		NetworkManager2.init(this);
		mSettingsHelper = new SettingsHelper(this);
		XMLConfigHelper.init(this);
		// Runs before ApiService is constructed, so apiUrl is already set when that object is
		// built.
		initializeUrls();
		LanguageHelper.init(this, XMLConfigHelper.getStringArray("obravia", "languagehelper_langs"));
		mApiService  = new ApiService(this);
		TrackerHelper.init(this, XMLConfigHelper.getString("obravia", "analyticscode"));
		// Must come before GCMHelper.get(): the GCMHelper constructor reads its context through
		// HelperManager.getContext().
		HelperManager.init(this);
		GCMHelper.get().setSenderId(XMLConfigHelper.getString("obravia", "c2dmsender"));

		if(App.DEBUGGABLE){
			FacebookHelper.init(this, "YOUR_DEBUG_FACEBOOK_APP_ID", XMLConfigHelper.getStringArray("obravia", "facebookpermissions"));
		} else {
			FacebookHelper.init(this, XMLConfigHelper.getString("obravia", "facebookappid"), XMLConfigHelper.getStringArray("obravia", "facebookpermissions"));
		}
		
		// crash reporting only in release builds
		if(!App.DEBUGGABLE){
			CrittercismHelper.init(this, XMLConfigHelper.getString("obravia", "crittercism_appid"));
		}

		TranslationHelper.init(this);
	}
	
	private void initializeUrls() {
		apiUrl = XMLConfigHelper.getString("app", "apiUrl");
		SharedPreferences prefs = getSharedPreferences("livetiming", Context.MODE_PRIVATE);
		// A saved server overrides the configured liveSocketUrl; with nothing saved the config
		// value is used, and the port falls back to 80.
		liveSocketUrl = prefs.getString("LiveTimingServer", XMLConfigHelper.getString("app", "liveSocketUrl"));
		liveSocketPort = prefs.getInt("LiveTimingPort", 80);
	}

	public static ApplicationController instance() {
		if (instance == null) {
			instance = new ApplicationController();
		}
		return instance;
	}
	
	public static void createInstance(Context context) {
		instance = new ApplicationController();
	}
	
	/**
	 * Built lazily on first request and then reused for the rest of the process.
	 */
	public DatabaseManager getDatabaseManager() {
		if (mDatabaseManager == null)
			mDatabaseManager = new DatabaseManager(this);
		return mDatabaseManager;
	}
	
	public String getApiUrl() {
		return apiUrl;
	}
	
	public String getLiveSocketUrl() {
		return "ws://" + liveSocketUrl + ":" + liveSocketPort;
	}
	
	public void setLiveSocketUrl(String url) {
		liveSocketUrl = url;
		SharedPreferences prefs = getSharedPreferences("livetiming", Context.MODE_PRIVATE);
		// commit writes synchronously, so the new server is stored before the method returns and
		// is read back by initializeUrls on the next start.
		prefs.edit().putString("LiveTimingServer", liveSocketUrl).commit();
	}
	
	public void setLiveSocketPort(int port) {
		liveSocketPort = port;
		SharedPreferences prefs = getSharedPreferences("livetiming", Context.MODE_PRIVATE);
		prefs.edit().putInt("LiveTimingPort", liveSocketPort).commit();
	}
	
	public IApiService getApiService(){
		return mApiService;
	}

	public SettingsHelper getSettingsHelper(){
		return mSettingsHelper;
	}

	public int getDashboardPosition() {
		return mDashboardPosition;
	}

	public void setDashboardPosition(int position) {
		mDashboardPosition = position;
	}
	
	public void registerNewActivityOpened(Activity a) {
		mActivityHistory.add(new WeakReference<Activity>(a));
	}
	
	/**
	 * Vector methods lock the vector itself, so this block also excludes a concurrent
	 * registerNewActivityOpened; entries whose activity was already collected are skipped.
	 */
	public void finishAllActivities() {
		synchronized (mActivityHistory) {
			for (WeakReference<Activity> activityRef : mActivityHistory) {
				Activity a = activityRef.get();
				if (a != null)
					a.finish();
			}
			mActivityHistory.clear();
		}
	}
	
	public void finishHistoryActivities() {
		synchronized (mActivityHistory) {
			int history_length = mActivityHistory.size();
			// Stops one short of the end, so every activity except the newest is finished; with an
			// empty list the bound is -1 and nothing runs.
			for (int i=0; i<history_length-1; i++) {
				try {
					Activity a = mActivityHistory.get(i).get();
					if (a != null)
						a.finish();
				} catch (Exception ex) {}
			}
			// Trims the list to the newest entry, e.g. three entries lose indexes 0 and 1 and keep
			// the third.
			while (mActivityHistory.size()>1)
				mActivityHistory.remove(0);
		}
	}
	
	public STActivity getTopActivity() {
		STActivity topActivity = null;
		// Returns null when the list is empty or the newest reference was cleared; the cast throws
		// if a non-STActivity was registered.
		if (mActivityHistory.size()>0)
			topActivity = (STActivity)mActivityHistory.get(mActivityHistory.size()-1).get();
		return topActivity;
	}
	
	public void sendProfileFound() {
		try {
			// With no top activity the call throws, and the catch logs the failure instead of
			// letting it escape.
			getTopActivity().showProfileFound();
		}catch(Throwable t){
			Log.d("TEST", "Error: " + t.getMessage());
			t.printStackTrace();
		}
				
	}

}
