package be.obravia.smstiming;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import obravia.util.Res;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.CoreDashboardActivity;
import stubserver.ApiServer;
import stubserver.LiveTimingServer;

/**
 * Runs the app as Android would under Robolectric: starts the API and live timing server replacements on the
 * configured ports, launches activities, follows the ones the app starts and waits for background work.
 */
public class Harness {
	public static final File DATA = new File("stubs/server/track.json");
	public static ApiServer api;
	public static LiveTimingServer live;

	public static void startServers() throws Exception {
		// the image loader is one per process: drop the one bound to an earlier test's application and cache folder
		java.lang.reflect.Field loader = obravia.util.imageloader.ImageLoader.class.getDeclaredField("sInstance");
		loader.setAccessible(true);
		loader.set(null, null);
		api = new ApiServer(DATA);
		api.start(18080);
		live = new LiveTimingServer(DATA, 18081);
		live.start();
	}

	public static void stopServers() throws Exception {
		if (api != null) api.stop();
		if (live != null) live.stop();
		api = null;
		live = null;
	}

	/**
	 * Signs the customer with this CC code in as ManualSignInActivity does (BasicLogin, stored as the current user)
	 * and runs the app's full sync; with membership, the server first gives the customer a valid one.
	 */
	public static User signIn(String customerId, boolean membership) throws Exception {
		if (membership) api.grantMembership(customerId, new java.util.Date(System.currentTimeMillis() + 30L * 86400000L));
		ApplicationController app = ApplicationController.instance();
		User user = app.getApiService().basicLogin(api.getCustomer(customerId).getString("CC"));
		user.setLoggedIn(true);
		app.getDatabaseManager().getUserDM().saveCurrentUser(user);
		app.getApiService().getAllAppData();
		app.getApiService().getAllCustomerData(false);
		return user;
	}

	/** Runs the main looper and lets background threads work until the condition holds. */
	public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Lets the app work for the given time. */
	public static void settle(long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end, millis + 1000);
	}

	/** Runs the main looper with its clock moving on (animations such as the dashboard drawer's, delayed posts). */
	public static void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Launches a dashboard screen as the app opens it after sign-in (fromDashboard=false): its drawer opens on window focus. */
	public static <T extends Activity> T launchDashboard(Class<T> cls) {
		T a = launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("fromDashboard", false));
		a.onWindowFocusChanged(true);
		return a;
	}

	/** Presses a button in a dashboard screen's drawer (opened first if closed) and runs the drawer's animation. */
	public static void press(CoreDashboardActivity a, String id) {
		if (!a.isDashboardVisible()) {
			a.animateOpen();
			run(1000);
		}
		a.findViewById(Res.id(id)).performClick();
		run(1000);
	}

	/** Waits for the next activity the app starts and returns its intent, without launching it (null when none). */
	public static Intent nextIntent(long timeoutMillis) throws Exception {
		final Intent[] started = new Intent[1];
		try {
			waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMillis);
		} catch (AssertionError e) {
			return null;
		}
		return started[0];
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent == null) intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the next activity the app starts, launches it and returns it (null when none within the time). */
	@SuppressWarnings("unchecked")
	public static Activity next(long timeoutMillis) throws Exception {
		Intent started = nextIntent(timeoutMillis);
		if (started == null) return null;
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(cls, started).setup().get();
		settle(200);
		return a;
	}

	/** The texts a user sees on the activity's window, in view order. */
	public static List<String> visibleTexts(Activity activity) {
		return visibleTexts(activity.getWindow().getDecorView());
	}

	/** The texts a user sees in the view and its children, in view order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	public static String text(Activity activity, String id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The text of the TextView with this id name under the view. */
	public static String text(View root, String id) {
		return ((TextView) root.findViewById(Res.id(id))).getText().toString();
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) texts.add(t.toString().trim());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts);
		}
	}

	public static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getName());
		for (String t : visibleTexts(activity)) System.out.println("   " + t);
	}
}
