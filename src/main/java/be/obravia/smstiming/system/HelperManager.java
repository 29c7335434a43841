package be.obravia.smstiming.system;

import android.content.Context;

/**
 * Holds the application context for the helpers (see AbstractHelper).
 */
public class HelperManager {
	
	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}

}
