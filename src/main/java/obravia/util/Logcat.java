package obravia.util;

import android.util.Log;

/**
 * Custom logging, which uses the Android default logging internally. Do never
 * use Log.DEBUG, Log.ERROR, etc.. directly in your source code. Always call
 * these functions
 * 
 */

public class Logcat {

  public static boolean enabled(){
  	return App.RELEASE != App.ReleaseType.PRODUCTION;
  }
  
	public static void d(String tag, String message) {    
		if (App.RELEASE != App.ReleaseType.PRODUCTION)
			Log.d(tag, message);
	}

	public static void e(String tag, String message) {
		if (App.RELEASE != App.ReleaseType.PRODUCTION)
			Log.e(tag, message);
	}
	
}
