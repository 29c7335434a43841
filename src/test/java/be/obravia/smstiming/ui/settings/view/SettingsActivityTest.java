/*
 * Tests the settings screen's buttons, both with a signed-in user and without one. Started
 * activities are read one at a time through Harness.nextIntent, wrapped in started(). When nothing
 * starts within 2 seconds, started() returns null, which also lets a loop drain the queue. Dialogs
 * are reached through ShadowDialog.getLatestDialog, and server-side device state through
 * Harness.api.
 */
package be.obravia.smstiming.ui.settings.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.data.core.DatabaseManager;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.general.dialog.NoInternetDialog;
import be.obravia.smstiming.ui.launcher.view.SplashActivity;
import be.obravia.smstiming.ui.registration.view.ChooseSignInTypeActivity;
import be.obravia.smstiming.ui.registration.view.FacebookLoginActivity;
import be.obravia.smstiming.ui.registration.view.RegisterActivity;
import obravia.util.Res;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	/**
	 * Finds a view by its resource name, resolved to an id through Res.id.
	 */
	static View view(Activity a, String id) {
		return a.findViewById(Res.id(id));
	}

	/**
	 * Returns the class name of the next started intent, or null if none arrives within 2 seconds.
	 */
	static String started() throws Exception {
		Intent intent = Harness.nextIntent(2000);
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void editLinkResyncAndUnlink() throws Exception {
		Harness.signIn("1", true);
		// The token is captured before unlinking so the server's record for this device can still
		// be queried after the unlink.
		final String token = ApplicationController.instance().getSettingsHelper().getDeviceToken();
		SettingsActivity a = Harness.launch(SettingsActivity.class, null);

		view(a, "btnEditRaceprofile").performClick();
		Intent edit = Harness.nextIntent(2000);
		assertEquals(RegisterActivity.class.getName(), edit.getComponent().getClassName());
		// Editing the race profile reuses RegisterActivity, with the onlyUpdateUser extra set to
		// true.
		assertTrue(edit.getBooleanExtra("onlyUpdateUser", false));

		view(a, "btnLink").performClick();
		// Linking starts FacebookLoginActivity for a result under SettingsActivity.CODE. The test
		// then feeds results to onActivityResult directly instead of finishing that activity.
		assertEquals(SettingsActivity.CODE, shadowOf(a).getNextStartedActivityForResult().requestCode);
		assertEquals(FacebookLoginActivity.class.getName(), started());
		// OK and CANCEL both restart SettingsActivity, while NOT_FOUND sends the user to
		// RegisterActivity.
		a.onActivityResult(SettingsActivity.CODE, SettingsActivity.OK, null);
		assertEquals(SettingsActivity.class.getName(), started());
		a.onActivityResult(SettingsActivity.CODE, SettingsActivity.CANCEL, null);
		assertEquals(SettingsActivity.class.getName(), started());
		a.onActivityResult(SettingsActivity.CODE, SettingsActivity.NOT_FOUND, null);
		assertEquals(RegisterActivity.class.getName(), started());

		// data lost on the device comes back: the stored mods are dropped and everything is fetched again
		final DatabaseManager db = ApplicationController.instance().getDatabaseManager();
		// Local tracks and messages are wiped before the resync. The wait then passes only once 2
		// tracks and 2 unread messages are back and the latest dialog has closed.
		db.getTrackDM().deleteAll();
		db.getMessageDM().deleteAll();
		view(a, "btnResync").performClick();
		Harness.waitFor(() -> db.getTrackDM().getAll().size() == 2 && db.getMessageDM().getUnreadMessagesCount() == 2
				&& !ShadowDialog.getLatestDialog().isShowing(), 30000);

		view(a, "btnUnlink").performClick();
		// Unlinking first asks for confirmation in an UnlinkDialog. Nothing is checked until its
		// OK button is pressed.
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof UnlinkDialog);
		confirm.findViewById(Res.id("btnOk")).performClick();
		// After the confirmation, the server drops the customer from the device token captured
		// above. Locally, the user and the MemberCardGUID preference are removed, and the app
		// restarts through SplashActivity to ChooseSignInTypeActivity.
		Harness.waitFor(() -> Harness.api.getDevice(token).get("customerid") == null, 10000);
		assertNull(db.getUserDM().getCurrentUser());
		assertFalse(a.getSharedPreferences("TelroRio", Context.MODE_PRIVATE).contains("MemberCardGUID"));
		assertEquals(SplashActivity.class, Harness.next(2000).getClass());
		assertEquals(ChooseSignInTypeActivity.class, Harness.next(10000).getClass());
	}

	/**
	 * With no user signed in, the edit button reads as a register button and the link and unlink
	 * buttons are hidden.
	 */
	@Test
	public void withoutUserOrConnection() throws Exception {
		SettingsActivity a = Harness.launch(SettingsActivity.class, null);
		Button register = (Button) view(a, "btnEditRaceprofile");
		assertEquals(a.getString(Res.string("SLREGISTERBUTTON")), register.getText().toString());
		assertEquals(View.GONE, view(a, "btnUnlink").getVisibility());
		assertEquals(View.GONE, view(a, "btnLink").getVisibility());
		register.performClick();
		assertEquals(ChooseSignInTypeActivity.class.getName(), started());

		Harness.signIn("1", true);
		a = Harness.launch(SettingsActivity.class, null);
		// Clearing the active network makes the connectivity check fail for the rest of this test.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Each of the two buttons must show a NoInternetDialog with the upper-cased no-internet
		// text, and the dialog's OK button must close it.
		for (String button : new String[]{"btnEditRaceprofile", "btnResync"}) {
			view(a, button).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof NoInternetDialog && dialog.isShowing());
			assertEquals(a.getString(Res.string("SLERRORNOINTERNET")).toUpperCase(),
					((android.widget.TextView) dialog.findViewById(Res.id("noInternetBoxMessage"))).getText().toString());
			dialog.findViewById(Res.id("ok_button")).performClick();
			assertFalse(dialog.isShowing());
		}
		// (the background check may meanwhile bring the new member to his licence)
		for (String next; (next = started()) != null;)
			assertNotEquals(RegisterActivity.class.getName(), next);
	}
}
