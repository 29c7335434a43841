/*
 * Tests the Facebook sign-in path. Facebook.setTestUser supplies the id, token and profile; the
 * sign-in choice screen opens the Facebook login for a result. back() waits for that activity to
 * finish and feeds its result code to the sign-in choice, which opens the next screen. The cases
 * are an unlinked user confirming the one suggested customer, an already linked id signing in
 * directly, and an unknown user registering through a form prefilled from the profile. Each checks
 * what the server then holds.
 */
package be.obravia.smstiming.ui.registration.view;

import static be.obravia.smstiming.Harness.click;
import static be.obravia.smstiming.Harness.text;
import static be.obravia.smstiming.Harness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.facebook.android.Facebook;

import be.obravia.smstiming.Harness;
import obravia.util.Res;

/** Signing in with Facebook: FacebookLogin1 finds the customer, offers possible ones, or leads to the register screen. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
	private Activity choose;
	/**
	 * The request recorded when the sign-in choice started the Facebook screen. back() needs it to
	 * deliver the result against the same request.
	 */
	private ShadowActivity.IntentForResult started;

	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	@After
	public void tearDown() throws Exception {
		// The test user is cleared so the next test does not sign in with this test's Facebook
		// identity.
		Facebook.setTestUser(null, null, null);
	}

	private Activity facebookSignIn(String id, String profile) throws Exception {
		Facebook.setTestUser(id, "fb-token-" + id, profile);
		choose = Harness.launch(ChooseSignInTypeActivity.class, null);
		click(choose, "withfacebook_button");
		Activity facebook = Harness.next(5000);
		// The request is taken from the sign-in choice's shadow right after the click, while it is
		// still the next one started.
		started = shadowOf(choose).getNextStartedActivityForResult();
		return facebook;
	}

	/** FacebookLoginActivity's result goes back to the sign-in choice, which opens the next screen. */
	private Activity back(Activity facebook) throws Exception {
		// The Facebook screen finishes only after its server round trips, hence the long wait. Its
		// result code is passed on with no data intent.
		Harness.waitFor(facebook::isFinishing, 60000);
		shadowOf(choose).receiveResult(started.intent, shadowOf(facebook).getResultCode(), null);
		return Harness.next(5000);
	}

	@Test
	public void facebookUserPicksPossibleCustomerWhoGetsLinked() throws Exception {
		// This id is not linked to any customer, but the profile's name and e-mail lead the server
		// to offer exactly one person, customer 5.
		Activity facebook = facebookSignIn("100000000000002", "{\"first_name\":\"Sophie\",\"last_name\":\"Wagner\",\"email\":\"sophie.wagner@example.at\"}");
		ViewGroup persons = (ViewGroup) facebook.findViewById(Res.id("persons_panel"));
		Harness.waitFor(() -> persons.getChildCount() > 0, 60000);
		assertEquals(View.VISIBLE, facebook.findViewById(Res.id("multipleusers_scroll")).getVisibility());
		assertEquals(1, persons.getChildCount());
		View row = persons.getChildAt(0);
		assertEquals("Sophie Wagner", ((TextView) row.findViewById(Res.id("personname_text"))).getText().toString());
		assertTrue(((TextView) row.findViewById(Res.id("lastrace_text"))).getText().toString().startsWith("Last race "));
		// Confirming the offered person links the Facebook id to customer 5 on the server, signs
		// in as 5 and stores 5 as the device's customer.
		click(facebook, "confirm_button");
		assertEquals(QrCodeActivity.class, back(facebook).getClass());
		assertEquals("100000000000002", Harness.api.getCustomer("5").getString("FacebookID"));
		assertEquals("5", Harness.currentUser().getId());
		assertEquals("5", SignInTest.deviceCustomer());
	}

	@Test
	public void linkedFacebookIdSignsIn() throws Exception {
		// Id 100000000000001 is already linked to customer 1, so the sign-in goes straight to the
		// member card without a choice.
		assertEquals(QrCodeActivity.class, back(facebookSignIn("100000000000001", "{\"first_name\":\"Lena\"}")).getClass());
		assertEquals("Lena", Harness.currentUser().getFirstname());
		assertEquals("1", SignInTest.deviceCustomer());
	}

	/** Neither linked nor matching: the register screen comes filled from Facebook, and the new customer gets the Facebook id. */
	@Test
	public void unknownFacebookUserRegistersWithPrefilledForm() throws Exception {
		// The profile birthday "02/11/1998" ends as Birthdate 1998-02-11 and gender "male" as
		// Gender 1, as the last assertion checks.
		Activity manual = back(facebookSignIn("100000000000003",
				"{\"first_name\":\"Jonas\",\"last_name\":\"Berger\",\"email\":\"jonas.berger@example.at\",\"birthday\":\"02/11/1998\",\"gender\":\"male\"}"));
		assertEquals(ManualSignInActivity.class, manual.getClass());
		click(manual, "register_button");
		Activity reg = Harness.next(5000);
		assertEquals("Jonas", text(reg, "firstname_edittext"));
		assertEquals("Berger", text(reg, "lastname_edittext"));
		assertEquals("jonas.berger@example.at", text(reg, "email_edittext"));
		// The form waits until its picture loading indicator is hidden before the test supplies
		// its own picture.
		Harness.waitFor(() -> reg.findViewById(Res.id("picLoadingIndicator")).getVisibility() == View.GONE, 60000);
		type(reg, "nickname_edittext", "JB");
		Harness.takePicture(reg);
		click(reg, "acceptterms_checkbox");
		click(reg, "submit_button");
		assertEquals(QrCodeActivity.class, Harness.next(5000).getClass());
		// The new customer's id is filled in after the member card already shows, so it is polled
		// for.
		Harness.waitFor(() -> Harness.currentUser().getId().length() > 0, 60000);
		JSONObject c = Harness.api.getCustomer(Harness.currentUser().getId());
		assertEquals("Jonas Berger JB 1998-02-11 1 100000000000003", c.getString("FirstName") + " " + c.getString("LastName") + " "
				+ c.getString("Nickname") + " " + c.getString("Birthdate") + " " + c.getInt("Gender") + " " + c.getString("FacebookID"));
	}
}
