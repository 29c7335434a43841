/*
 * Tests push under Robolectric, with Harness.Servers giving each test fresh API and live timing
 * servers. fromGoogle plays the GCM service by broadcasting c2dm intents to the app's own package,
 * and runGCMIntentService then runs, one after another on the test thread, every service the app's
 * receiver started. The order matters: broadcast first, then runGCMIntentService, and only then
 * assert, because started services do nothing until that method runs them.
 */
package be.obravia.smstiming.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.data.datamanagers.HeatDM;
import be.obravia.smstiming.ui.launcher.view.SplashActivity;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.ApiExceptionType;
import be.obravia.smstiming.web.api.CheckInternetConnectionService;
import be.obravia.smstiming.web.api.DeviceTokenStorage;
import be.obravia.smstiming.web.api.RegisterDeviceService;

/**
 * Push: the device registers with the push id the GCM client hands out, new ids go to the server, and a push
 * message the GCM client delivers to the app's receiver ends in a notification that opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMPushTest {
	/**
	 * The Robolectric application; broadcasts are sent through it, and started services and posted
	 * notifications are read from its shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	/** Runs, as Android would, the intent service each GCM intent was passed on to by the app's receiver. */
	private void runGCMIntentService() {
		// Idling the main looper delivers the pending broadcast so the receiver runs and starts
		// its service; without it the loop below would find nothing.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records started services without running them; each one is taken in order
		// until none remain, and the test fails if the receiver started any other service.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			assertEquals(GCMIntentService.class.getName(), i.getComponent().getClassName());
			// handleIntent runs the service's work on this thread, so it has finished when the
			// call returns.
			Robolectric.buildIntentService(GCMIntentService.class, i).create().handleIntent();
		}
	}

	/** Google's GCM service broadcasting a c2dm intent to the app. */
	private void fromGoogle(Intent intent) {
		// setPackage limits the broadcast to receivers of this app.
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
	}

	@Test
	public void deviceRegistersWithPushIdAndNewIdReachesServer() throws Exception {
		// Launching the splash screen starts device registration; waitFor keeps the main looper
		// running and polls for up to 10 s until a device token is stored.
		Harness.launch(SplashActivity.class, null);
		Harness.waitFor(() -> DeviceTokenStorage.hasToken(), 10000);
		String token = DeviceTokenStorage.getDeviceToken();
		String pushId = GCMHelper.get().getRegistrationId();
		// The push id is the assertion message, so a failure shows the id actually handed out.
		assertTrue(pushId, pushId.startsWith("APA91-"));
		assertEquals(pushId, Harness.api.getDevice(token).get("pushid"));
		// Drains services already started, so the next call handles only the renewal.
		runGCMIntentService();

		// A REGISTRATION intent with a new id must replace the push id the server holds for the
		// same device token.
		fromGoogle(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91-renewed"));
		runGCMIntentService();
		assertEquals("APA91-renewed", Harness.api.getDevice(token).get("pushid"));
	}

	@Test
	public void deviceRegistrationWithoutConnectionFailsAndEnds() throws Exception {
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		RegisterDeviceService registration = new RegisterDeviceService(new CheckInternetConnectionService(app));
		ApiException failure = null;
		try {
			registration.perform("APA91-offline", "en");
		} catch (ApiException e) {
			failure = e;
		}
		// If perform did not throw, failure is still null here and this line fails the test with a
		// NullPointerException.
		assertEquals(ApiExceptionType.NoInternetConnection, failure.getExceptionType());
		// After the failure the service must no longer report a registration in progress.
		assertFalse(registration.registeringDevice());
	}

	@Test
	public void pushAlertPostsNotificationThatOpensSplashAndReloadsSignedInCustomer() throws Exception {
		// Customer 1 signed in and fully synced, so heat 11 is in the local database.
		Harness.signIn("1", false);
		HeatDM heats = ApplicationController.instance().getDatabaseManager().getHeatDM();
		assertNotNull(heats.getById("11"));
		// The heat is removed on the server only; the local copy stays until the customer data is
		// reloaded.
		Harness.api.delete("Heats", "11");

		fromGoogle(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Night race on Friday!"));
		runGCMIntentService();

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
		// Exactly one notification, carrying the app title and the alert text.
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("Unser Karting", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Night race on Friday!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification starts an activity, and the saved intent names the splash
		// screen.
		assertTrue(shadowOf(n.contentIntent).isActivity());
		assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Heat 11 gone locally shows that handling the push reloaded the signed-in customer's data
		// from the server.
		assertNull(heats.getById("11"));
	}
}
