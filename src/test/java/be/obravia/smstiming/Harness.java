package be.obravia.smstiming;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import obravia.util.Res;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.CoreDashboardActivity;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import stubserver.ApiServer;
import stubserver.LiveTimingServer;
import telrorio.BackgroundSynchronizationProcessKeeper;
import telrorio.OnlineRegistrationProcessKeeper;

/**
 * Runs the app as Android would under Robolectric: starts the API and live timing server replacements on the
 * configured ports, launches activities, follows the ones the app starts and waits for background work.
 */
public class Harness {
	/**
	 * The path is resolved against the test's working directory.
	 */
	public static final File DATA = new File("stubs/server/track.json");
	public static ApiServer api;
	public static LiveTimingServer live;

	static {
		// the SAX parser Android gives (expat) reports namespaces, the JVM's does not unless asked (androidsvg needs them)
		System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSAXParserFactory.class.getName());
	}

	public static class NamespaceAwareSAXParserFactory extends SAXParserFactory {
		/**
		 * newDefaultInstance ignores the javax.xml.parsers.SAXParserFactory property, so this
		 * never creates another instance of this class.
		 */
		private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

		/**
		 * The property lookup instantiates the factory by class name, so a public no-argument
		 * constructor is required.
		 */
		public NamespaceAwareSAXParserFactory() {
			factory.setNamespaceAware(true);
		}

		public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
			return factory.newSAXParser();
		}

		public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			factory.setFeature(name, value);
		}

		public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			return factory.getFeature(name);
		}
	}

	/** Starts the server replacements before each test and stops them after it. */
	public static class Servers extends org.junit.rules.ExternalResource {
		@Override
		protected void before() throws Exception {
			startServers();
		}

		@Override
		protected void after() {
			try {
				stopServers();
			} catch (Exception e) {
				// after() cannot throw checked exceptions, so the failure is wrapped.
				throw new RuntimeException(e);
			}
		}
	}

	public static void startServers() throws Exception {
		// the image loader is one per process: drop the one bound to an earlier test's application and cache folder
		setField(obravia.util.imageloader.ImageLoader.class, null, "sInstance", null);
		// The ports are fixed. BookingActivityTest expects localhost:18080, and two test processes
		// at once would collide on them.
		api = new ApiServer(DATA);
		api.start(18080);
		live = new LiveTimingServer(DATA, 18081);
		live.start();
		// a fresh start: the telrorio keepers are singletons that Robolectric keeps from test to test
		OnlineRegistrationProcessKeeper.instance().stop();
		BackgroundSynchronizationProcessKeeper.instance().stop();
		// A stopped keeper could still hold a membership flag from an earlier test. Without this
		// reset, signIn(..., false) would not start from no membership.
		setField(BackgroundSynchronizationProcessKeeper.class, BackgroundSynchronizationProcessKeeper.instance(), "hasValidMembership", false);
	}

	/** Sets a private field of the app's process-wide state, as a new app process would find it. */
	private static void setField(Class<?> cls, Object owner, String name, Object value) throws Exception {
		// getDeclaredField searches only this class, not its superclasses. A null owner is used
		// for static fields.
		java.lang.reflect.Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	public static void stopServers() throws Exception {
		// The null checks allow stopping after a start that failed halfway. Nulling the fields
		// makes a second stop do nothing.
		if (api != null) api.stop();
		if (live != null) live.stop();
		api = null;
		live = null;
		// the app's HTTP client is static: drop its connections to the stopped server, as a new app process would
		setField(obravia.util.NetworkManager2.class, null, "sHttpClient", null);
	}

	/**
	 * Signs the customer with this CC code in as ManualSignInActivity does (BasicLogin, stored as the current user)
	 * and runs the app's full sync; with membership, the server first gives the customer a valid one.
	 */
	public static User signIn(String customerId, boolean membership) throws Exception {
		// 30 days ahead is 30 × 86,400,000 = 2,592,000,000 ms. That is above the int maximum,
		// hence the long literal.
		if (membership) api.grantMembership(customerId, new java.util.Date(System.currentTimeMillis() + 30L * 86400000L));
		ApplicationController app = ApplicationController.instance();
		User user = app.getApiService().basicLogin(api.getCustomer(customerId).getString("CC"));
		user.setLoggedIn(true);
		app.getDatabaseManager().getUserDM().saveCurrentUser(user);
		app.getApiService().getAllAppData();
		app.getApiService().getAllCustomerData(false);
		return user;
	}

	/** Opens the signed-in user's home screen, presses the dashboard's button and returns the screen it opens. */
	public static Activity openFromDashboard(String button) throws Exception {
		launch(ProfileActivity.class, null).findViewById(Res.id(button)).performClick();
		// The result is null when nothing starts within 5 s.
		return next(5000);
	}

	/** Runs the main looper and lets background threads work until the condition holds. */
	public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		// The deadline uses wall-clock time. idle() runs only main-looper tasks that are due now,
		// and the sleep gives background threads time to work.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked before the deadline, so it gets at least one try even with
			// a timeout of 0.
			if (Boolean.TRUE.equals(condition.call())) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Lets the app work for the given time. */
	public static void settle(long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		// The extra second keeps waitFor from timing out before the end time is reached.
		waitFor(() -> System.currentTimeMillis() >= end, millis + 1000);
	}

	/** Runs the main looper with its clock moving on (animations such as the dashboard drawer's, delayed posts). */
	public static void run(long millis) {
		// Unlike idle(), this moves the looper clock forward without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Launches a dashboard screen as the app opens it after sign-in (fromDashboard=false): its drawer opens on window focus. */
	public static <T extends Activity> T launchDashboard(Class<T> cls) {
		T a = launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("fromDashboard", false));
		// setup() does not deliver window focus, so it is delivered by hand to open the drawer.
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
		// A one-element array lets the lambda store its result, since it may only capture
		// effectively final locals.
		final Intent[] started = new Intent[1];
		try {
			// getNextStartedActivity removes the intent from the queue, so each started activity
			// is returned once.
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
		// The intent must be explicit. getComponent() is null for an intent without a class.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(cls, started).setup().get();
		// This gives work started during onCreate/onResume real time to run.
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
		// A hidden view skips its whole subtree. Whitespace-only texts are left out and the rest
		// are trimmed.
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

	public static User currentUser() {
		return ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
	}

	public static void type(Activity activity, String id, String text) {
		((TextView) activity.findViewById(Res.id(id))).setText(text);
	}

	public static void click(Activity activity, String id) {
		activity.findViewById(Res.id(id)).performClick();
	}

	/** Answers the camera the register screen opened: a JPEG written to the file its intent names. */
	public static void takePicture(Activity reg) throws Exception {
		click(reg, "photo_button");
		ShadowDialog.getLatestDialog().findViewById(Res.id("takepicture_button")).performClick();
		Intent camera = shadowOf(reg).getNextStartedActivityForResult().intent;
		// The camera start also lands in the application's started-activity queue. Removing it
		// keeps a later nextIntent from returning it.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream jpeg = new FileOutputStream(out.getPath())) {
			// This writes a 64×48 picture as JPEG at quality 90.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		}
		shadowOf(reg).receiveResult(camera, Activity.RESULT_OK, new Intent());
	}

	/** Picks 17 May 1999 in the register screen's birthday picker. */
	public static DatePickerDialog pickBirthday(Activity reg) {
		click(reg, "birthday_button");
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so 4 is May.
		picker.getDatePicker().updateDate(1999, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This runs what the OK click posted to the main looper, so the chosen date is applied
		// before returning.
		shadowOf(Looper.getMainLooper()).idle();
		return picker;
	}

	/** Fills the register screen as a user does: names, e-mail, gender, birthday, a camera picture, the terms box. */
	public static DatePickerDialog fillRegistration(Activity reg, String first, String last, String nick, String email) throws Exception {
		type(reg, "firstname_edittext", first);
		type(reg, "lastname_edittext", last);
		type(reg, "nickname_edittext", nick);
		type(reg, "email_edittext", email);
		click(reg, "male_button");
		DatePickerDialog picker = pickBirthday(reg);
		takePicture(reg);
		click(reg, "acceptterms_checkbox");
		return picker;
	}

	public static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getName());
		for (String t : visibleTexts(activity)) System.out.println("   " + t);
	}
}
