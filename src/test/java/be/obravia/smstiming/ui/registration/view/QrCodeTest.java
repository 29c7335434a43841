/*
 * Checks the member card's QR code by reading the bitmap back with ZXing. decode() turns each
 * pixel into one grey byte, wraps the bytes as a LuminanceSource, and has QRCodeReader return the
 * encoded text. One test signs in by card code and expects the code to equal the registration
 * string composed from the current user and the card GUID on the server. The other builds the
 * kiosk picture without a user and expects the GUID followed by six empty fields.
 */
package be.obravia.smstiming.ui.registration.view;

import static be.obravia.smstiming.Harness.click;
import static be.obravia.smstiming.Harness.text;
import static be.obravia.smstiming.Harness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.obravia.smstiming.Harness;
import obravia.util.Res;
import obravia.view.NetworkImageView;
import telrorio.RegistrationStringComposer;
import telrorio.TelroRio;

/** The member card: the QR code the kiosk scans. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	/**
	 * Throws when ZXing finds no readable QR code in the bitmap, which fails the calling test.
	 */
	private static String decode(final Bitmap qr) throws Exception {
		final int w = qr.getWidth(), h = qr.getHeight();
		final byte[] grey = new byte[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				grey[y * w + x] = (byte) (qr.getPixel(x, y) & 0xff);
		LuminanceSource source = new LuminanceSource(w, h) {
			@Override
			public byte[] getRow(int y, byte[] row) {
				// A fresh copy of row y is returned each time and the buffer passed in is ignored,
				// which the LuminanceSource contract allows.
				byte[] r = new byte[w];
				System.arraycopy(grey, y * w, r, 0, w);
				return r;
			}

			@Override
			public byte[] getMatrix() {
				return grey;
			}
		};
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	@Test
	public void qrCodeCarriesRegistrationStringOfUserAndCard() throws Exception {
		Activity manual = SignInTest.manualSignIn();
		// The card code goes into the e-mail field, and the QR screen then shows TB5190 as the
		// card code.
		type(manual, "email_edittext", "TB5190");
		click(manual, "submit_button");
		Activity qr = Harness.next(60000);
		assertEquals(QrCodeActivity.class, qr.getClass());
		assertEquals("TB5190", text(qr, "cccode_text_QR"));
		NetworkImageView image = (NetworkImageView) qr.findViewById(Res.id("qrcode_image"));
		String drawn = decode(((BitmapDrawable) image.getInternalImageView().getDrawable()).getBitmap());
		String card = Harness.api.getCustomer("3").getString("MemberCardGUID");
		assertEquals(new RegistrationStringComposer(Harness.currentUser(), card).registrationString(), drawn);
		// The decoded text is the assertion message, so a failure prints what the code actually
		// held.
		assertTrue(drawn, drawn.startsWith("http://kiosk.example?[unserkarting,\"" + card + "\",\"Tobias\",\"Bauer\",\"TurboTobi\",\"tobias.bauer@example.de\","));
	}

	@Test
	public void qrCodeWithoutAUserCarriesTheCardAndEmptyFields() throws Exception {
		TelroRio kiosk = new TelroRio();
		// With no user every text field is empty: six "" entries follow the GUID.
		assertEquals("http://kiosk.example?[unserkarting,\"" + kiosk.getGUID() + "\",\"\",\"\",\"\",\"\",\"\",\"\"]", decode(kiosk.getQRPicture()));
	}
}
