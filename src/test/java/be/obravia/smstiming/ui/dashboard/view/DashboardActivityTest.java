/*
 * Tests the drawer on ProfileActivity, launched through Harness.launchDashboard so it opens on
 * window focus as after sign-in. Buttons are pressed with Harness.press, which reopens a closed
 * drawer and runs its animation on the main looper clock. Screens the app starts are only read as
 * intents, never launched, so the same ProfileActivity stays current for every press. Each test
 * gets fresh servers from the rule, and tearDown clears the Facebook test user after every test.
 */
package be.obravia.smstiming.ui.dashboard.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.booking.BookingActivity;
import be.obravia.smstiming.ui.inbox.view.NewsListActivity;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import be.obravia.smstiming.ui.practical.view.PracticalListActivity;
import be.obravia.smstiming.ui.race.view.LiveActivity;
import be.obravia.smstiming.ui.registration.view.FacebookLoginActivity;
import be.obravia.smstiming.ui.settings.view.SettingsActivity;
import be.obravia.smstiming.ui.stats.view.MyStatsActivity;
import be.obravia.smstiming.ui.track.view.TrackActivity;
import com.facebook.android.Facebook;
import obravia.helper.FacebookHelper;
import obravia.util.Res;

/** The dashboard drawer every dashboard screen carries (DashboardHandler's page in a DashboardFragment). */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	@After
	public void tearDown() throws Exception {
		// setTestUser is static, so a Facebook sign-in set by one test would otherwise carry into
		// the next.
		Facebook.setTestUser(null, null, null);
	}

	/**
	 * Looks the view up by its resource id name through Res.id.
	 */
	static View view(CoreDashboardActivity a, String id) {
		return a.findViewById(Res.id(id));
	}

	@Test
	public void sectionButtonsOpenTheirScreens() throws Exception {
		Harness.signIn("1", true);
		ProfileActivity a = Harness.launchDashboard(ProfileActivity.class);
		assertTrue(a.isDashboardVisible());
		// The pager indicator is hidden because the drawer has a single page.
		assertEquals(View.GONE, view(a, "dashboard_content_viewpagerindicator").getVisibility()); // a single page
		assertEquals(0, ApplicationController.instance().getDashboardPosition());
		assertEquals(View.VISIBLE, view(a, "btn_booking").getVisibility());
		assertEquals(View.VISIBLE, view(a, "btn_display").getVisibility());

		// the licence button on the licence screen just closes the dashboard
		Harness.press(a, "btn_racelicense");
		// The drawer closes and no screen is started: nextIntent gives null after 500 ms.
		assertFalse(a.isDashboardVisible());
		assertNull(Harness.nextIntent(500));

		// Pairs of button id and the screen that button must start.
		Object[][] sections = {{"btn_stats", MyStatsActivity.class}, {"btn_inbox", NewsListActivity.class},
				{"btn_live", LiveActivity.class}, {"btn_track", TrackActivity.class}, {"btn_info", PracticalListActivity.class},
				{"btn_booking", BookingActivity.class}, {"dashboard_btn_settings", SettingsActivity.class}};
		for (Object[] section : sections) {
			// The previous press closed the drawer, so press opens it again before clicking.
			Harness.press(a, (String) section[0]);
			assertEquals(((Class<?>) section[1]).getName(), Harness.nextIntent(5000).getComponent().getClassName());
		}
	}

	@Test
	public void inboxBadgeFollowsUnreadMessages() throws Exception {
		Harness.signIn("1", true); // three messages, one read
		final ProfileActivity a = Harness.launchDashboard(ProfileActivity.class);
		final TextView badge = (TextView) view(a, "badge_inbox");
		// Two of the customer's three messages are unread.
		assertEquals("2", badge.getText().toString());

		// Marking 301 read on the server and refreshing must lower the badge to 1 while it stays
		// visible; waitFor keeps the looper running during the background sync.
		ApplicationController.instance().getApiService().markMessagesRead(new Vector<String>(Arrays.asList("301")));
		view(a, "btnRefresh").performClick();
		Harness.waitFor(() -> badge.getText().toString().equals("1"), 30000);
		assertEquals(View.VISIBLE, badge.getVisibility());

		// With 303 also read none are unread, and the badge is hidden rather than showing 0.
		ApplicationController.instance().getApiService().markMessagesRead(new Vector<String>(Arrays.asList("303")));
		view(a, "btnRefresh").performClick();
		Harness.waitFor(() -> badge.getVisibility() == View.GONE, 30000);
	}

	@Test
	public void inviteFriendsConnectsFacebookThenSendsAppRequest() throws Exception {
		Harness.signIn("1", true);
		ProfileActivity a = Harness.launchDashboard(ProfileActivity.class);
		Button invite = (Button) view(a, "btn_invite_friends");
		// Without a Facebook sign-in the button offers to connect.
		assertEquals(a.getString(Res.string("SLCONNECTFACEBOOK")), invite.getText().toString());
		invite.performClick();
		// The click starts FacebookLoginActivity for a result with request code 40; the
		// application's record of the same start is read next.
		assertEquals(40, shadowOf(a).getNextStartedActivityForResult().requestCode);
		assertEquals(FacebookLoginActivity.class.getName(), Harness.nextIntent(1000).getComponent().getClassName());

		// signed in to Facebook (as FacebookLoginActivity does), the next dashboard invites
		Facebook.setTestUser("100000000000001", "lena-token", "{\"first_name\":\"Lena\",\"last_name\":\"Huber\"}");
		// An array so the anonymous listener can set the flag the lambda polls.
		final boolean[] done = new boolean[1];
		FacebookHelper.Auth.authenticate(a, new FacebookHelper.Auth.AuthListener() {
			public void onAuthenticated() { done[0] = true; }
			public void onCancel() { }
			public void onError() { }
		});
		Harness.waitFor(() -> done[0], 5000);
		// A new dashboard screen is launched; with the Facebook sign-in its button shows the
		// invite text.
		a = Harness.launchDashboard(ProfileActivity.class);
		invite = (Button) view(a, "btn_invite_friends");
		assertEquals("Race against me at Unser Karting!", invite.getText().toString());
		// DIALOGS is counted before the click, so the dialog the click opens is the entry at that
		// index.
		int dialogs = Facebook.DIALOGS.size();
		invite.performClick();
		assertEquals(dialogs + 1, Facebook.DIALOGS.size());
		Facebook.Call request = Facebook.DIALOGS.get(dialogs);
		// The click opens an app request dialog with the invite message.
		assertEquals("apprequests", request.path);
		assertEquals("Come race with me at Unser Karting!", request.params.getString("message"));
	}

	@Test
	public void connectionLossAndReturnShowOnTheDashboard() throws Exception {
		// No sign-in here; only the network state changes.
		ProfileActivity a = Harness.launchDashboard(ProfileActivity.class);
		final Button status = (Button) view(a, "btn_status");
		Button invite = (Button) view(a, "btn_invite_friends");
		ConnectivityManager manager = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the online state can be restored later.
		NetworkInfo online = manager.getActiveNetworkInfo();
		ShadowConnectivityManager connectivity = shadowOf(manager);
		assertEquals(View.GONE, status.getVisibility());

		// With no active network the status button must appear with the no-internet text and the
		// invite button must be disabled.
		connectivity.setActiveNetworkInfo(null);
		Harness.waitFor(() -> status.getVisibility() == View.VISIBLE, 30000);
		assertEquals(a.getString(Res.string("SLERRORNOINTERNET")), status.getText().toString());
		assertFalse(invite.isEnabled());

		// Restoring the network must hide the status again and re-enable invites.
		connectivity.setActiveNetworkInfo(online);
		Harness.waitFor(() -> status.getVisibility() == View.GONE, 30000);
		assertTrue(invite.isEnabled());
	}
}
