/*
 * Tests the registration form of RegisterActivity. It covers a full registration with the terms
 * page, date limits, country and visibility and the server record. It also covers editing a
 * signed-in customer's profile, reopening a profile registered while the server was stopped, and
 * the save prompt after a changed birthday. The last test checks the field masks and the order of
 * the form's refusals: fields, picture, birthday, terms.
 */
package be.obravia.smstiming.ui.registration.view;

import static be.obravia.smstiming.Harness.click;
import static be.obravia.smstiming.Harness.text;
import static be.obravia.smstiming.Harness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import obravia.util.Res;
import telrorio.TelroRio;

/** Registering a driver and editing the profile, and the rules of the register form. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	/**
	 * Reduces a millisecond time to its calendar year in the default time zone, enough to check
	 * the date picker's limits.
	 */
	private static int year(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c.get(Calendar.YEAR);
	}

	@Test
	public void driverRegistersWithCameraPicture() throws Exception {
		Activity manual = SignInTest.manualSignIn();
		click(manual, "register_button");
		Activity reg = Harness.next(5000);
		click(reg, "terms_button");
		assertEquals(TermsActivity.class, Harness.next(5000).getClass());
		DatePickerDialog picker = Harness.fillRegistration(reg, "Anna", "Novak", "Nova", "anna.novak@example.at");
		int now = Calendar.getInstance().get(Calendar.YEAR);
		// The picker allows only ages 8 to 99: a date no later than 8 years and no earlier than 99
		// years before the current year.
		assertEquals(now - 8, year(picker.getDatePicker().getMaxDate()));
		assertEquals(now - 99, year(picker.getDatePicker().getMinDate()));
		// Austria is preselected, and entry 1 becomes the Germany that the server record shows
		// below.
		assertEquals("Austria", ((Spinner) reg.findViewById(Res.id("country_spinner"))).getSelectedItem());
		((Spinner) reg.findViewById(Res.id("country_spinner"))).setSelection(1);
		((Spinner) reg.findViewById(Res.id("visibility_spinner"))).setSelection(1);
		click(reg, "submit_button");
		assertEquals(QrCodeActivity.class, Harness.next(5000).getClass());

		// Both the customer id and the uploaded picture arrive after the member card shows, so
		// they are polled for together.
		Harness.waitFor(() -> Harness.currentUser().getId().length() > 0 && Harness.api.getPicture(Harness.currentUser().getId()) != null, 60000);
		String id = Harness.currentUser().getId();
		JSONObject c = Harness.api.getCustomer(id);
		assertEquals("Anna Novak Nova anna.novak@example.at", c.getString("FirstName") + " " + c.getString("LastName") + " " + c.getString("Nickname") + " " + c.getString("Email"));
		assertEquals(1, c.getInt("Gender"));
		assertEquals("1999-05-17", c.getString("Birthdate"));
		assertEquals("Germany", c.getString("Country"));
		assertEquals(1, c.getInt("Visibility"));
		// A fresh TelroRio gives the same GUID that was sent at registration, so the test can
		// compare against it.
		assertEquals(new TelroRio().getGUID(), c.getString("MemberCardGUID"));

	}

	/** A signed-in customer edits the profile (as the settings open it): the form comes filled, Update stores it, the picture follows. */
	@Test
	public void signedInCustomerEditsProfile() throws Exception {
		User sophie = Harness.signIn("5", false);
		// her record holds a phone number and no ID number
		sophie.setPhoneNumber("+43 732 123456");
		sophie.setCountryId("1");
		// The edited record is sent to the server and the server's answer stored as the current
		// user, so the form opens from the server's version.
		ApplicationController.instance().getDatabaseManager().getUserDM().saveCurrentUser(ApplicationController.instance().getApiService().updateUser(sophie));
		Activity edit = Harness.launch(RegisterActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("onlyUpdateUser", true));
		assertEquals("Sophie W.", text(edit, "nickname_edittext"));
		assertEquals("", text(edit, "idpassport_edittext"));
		assertEquals("Austria", ((Spinner) edit.findViewById(Res.id("country_spinner"))).getSelectedItem());
		// The stored picture loads into the photo button asynchronously, and the submit waits
		// until it is there.
		Harness.waitFor(() -> ((ImageButton) edit.findViewById(Res.id("photo_button"))).getDrawable() != null, 60000);
		type(edit, "city_edittext", "Steyr");
		click(edit, "submit_button");
		Harness.waitFor(edit::isFinishing, 60000);
		JSONObject c = Harness.api.getCustomer("5");
		assertEquals("Steyr Austria Sophie W. 1993-05-30", c.getString("City") + " " + c.getString("Country") + " " + c.getString("Nickname") + " " + c.getString("Birthdate"));
		// optString yields "" whether IDNumber is absent or empty, so both count as no ID number.
		assertEquals("", c.optString("IDNumber"));
		assertNotNull(Harness.api.getPicture("5"));
	}

	/** Registered while the server is out of reach, the driver reopens the profile: the stored country shows, back leaves at once. */
	@Test
	public void profileRegisteredOfflineReopensAsStored() throws Exception {
		// With the API server stopped, the registration is kept only on the device, and the
		// reopened form must show it from there.
		Harness.api.stop();
		Activity reg = Harness.launch(RegisterActivity.class, null);
		Harness.fillRegistration(reg, "Eva", "Lang", "Evi", "eva.lang@example.at");
		((Spinner) reg.findViewById(Res.id("country_spinner"))).setSelection(1);
		click(reg, "submit_button");
		Activity edit = Harness.launch(RegisterActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("onlyUpdateUser", true));
		assertEquals("Germany", ((Spinner) edit.findViewById(Res.id("country_spinner"))).getSelectedItem());
		// Nothing changed, so back finishes the screen at once instead of asking to save.
		edit.onBackPressed();
		assertTrue(edit.isFinishing());
	}

	/** A customer stored without a birthday picks one in the profile; going back asks to save it. */
	@Test
	public void customerWithoutBirthdayPicksOneAndIsAskedToSaveOnBack() throws Exception {
		User user = Harness.signIn("5", false);
		user.setBirthday(null);
		// The user is stored without a birthday so the form starts with none and picking one
		// counts as a change.
		ApplicationController.instance().getDatabaseManager().getUserDM().saveCurrentUser(user);
		Activity edit = Harness.launch(RegisterActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("onlyUpdateUser", true));
		Harness.pickBirthday(edit);
		edit.onBackPressed();
		assertEquals(edit.getString(Res.string("SLSAVECHANGES")), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	/**
	 * The register_*_field masks: 1 shows a field, 2 makes it required (hint, refusal, red label), 16/32/64 pick the
	 * field background; then the picture (camera or gallery), the birthday and the terms are checked, in that order.
	 */
	@Test
	public void fieldMasksAndChecksRefuseIncompleteForm() throws Exception {
		// a saved live timing setting leaves the e-mail box at its default
		ApplicationController.instance().getSettingsHelper().setAnonymousLiveTiming(false);
		Activity reg = Harness.launch(RegisterActivity.class, null);
		// With anonymous live timing saved as off, the e-mail checkbox keeps its checked default.
		assertTrue(((CheckBox) reg.findViewById(Res.id("sendemail_checkbox"))).isChecked());
		for (String gone : new String[] {"lastname2_edittext", "box_panel", "phone_panel", "idpassport_panel"})
			assertEquals(gone, View.GONE, reg.findViewById(Res.id(gone)).getVisibility());
		for (String shown : new String[] {"street_panel", "housenumber_panel", "country_panel", "mobile_panel", "gender_panel"})
			assertEquals(shown, View.VISIBLE, reg.findViewById(Res.id(shown)).getVisibility());
		assertEquals("required", ((TextView) reg.findViewById(Res.id("email_edittext"))).getHint().toString());
		assertEquals("", ((TextView) reg.findViewById(Res.id("city_edittext"))).getHint().toString());
		assertEquals(Res.drawable("bg_registration_inputfieldtop"), shadowOf(reg.findViewById(Res.id("firstname_edittext")).getBackground()).getCreatedFromResId());
		assertEquals(Res.drawable("bg_registration_inputfieldbottom"), shadowOf(reg.findViewById(Res.id("nickname_edittext")).getBackground()).getCreatedFromResId());

		click(reg, "submit_button");
		// The first refusal is for missing required fields: e-mail and gender labels turn red,
		// while city, which is not required, keeps its colour.
		assertEquals("Please fill in all fields.", text(reg, "error_text"));
		int red = reg.getResources().getColor(Res.color("app_errortextcolor"));
		assertEquals(red, ((TextView) reg.findViewById(Res.id("email_text"))).getCurrentTextColor());
		assertEquals(red, ((TextView) reg.findViewById(Res.id("gender_text"))).getCurrentTextColor());
		assertFalse(red == ((TextView) reg.findViewById(Res.id("city_text"))).getCurrentTextColor());

		type(reg, "firstname_edittext", "Eva");
		type(reg, "lastname_edittext", "Lang");
		type(reg, "nickname_edittext", "Evi");
		type(reg, "email_edittext", "eva.lang@example.at");
		click(reg, "female_button");
		click(reg, "submit_button");
		// With the fields filled the next check is the picture.
		assertEquals("Please add a picture.", text(reg, "error_text"));

		// a camera that leaves an empty file gives no picture (decoded as a phone does: not an image)
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		click(reg, "photo_button");
		ShadowDialog.getLatestDialog().findViewById(Res.id("takepicture_button")).performClick();
		Intent camera = shadowOf(reg).getNextStartedActivityForResult().intent;
		// The camera result is faked by creating an empty file at the output path the app asked
		// the camera to write.
		new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).close();
		shadowOf(reg).receiveResult(camera, Activity.RESULT_OK, new Intent());
		click(reg, "submit_button");
		assertEquals("Please add a picture.", text(reg, "error_text"));

		File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			// A real 40 x 40 JPEG serves as the gallery picture, so this picture is accepted.
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		click(reg, "photo_button");
		ShadowDialog.getLatestDialog().findViewById(Res.id("choosepicture_button")).performClick();
		Intent gallery = shadowOf(reg).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
		shadowOf(reg).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		click(reg, "submit_button");
		// With the picture in place the form refuses again for the missing birthday, shown by its
		// red label.
		assertEquals("Please fill in all fields.", text(reg, "error_text"));
		assertEquals(red, ((TextView) reg.findViewById(Res.id("birthday_text"))).getCurrentTextColor());

		Harness.pickBirthday(reg);
		click(reg, "submit_button");
		// The terms are checked last; the form still refuses, so no user has been stored.
		assertEquals("I accept the terms and conditions", text(reg, "error_text"));
		assertNull(Harness.currentUser());
	}
}
