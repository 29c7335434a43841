/*
 * Drives the manual sign-in form under Robolectric and checks where each input leads. Each test
 * reaches the form through manualSignIn, types a member code or an e-mail, taps submit and follows
 * the activity that Harness.next reports. It then checks both the locally stored user and the
 * customer the server links to the device token. Server state is set up and read back through
 * Harness.api. Results that arrive asynchronously are awaited with Harness.waitFor rather than
 * asserted at once.
 */
package be.obravia.smstiming.ui.registration.view;

import static be.obravia.smstiming.Harness.click;
import static be.obravia.smstiming.Harness.text;
import static be.obravia.smstiming.Harness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.Date;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.information.view.ProfileActivity;

/** Signing in with a member code or an e-mail, and the contact form for those the server does not know. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Thirty days ahead of now: 30 × 86,400,000 ms = 2,592,000,000 ms, which exceeds the int
	 * maximum of 2,147,483,647. The L suffixes keep the product in long arithmetic.
	 */
	static final Date IN_30_DAYS = new Date(System.currentTimeMillis() + 30L * 86400000L);

	/**
	 * A JUnit rule field, so it is applied around every test method in this class.
	 */
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	/**
	 * Opens the sign-in type chooser, taps its withoutfacebook_button and returns whatever
	 * activity starts next within 5 seconds. Callers treat that activity as the form holding
	 * email_edittext and submit_button.
	 */
	static Activity manualSignIn() throws Exception {
		Activity choose = Harness.launch(ChooseSignInTypeActivity.class, null);
		click(choose, "withoutfacebook_button");
		return Harness.next(5000);
	}

	/**
	 * Looks up the server's device record by the token currently stored in settings. The result
	 * shows what the server links to this device, not what the app holds locally.
	 */
	static String deviceCustomer() {
		return Harness.api.getDevice(ApplicationController.instance().getSettingsHelper().getDeviceToken()).get("customerid");
	}

	@Test
	public void memberCodeSignsInAndOpensProfile() throws Exception {
		// The membership is granted before signing in. The rejected-token test, which grants none,
		// ends on QrCodeActivity instead of the profile.
		Harness.api.grantMembership("1", IN_30_DAYS);
		Activity manual = manualSignIn();
		type(manual, "email_edittext", "LH4821");
		click(manual, "submit_button");
		// The wait is generous because the submit goes through the server before the next screen
		// starts.
		Activity profile = Harness.next(60000);
		assertEquals(ProfileActivity.class, profile.getClass());
		assertTrue(Harness.visibleTexts(profile).contains("Lena Huber"));
		// Checks the local user and the server-side device link separately; both must point at
		// customer 1.
		assertEquals("1", Harness.currentUser().getId());
		assertEquals("1", deviceCustomer());
	}

	/** The server mails a code; the code screen refuses a wrong one and polls until the device is confirmed elsewhere. */
	@Test
	public void emailSendsCodeAndCodeScreenPollsMembership() throws Exception {
		Harness.api.grantMembership("3", IN_30_DAYS);
		Activity manual = manualSignIn();
		type(manual, "email_edittext", "tobias.bauer@example.de");
		click(manual, "submit_button");
		Activity code = Harness.next(60000);
		assertEquals(LoginCodeActivity.class, code.getClass());
		assertEquals("We sent a login code to tobias.bauer@example.de. Enter it below.", text(code, "message_text"));
		// A wrong code only changes the message text, and the assertion after the wait confirms no
		// user was stored.
		type(code, "logincode_edittext", "WRONG1");
		click(code, "submit_button");
		Harness.waitFor(() -> text(code, "message_text").equals("The code WRONG1 is not valid."), 60000);
		assertNull(Harness.currentUser());

		// Logs in through the API service directly, using the code the server issued for customer
		// 3, without touching the code screen. The resulting start of ProfileActivity is then
		// caught from the application's started-activity queue: peek waits without consuming, and
		// getNextStartedActivity consumes it.
		ApplicationController.instance().getApiService().basicLogin(Harness.api.getLoginCode("3"));
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Harness.waitFor(() -> app.peekNextStartedActivity() != null, 60000);
		assertEquals(ProfileActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		assertEquals("3", deviceCustomer());
		assertTrue(Harness.currentUser().isRegistered());
	}

	/** A device token the server rejects (401) is dropped; the next try registers the device anew. */
	@Test
	public void rejectedDeviceTokenIsReplaced() throws Exception {
		Activity manual = manualSignIn();
		// The unknown token is set after the form is open but before the first submit, so that
		// submit is the one carrying it.
		ApplicationController.instance().getSettingsHelper().setDeviceToken("forgotten-token");
		type(manual, "email_edittext", "TB5190");
		click(manual, "submit_button");
		Harness.waitFor(() -> text(manual, "link_text").equals("Something went wrong. Please try again."), 60000);
		// The first attempt fails with the generic error, yet the stored token has already been
		// replaced.
		assertFalse("forgotten-token".equals(ApplicationController.instance().getSettingsHelper().getDeviceToken()));
		// The second submit on the same form uses the new token and succeeds, linking the device
		// to customer 3.
		click(manual, "submit_button");
		assertEquals(QrCodeActivity.class, Harness.next(60000).getClass());
		assertEquals("3", deviceCustomer());
	}

	/** Short input is refused on the screen; an unknown one is "not found" with a link to the contact form. */
	@Test
	public void unknownDriverSendsContactForm() throws Exception {
		Activity manual = manualSignIn();
		type(manual, "email_edittext", "abc");
		click(manual, "submit_button");
		// Asserted right after the click with no wait, so the length check happens on the screen
		// before any server round trip.
		assertEquals("Your input is too short.", text(manual, "link_text"));
		type(manual, "email_edittext", "nobody@example.at");
		click(manual, "submit_button");
		// An input of valid length that the server does not know is reported in registration_text,
		// after an asynchronous wait.
		Harness.waitFor(() -> text(manual, "registration_text").equals("No driver found for nobody@example.at."), 60000);
		click(manual, "link_text");
		Activity contact = Harness.next(5000);
		// The contact form opens with the e-mail from the sign-in attempt already filled in.
		assertEquals("nobody@example.at", text(contact, "email_edittext"));
		click(contact, "send_button");
		// Sending with the name still empty is refused on the form, and no new activity is
		// awaited.
		assertEquals("Please fill in all fields.", text(contact, "error_text"));
		type(contact, "name_edittext", "No Body");
		click(contact, "send_button");
		Activity confirm = Harness.next(60000);
		assertEquals(ContactConfirmActivity.class, confirm.getClass());
		assertEquals("Thank you! Unser Karting will answer your question as soon as possible.", text(confirm, "txtConfirm"));
		// Exactly one contact form reaches the server. It carries the typed name, the prefilled
		// e-mail and a fixed message the user never typed.
		assertEquals(1, Harness.api.getContactForms().size());
		Map<String, String> form = Harness.api.getContactForms().get(0);
		assertEquals("No Body", form.get("name"));
		assertEquals("nobody@example.at", form.get("email"));
		assertEquals("I cannot sign in with my e-mail address.", form.get("message"));
	}
}
