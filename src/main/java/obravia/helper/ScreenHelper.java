package obravia.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen related utilities: density conversions, screen size and orientation, full screen mode.
 */
public class ScreenHelper {

	/**
	 * converts density independent pixels to pixels
	 */
	public static float dp2px(Context context, float dp) {
		return dp * getDensityMultiplier(context);
	}

	/**
	 * converts pixels to density independent pixels
	 */
	public static float px2dp(Context context, float px) {
		return px / getDensityMultiplier(context);
	}

	/**
	 * the logical density of the display (1 on a 160 dpi screen)
	 */
	public static float getDensityMultiplier(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * the density multiplier for fonts (includes the user's font size setting)
	 */
	public static float getScaledDensityMultiplier(Context context) {
		return context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * the screen width in pixels
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * @return Configuration.ORIENTATION_PORTRAIT or Configuration.ORIENTATION_LANDSCAPE
	 */
	public static int getScreenOrientation(Activity activity) {
		int orientation = activity.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_LANDSCAPE)
			return orientation;

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return metrics.widthPixels > metrics.heightPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * shows or hides the status bar of the activity's window
	 */
	public static void setFullScreen(Activity activity, boolean fullScreen) {
		if (fullScreen) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
