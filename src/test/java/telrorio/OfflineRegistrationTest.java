/*
 * Follows one registration from the sign-in choice screen to the profile while both the network
 * and the test API server are down, then restores both. It then waits, in order, for the customer
 * id, the uploaded picture, the CC code on screen and, after a membership is granted, the user's
 * full name.
 */
package telrorio;

import static be.obravia.smstiming.Harness.click;
import static be.obravia.smstiming.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import be.obravia.smstiming.ui.registration.view.ChooseSignInTypeActivity;

/** A registration made without a connection: the keepers send it, then its picture, then poll the membership. */
@RunWith(RobolectricTestRunner.class)
public class OfflineRegistrationTest {
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	@Test
	public void registrationMadeOfflineIsSentWhenConnectionReturns() throws Exception {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is saved so it can be restored later.
		NetworkInfo online = network.getActiveNetworkInfo();
		Activity choose = Harness.launch(ChooseSignInTypeActivity.class, null);
		click(choose, "withoutfacebook_button");
		click(Harness.next(5000), "register_button");
		Activity reg = Harness.next(5000);
		// Both the network and the API go down before the form is filled, so submitting cannot
		// reach the server.
		shadowOf(network).setActiveNetworkInfo(null);
		Harness.api.stop();
		Harness.fillRegistration(reg, "Paul", "Klein", "Pauli", "paul.klein@example.at");
		click(reg, "submit_button");
		click(Harness.next(5000), "continue_button");
		Activity profile = Harness.next(5000);
		assertEquals(ProfileActivity.class, profile.getClass());
		// After six seconds the user still has an empty id: nothing reached the server.
		Harness.settle(6000);
		assertEquals("", Harness.currentUser().getId());

		shadowOf(network).setActiveNetworkInfo(online);
		// The API comes back on port 18080; each wait below allows up to 60 seconds.
		Harness.api.start(18080);
		Harness.waitFor(() -> Harness.currentUser().getId().length() > 0, 60000);
		String id = Harness.currentUser().getId();
		// The server's customer record carries the names typed offline.
		assertEquals("Paul Klein", Harness.api.getCustomer(id).getString("FirstName") + " " + Harness.api.getCustomer(id).getString("LastName"));
		Harness.waitFor(() -> Harness.api.getPicture(id) != null, 60000);
		String cc = Harness.api.getCustomer(id).getString("CC");
		// The profile shows the CC code the server stored for this customer.
		Harness.waitFor(() -> text(profile, "cccode_text").equals(cc), 60000);

		// A membership valid for 30 days from now, after which the full name appears and the user
		// counts as registered.
		Harness.api.grantMembership(id, new Date(System.currentTimeMillis() + 30L * 86400000L));
		Harness.waitFor(() -> Harness.visibleTexts(profile).contains("Paul Klein"), 60000);
		assertEquals(true, Harness.currentUser().isRegistered());
	}
}
