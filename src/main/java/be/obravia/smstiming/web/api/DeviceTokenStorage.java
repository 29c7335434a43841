/*
 * Static helpers that read and write the device token through the application-wide settings
 * helper, logging a debug line on each store.
 */
package be.obravia.smstiming.web.api;

import obravia.util.Logcat;

import be.obravia.smstiming.system.ApplicationController;

public class DeviceTokenStorage {
	
	public static String getDeviceToken() {
		return ApplicationController.instance().getSettingsHelper().getDeviceToken(); 
	}
	
	public static void setDeviceToken(String aToken) {
		Logcat.d("REGISTERDEVICE", "Store token");
		ApplicationController.instance().getSettingsHelper().setDeviceToken(aToken);
	}
	
	/**
	 * Treats both a null and an empty token as absent, so storing an empty string makes this
	 * return false.
	 */
	public static Boolean hasToken() { 
		String token = getDeviceToken();
		return token!=null && token.length() > 0; 
	}
}
