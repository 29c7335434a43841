package be.obravia.smstiming.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.launcher.view.SplashActivity;
import be.obravia.smstiming.ui.registration.view.ChooseSignInTypeActivity;

/**
 * The start: ApplicationController and SplashActivity as Android runs them, following the screens the app
 * opens by itself and printing each one's visible texts, until the app waits for the user.
 * This is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	@Test
	public void startReachesSignInChoiceWithServerData() throws Exception {
		Activity screen = Harness.launch(SplashActivity.class, null);
		Harness.print(screen);
		Activity last = screen;
		while ((screen = Harness.next(5000)) != null) {
			Harness.print(screen);
			last = screen;
		}
		assertEquals(ChooseSignInTypeActivity.class, last.getClass());
		assertTrue(Harness.visibleTexts(last).size() > 0);

		ApplicationController app = ApplicationController.instance();
		Harness.waitFor(() -> app.getDatabaseManager().getTrackDM().getAll().size() > 0, 10000);
		assertFalse(app.getDatabaseManager().getTranslationDM().getAll().isEmpty());
	}
}
