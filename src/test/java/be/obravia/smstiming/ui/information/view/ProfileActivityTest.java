/*
 * Tests the race licence screen ProfileActivity for a customer with membership, for no signed-in
 * user, and for a customer signed in without membership. The screen is launched directly with
 * Harness.launch after Harness.signIn has synced the customer, and texts and images are read from
 * its views by resource id name. The refresh button syncs from the API server, so a change made
 * there shows once waitFor sees the new counts.
 */
package be.obravia.smstiming.ui.information.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.registration.view.ChooseSignInTypeActivity;
import obravia.util.Res;

/** The race licence screen a signed-in user lands on. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	static View view(Activity a, String id) {
		return a.findViewById(Res.id(id));
	}

	/**
	 * The texts come back in the order the ids are given.
	 */
	static List<String> texts(Activity a, String... ids) {
		List<String> texts = new ArrayList<String>();
		for (String id : ids)
			texts.add(((TextView) view(a, id)).getText().toString());
		return texts;
	}

	/** The bitmap a NetworkImageView shows, null while it shows none. */
	static BitmapDrawable image(Activity a, String id) {
		// The image is the second child of the NetworkImageView group; only a BitmapDrawable
		// counts as a loaded picture, so an empty or other drawable gives null.
		Object d = ((ImageView) ((ViewGroup) view(a, id)).getChildAt(1)).getDrawable();
		return d instanceof BitmapDrawable ? (BitmapDrawable) d : null;
	}

	@Test
	public void licenceShowsProfileAndRefreshesFromServer() throws Exception {
		Harness.signIn("1", true);
		// A 40 by 30 JPEG is uploaded so the loaded profile picture can be recognised by its width
		// of 40.
		BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(picture, "jpg", jpeg);
		assertTrue(ApplicationController.instance().getApiService().uploadUserPicture(jpeg.toByteArray(), "image/jpeg"));

		final Activity a = Harness.launch(ProfileActivity.class, null);
		assertEquals(View.VISIBLE, view(a, "profile_layout").getVisibility());
		assertEquals(View.GONE, view(a, "cashier_text").getVisibility());
		// Counts for customer 1: 3 finished, 2 gold, 1 silver, 0 bronze.
		assertEquals(Arrays.asList("Lena Huber", "\"LeadFoot Lena\"", "x 3", "x 2", "x 1", "x 0", "LH4821"),
				texts(a, "name_text", "nickname_text", "finished_text", "gold_text", "silver_text", "bronze_text", "cccode_text"));
		// The QR code bitmap is 256 pixels wide.
		assertEquals(256, image(a, "qrcode_image").getBitmap().getWidth());
		// The profile picture loads in the background, so the test waits for it.
		Harness.waitFor(() -> image(a, "profilepic_image") != null, 30000);
		assertEquals(40, image(a, "profilepic_image").getBitmap().getWidth());

		// a won heat is taken off the server: the refresh button syncs and recounts
		assertTrue(Harness.api.delete("Heats", "14"));
		view(a, "btnRefresh").performClick();
		// Deleting heat 14, a win, takes finished from 3 to 2 and gold from 2 to 1, leaving silver
		// and bronze as they were.
		Harness.waitFor(() -> texts(a, "finished_text", "gold_text").equals(Arrays.asList("x 2", "x 1")), 30000);
		assertEquals(Arrays.asList("x 1", "x 0"), texts(a, "silver_text", "bronze_text"));
	}

	@Test
	public void withoutUserOrMembership() throws Exception {
		// No user signed in: the logged-in panel is hidden and the screen offers to link the app.
		Activity a = Harness.launch(ProfileActivity.class, null);
		assertEquals(View.GONE, view(a, "loggedin_panel").getVisibility());
		assertEquals(a.getString(Res.string("SLMOBILELINKTHISAPP")), texts(a, "txtLinkthisapp").get(0));
		view(a, "connect_button").performClick();
		assertEquals(ChooseSignInTypeActivity.class.getName(), Harness.nextIntent(1000).getComponent().getClassName());
		// The connect button starts the sign-in type chooser and finishes the licence screen.
		assertTrue(a.isFinishing());

		// signed in, no membership bought yet: the code for the kiosk and the cashier hint, no profile
		Harness.signIn("3", false);
		// Customer 3 signed in without membership: code and QR shown, profile hidden, cashier hint
		// visible.
		a = Harness.launch(ProfileActivity.class, null);
		assertEquals(View.GONE, view(a, "profile_layout").getVisibility());
		assertEquals(View.VISIBLE, view(a, "cashier_text").getVisibility());
		assertEquals("TB5190", texts(a, "cccode_text").get(0));
		assertEquals(256, image(a, "qrcode_image").getBitmap().getWidth());
	}
}
