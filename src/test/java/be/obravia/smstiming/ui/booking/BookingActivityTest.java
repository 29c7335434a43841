/*
 * Checks that the dashboard's booking button starts BookingActivity with a behaviour object in its
 * intent, and that the screen loads the booking page from the API server the Harness rule starts
 * on port 18080.
 */
package be.obravia.smstiming.ui.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import obravia.util.Res;

@RunWith(RobolectricTestRunner.class)
public class BookingActivityTest {
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	@Test
	public void bookingButtonOpensConfiguredBookingPage() throws Exception {
		// No user is signed in; launchDashboard opens the drawer as after sign-in.
		ProfileActivity a = Harness.launchDashboard(ProfileActivity.class);
		Harness.press(a, "btn_booking");
		Intent intent = Harness.nextIntent(5000);
		// nextIntent only reads the started intent, so the test launches the screen itself with
		// it.
		assertTrue(intent.getSerializableExtra(BookingActivity.WEB_BEHAVIOR_OBJECT_KEY) instanceof BookingActivityBehavior);

		BookingActivity booking = Harness.launch(BookingActivity.class, intent);
		assertTrue(Harness.visibleTexts(booking).contains(booking.getString(Res.string("SLBOOKINGBUTTON"))));
		WebView page = (WebView) booking.findViewById(Res.id("booking_webview"));
		// The shadow records the last URL handed to the WebView.
		assertEquals("http://localhost:18080/booking", shadowOf(page).getLastLoadedUrl());
	}
}
