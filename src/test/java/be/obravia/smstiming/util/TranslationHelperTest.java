/*
 * Checks which language the app selects and which text TranslationHelper returns for a key, using
 * the translations the fake servers supply. One test runs on a German device and follows the
 * screens from the splash to the sign-in choice. The other runs on a French device, a language the
 * app does not list, and compares server texts, built-in strings and a stored entry that has no
 * text.
 */
package be.obravia.smstiming.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.data.models.Translation;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.launcher.view.SplashActivity;
import be.obravia.smstiming.ui.registration.view.ChooseSignInTypeActivity;
import obravia.helper.LanguageHelper;
import obravia.util.Res;

/** Server texts (Data/AllApp Translations) over the built-in strings, in the language languagehelper_langs allows. */
@RunWith(RobolectricTestRunner.class)
public class TranslationHelperTest {
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	@Test
	@Config(qualifiers = "de")
	public void germanDeviceShowsGermanServerTexts() throws Exception {
		Activity screen = Harness.launch(SplashActivity.class, null);
		// Follows at most three screen changes after the splash, waiting up to 30 s for each,
		// until the sign-in choice screen is reached.
		for (int i = 0; i < 3 && !(screen instanceof ChooseSignInTypeActivity); i++)
			screen = Harness.next(30000);
		// The welcome text is the server's German translation, not a built-in string.
		assertEquals("Willkommen bei Unser Karting!", ((TextView) screen.findViewById(Res.id("txtWelcome"))).getText().toString());
		String token = ApplicationController.instance().getSettingsHelper().getDeviceToken();
		// The device registered with the server carries the language the app selected.
		assertEquals("de", Harness.api.getDevice(token).get("devicelanguage"));
	}

	@Test
	@Config(qualifiers = "fr")
	public void unlistedLanguageTakesFirstAndFallsBackToBuiltIn() throws Exception {
		// French is not allowed, so the first allowed language, English, is selected.
		assertEquals("en", LanguageHelper.getSelectedLang());
		ApplicationController app = ApplicationController.instance();
		// Fetches the app data first so the server's translations are stored before the lookups
		// below.
		app.getApiService().getAllAppData();
		// The device record on the server also ends up with English rather than the device's
		// French.
		assertEquals("en", Harness.api.getDevice(app.getSettingsHelper().getDeviceToken()).get("devicelanguage"));
		// the server's text wins, [Company] filled in
		assertEquals("Welcome to Unser Karting, the home of fast laps!", TranslationHelper.getTranslation("SLMOBILEWELCOME"));
		// none from the server: the built-in one
		assertEquals(app.getString(Res.string("SLQRCODEDESC")), TranslationHelper.getTranslation("SLQRCODEDESC"));
		// a stored translation without text: the built-in one, [Company] filled in
		app.getDatabaseManager().getTranslationDM().addOrUpdate(new Translation("SLMOBILEWELCOME", null));
		assertEquals("Welcome to Unser Karting!", TranslationHelper.getTranslation("SLMOBILEWELCOME"));
	}
}
