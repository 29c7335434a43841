/*
 * Starts the app under Robolectric and follows it unattended: it launches the splash screen,
 * prints each screen the app opens by itself, and stops once no new screen arrives within 5 s. It
 * then checks that the last screen is the sign-in choice and that track and translation data from
 * the test servers reached the database. A second test drives a small splash subclass through
 * pause and resume while its 200 ms splash is still up. It counts its show and finish callbacks to
 * check that each runs only once.
 */
package be.obravia.smstiming.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.launcher.view.SplashActivity;
import be.obravia.smstiming.ui.registration.view.ChooseSignInTypeActivity;
import obravia.app.AbstractSplashActivity;

/**
 * The start: ApplicationController and SplashActivity as Android runs them, following the screens the app
 * opens by itself and printing each one's visible texts, until the app waits for the user.
 * This is also the README's start command. A splash paused and resumed while it shows starts once.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	@Test
	public void startReachesSignInChoiceWithServerData() throws Exception {
		// The null second argument launches the splash without extra intent data.
		Activity screen = Harness.launch(SplashActivity.class, null);
		Harness.print(screen);
		Activity last = screen;
		// Harness.next(5000) yields null once no screen opens within 5 s, which ends the walk.
		// That is why the last non-null screen is kept in last and not read from screen after the
		// loop.
		while ((screen = Harness.next(5000)) != null) {
			Harness.print(screen);
			last = screen;
		}
		assertEquals(ChooseSignInTypeActivity.class, last.getClass());
		assertTrue(Harness.visibleTexts(last).size() > 0);

		ApplicationController app = ApplicationController.instance();
		// Track data is polled for up to 10 s because it can arrive after the screens have
		// settled. The translation check that follows relies on that same wait.
		Harness.waitFor(() -> app.getDatabaseManager().getTrackDM().getAll().size() > 0, 10000);
		assertFalse(app.getDatabaseManager().getTranslationDM().getAll().isEmpty());
	}

	public static class CountingSplash extends AbstractSplashActivity {
		/**
		 * The counters are static so the test can read them without holding the activity instance
		 * that Robolectric creates.
		 */
		static final AtomicInteger SHOWN = new AtomicInteger();
		static final AtomicInteger FINISHED = new AtomicInteger();

		/**
		 * A 200 ms splash keeps the pause and resume in the test inside the splash's showing time.
		 */
		protected long getSplashDuration() {
			return 200;
		}

		protected void onSplashShown() {
			SHOWN.incrementAndGet();
		}

		protected void onSplashFinished() {
			FINISHED.incrementAndGet();
		}

		protected int getSplashResource() {
			return android.R.drawable.ic_menu_info_details;
		}
	}

	@Test
	public void splashResumedWhileShowingInitsAndFinishesOnce() throws Exception {
		// setup() takes the activity through create, start and resume, so the pause and resume
		// that follow happen while the splash is still showing.
		Robolectric.buildActivity(CountingSplash.class).setup().pause().resume();
		Harness.waitFor(() -> CountingSplash.FINISHED.get() > 0, 5000);
		// Waiting 300 ms more, longer than one 200 ms splash, gives a second timer started by
		// resume time to fire and raise the counters past 1.
		Harness.settle(300);
		assertEquals(1, CountingSplash.SHOWN.get());
		assertEquals(1, CountingSplash.FINISHED.get());
	}
}
