/*
 * Stores app settings in one private SharedPreferences file and reads them back. When a key has
 * never been written, the getters fall back to defaults read from XMLConfigHelper under "app".
 * Every setter opens an editor and commits it before returning, and every accessor goes through
 * getApiPreferences. The best-times mode is kept as an int and converted with BestTimesMode.parse
 * in both directions.
 */
package be.obravia.smstiming.system;

import android.content.Context;
import android.content.SharedPreferences;

import obravia.helper.XMLConfigHelper;

import be.obravia.smstiming.data.models.track.BestTimesMode;

/**
 * Provides an interface to change settings of the API Service.
 */
public class SettingsHelper {

	/**
	 * Every key below lives in this one file, so changing this name makes earlier saved values
	 * unreachable.
	 */
	private static final String PREFS_NAME = "mAppSettings";
	private static final String PREFS_REQUIRE_MEMBERSHIP_NAME = "requireMembership";
	private static final String PREFS_DEVICE_TOKEN_NAME = "deviceToken";
	private static final String PREFS_ANONYMOUS_LIVE_TIMING_NAME = "anonymousLiveTime";
	private static final String PREFS_BESTTIMES_MODE = "bestTimesMode";
	private static final String PREFS_FACEBOOK_MSG_CHECKED_NAME = "facebookMsgChecked";
	private static final String PREFS_EMAIL_CHECKED_NAME = "emailChecked";
	
	private Context mContext;	
	
	public SettingsHelper(Context context) {
		this.mContext = context;
	}
	
	public void setRequireMemberShip(Boolean required) {
		SharedPreferences sharedPreferences = getApiPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(PREFS_REQUIRE_MEMBERSHIP_NAME, required);
		// commit writes synchronously; its boolean success result is ignored.
		editor.commit();
	}
	
	public Boolean isRequireMemberShip() {
		SharedPreferences sharedPreferences = getApiPreferences();
		// A stored value wins over the config default. Boolean.parseBoolean gives false for
		// anything but "true" (case ignored), including null.
		return sharedPreferences.getBoolean(PREFS_REQUIRE_MEMBERSHIP_NAME, Boolean.parseBoolean(XMLConfigHelper.getString("app", "require_membership")));		
	}
	
	public void setAnonymousLiveTiming(Boolean live) {
		SharedPreferences sharedPreferences = getApiPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(PREFS_ANONYMOUS_LIVE_TIMING_NAME, live);
		editor.commit();
	}
	
	public Boolean isAnonymousLiveTiming() {
		SharedPreferences sharedPreferences = getApiPreferences();
		return sharedPreferences.getBoolean(PREFS_ANONYMOUS_LIVE_TIMING_NAME, Boolean.parseBoolean(XMLConfigHelper.getString("app", "anonymous_livetiming")));		
	}
	
	/**
	 * No method here writes this key, so the config default applies unless it is written through
	 * getApiPreferences.
	 */
	public Boolean isFacebookMsgCheckedByDefault() {
		SharedPreferences sharedPreferences = getApiPreferences();
		return sharedPreferences.getBoolean(PREFS_FACEBOOK_MSG_CHECKED_NAME, Boolean.parseBoolean(XMLConfigHelper.getString("app", "fb_box_checked")));		
	}
	
	public Boolean isEmailCheckedByDefault() {
		SharedPreferences sharedPreferences = getApiPreferences();
		return sharedPreferences.getBoolean(PREFS_EMAIL_CHECKED_NAME, Boolean.parseBoolean(XMLConfigHelper.getString("app", "email_box_checked")));		
	}
	
	public void setBestTimesMode(BestTimesMode mode) {
		SharedPreferences sharedPreferences = getApiPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Maps the enum to an int; getBestTimesMode reverses this with the int overload.
		editor.putInt(PREFS_BESTTIMES_MODE, BestTimesMode.parse(mode));
		editor.commit();
	}
	
	public BestTimesMode getBestTimesMode() {
		SharedPreferences sharedPreferences = getApiPreferences();
		// The default argument is evaluated on every call, so a non-numeric config value throws
		// NumberFormatException even when a mode is already stored.
		return BestTimesMode.parse(sharedPreferences.getInt(PREFS_BESTTIMES_MODE, Integer.parseInt(XMLConfigHelper.getString("app", "besttimes_mode"))));		
	}
	
	public void setDeviceToken(String token) {
		// Locks only this instance, so only callers sharing one SettingsHelper are serialized.
		synchronized (this) {
			SharedPreferences sharedPreferences = getApiPreferences();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(PREFS_DEVICE_TOKEN_NAME, token);
			editor.commit();
		}
	}
	
	public String getDeviceToken() {
		synchronized (this) {
			SharedPreferences sharedPreferences = getApiPreferences();
			// Returns null when no token has been stored.
			return sharedPreferences.getString(PREFS_DEVICE_TOKEN_NAME, null);
		}
	}
	
	public SharedPreferences getApiPreferences() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
