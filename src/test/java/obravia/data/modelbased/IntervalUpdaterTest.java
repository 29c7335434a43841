package obravia.data.modelbased;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import be.obravia.smstiming.Harness;
import obravia.app.ImprovedActivity;

/**
 * An item never synced updates on resume; its next update comes one interval after the last one; pausing the
 * activity cancels the scheduled update.
 */
@RunWith(RobolectricTestRunner.class)
public class IntervalUpdaterTest {
	static final List<String> RUNS = new CopyOnWriteArrayList<String>();

	public static class MinuteItem extends AbstractIntervalUpdateItem {
		@Override
		protected void executeUpdate() {
			RUNS.add("update");
			updateDone();
		}

		@Override
		protected long getNormalUpdateInterval() {
			return 60000;
		}

		@Override
		protected String getSyncPreferenceId() {
			return "minute";
		}
	}

	public static class Host extends ImprovedActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			new IntervalUpdater(this, new Class<?>[] { MinuteItem.class }, new IntervalUpdater.BackgroundUpdateListener() {
				public void onStart() {
					RUNS.add("start");
				}

				public void onComplete() {
					RUNS.add("complete");
				}
			});
		}
	}

	@Test
	public void updatesOnResumeThenEveryIntervalUntilPaused() throws Exception {
		RUNS.clear();
		ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
		Harness.waitFor(() -> RUNS.size() == 3, 10000);
		assertEquals(List.of("start", "update", "complete"), RUNS);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
		assertEquals(3, RUNS.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(6, RUNS.size());

		host.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals(6, RUNS.size());
		assertEquals(2, Collections.frequency(RUNS, "update"));
	}
}
