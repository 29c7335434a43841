/*
 * Drives the dashboard's live timing and driver display buttons on the profile screen and checks
 * who gets through. Each test signs a customer in or leaves no one signed in, presses a button,
 * then either answers the dialog that appears or follows the intent the press started. displayUrl
 * launches that intent's screen and reads the URL its web view last loaded, so both tests end on
 * the exact address the display would open.
 */
package com.sms.timing.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.booking.BookingActivity;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import be.obravia.smstiming.ui.race.view.LiveActivity;
import obravia.util.Res;

/** The driver display and live timing buttons of the dashboard, behind the membership check (Router). */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {
	/**
	 * A public field so JUnit applies the Harness servers around every test in this class.
	 */
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	/** The URL the driver display screen of the intent loads. */
	static String displayUrl(Intent intent) {
		// Launches the intent's screen; the caller passes the intent the button press started, so
		// this fails on null if the press opened nothing.
		BookingActivity display = Harness.launch(BookingActivity.class, intent);
		// Checks the driver display title is on screen first, so a wrong screen fails here and not
		// on a misleading URL compare.
		assertTrue(Harness.visibleTexts(display).contains(display.getString(Res.string("SLDRIVERDISPLAY"))));
		// Reads the URL from the shadow of the booking_webview view.
		return shadowOf((WebView) display.findViewById(Res.id("booking_webview"))).getLastLoadedUrl();
	}

	@Test
	public void displayAsksForTrackAndLoadsNicknameUrl() throws Exception {
		// Customer 1 is signed in with true; the URL checked at the end carries that customer's
		// nickname, LeadFoot Lena.
		Harness.signIn("1", true);
		ProfileActivity a = Harness.launchDashboard(ProfileActivity.class);
		Harness.press(a, "btn_display");
		// With more than one track the press opens a choice dialog instead of starting the screen
		// directly.
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView tracks = choice.getListView();
		assertEquals("Outdoor Circuit", tracks.getAdapter().getItem(0).toString());
		assertEquals("Kids Indoor Track", tracks.getAdapter().getItem(1).toString());
		// Selecting item 1 picks Kids Indoor Track, the second entry listed above; OK then
		// confirms that choice.
		shadowOf(tracks).performItemClick(1);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the confirm be handled before waiting up to 5000 ms for the started intent.
		Harness.run(1000);
		// The path is track, then unserkarting, then nickname, each URL-encoded: the space in Kids
		// Indoor Track becomes %20.
		assertTrue(displayUrl(Harness.nextIntent(5000)).endsWith("/driverdisplay.kartservice.example/timing/Kids%20Indoor%20Track/unserkarting/LeadFoot%20Lena"));
	}

	@Test
	public void membershipGate() throws Exception {
		ProfileActivity a = Harness.launchDashboard(ProfileActivity.class);
		// The expected title for every refused press below.
		String noLicence = a.getString(Res.string("SLNOLICENSENOLIVETIMING"));
		// no user, then a user whose membership ran out: the licence message, nothing opens
		for (String customer : new String[]{null, "2"}) {
			// The first pass uses null, so no one is signed in; the second signs in customer 2
			// with false.
			if (customer != null)
				Harness.signIn(customer, false);
			for (String button : new String[]{"btn_live", "btn_display"}) {
				Harness.press(a, button);
				AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
				assertEquals(noLicence, shadowOf(message).getTitle().toString());
				// Dismissing with the negative button, then waiting 500 ms, shows that neither
				// button started any activity.
				message.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				assertNull(Harness.nextIntent(500));
			}
		}
		// the kiosk sells a new membership: after the next sync both open; a single track needs no choice
		Harness.api.grantMembership("2", new Date(System.currentTimeMillis() + 86400000L));
		// The delete must report success before the two sync calls, which refetch app data and
		// then customer data so the new membership is seen.
		assertTrue(Harness.api.delete("Resources", "2"));
		ApplicationController.instance().getApiService().getAllAppData();
		ApplicationController.instance().getApiService().getAllCustomerData(false);
		Harness.press(a, "btn_live");
		// With a valid membership the live button goes straight to LiveActivity, with no dialog.
		assertEquals(LiveActivity.class.getName(), Harness.nextIntent(5000).getComponent().getClassName());
		Harness.press(a, "btn_display");
		// Only Outdoor Circuit exists now, so no track dialog appears and the URL ends with that
		// track and the nickname Marc.
		assertTrue(displayUrl(Harness.nextIntent(5000)).endsWith("/timing/Outdoor%20Circuit/unserkarting/Marc"));
	}
}
