/*
 * Holds process-wide static state. init stores the application context and sets RELEASE from the
 * installed package's version name. The deprecated static helpers forward to Logcat, Res and
 * NetworkManager. hasDataConnection reads the context saved by init, so init must run before it,
 * or it passes null.
 */
package obravia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Holder for application specific values
 */

public class App {
	
	/**
	 * Set only by init and null until then; the application context is kept rather than the
	 * caller's context.
	 */
	private static Context sApplicationContext;

	/** release channel, derived from the version name suffix */
	public static enum ReleaseType {
		ALPHA, BETA, PRODUCTION
	}
	
	/**
	 * PRODUCTION until init runs, and reassigned on each call to init.
	 */
	public static ReleaseType RELEASE = ReleaseType.PRODUCTION;	
		
	public static boolean DEBUGGABLE = false;
	
	public static void init(final Context context) {
		sApplicationContext = context.getApplicationContext();
		String versionname = "";
		try {
			// Flag 0 asks for no extra package details; a NameNotFoundException is swallowed,
			// leaving the name empty and so giving PRODUCTION.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionname = pInfo.versionName;
		}catch (PackageManager.NameNotFoundException e) { }
		
		// versionName can be null, and it is normalised here so endsWith below cannot throw.
		if(versionname == null)
			versionname = "";
		
		// The suffix check is case-sensitive: "2.1-alpha" gives ALPHA, "2.1-beta" gives BETA, and
		// "2.1" or an empty name gives PRODUCTION.
		if(versionname.endsWith("-alpha"))
			RELEASE = ReleaseType.ALPHA;
		else if(versionname.endsWith("-beta"))
			RELEASE = ReleaseType.BETA;
		else
			RELEASE = ReleaseType.PRODUCTION;
	}

	/**
	 * Debug log
	 * @param tag
	 * @param message
	 */
	@Deprecated
	public static void logD(final String tag, final String message) {
		Logcat.d(tag, message);
	}
	
	@Deprecated
	public static void logE(final String tag, final String message) {
		Logcat.e(tag, message);
	}

	@Deprecated
	public static int rLayout(final String name) {
		return Res.layout(name);
	}

	@Deprecated
	public static int rDrawable(final String name) {
		return Res.drawable(name);
	}

	@Deprecated
	public static int rId(final String name) {
		return Res.id(name);
	}
	
	@Deprecated
	public static int rString(final String name) {
		return Res.string(name);
	}
	
	@Deprecated
	public static int rRaw(final String name) {
		return Res.raw(name);
	}
	
	@Deprecated
	public static int rStyle(final String name) {
		return Res.style(name);
	}
	
	@Deprecated
	public static int res(final String defType, final String name) {
		return Res.resource(defType, name);
	}
	
	@Deprecated
	public static boolean hasDataConnection() {
		return NetworkManager.hasDataConnection(sApplicationContext);
	}
	
	
}
