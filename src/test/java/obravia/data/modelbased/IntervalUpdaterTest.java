/*
 * Tests the interval updater and its update items. The host activity registers MinuteItem by
 * class, a one-minute item that appends update to the static RUNS list, with a listener that
 * appends start and complete around it. The first test advances the main looper's clock and counts
 * RUNS; the other two build an update item and a database helper directly, with no activity.
 */
package obravia.data.modelbased;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import be.obravia.smstiming.Harness;
import obravia.app.ImprovedActivity;

/**
 * An item never synced updates on resume; its next update comes one interval after the last one; pausing the
 * activity cancels the scheduled update. A failed update reports its error, and a failed schema upgrade keeps the
 * old version.
 */
@RunWith(RobolectricTestRunner.class)
public class IntervalUpdaterTest {
	/**
	 * Static, because the updater is given only MinuteItem's class and the test holds no instance;
	 * a copy-on-write list lets the test read it while entries are appended elsewhere.
	 */
	static final List<String> RUNS = new CopyOnWriteArrayList<String>();

	public static class MinuteItem extends AbstractIntervalUpdateItem {
		@Override
		protected void executeUpdate() {
			RUNS.add("update");
			// updateDone is called right after recording, so every run finishes at once.
			updateDone();
		}

		@Override
		protected long getNormalUpdateInterval() {
			// 60000 ms: the 58 and 4 second steps in the test fall on each side of this.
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
			// Created in onCreate with one item class and not kept in a field.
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
		// Cleared first, since a static list outlives earlier tests.
		RUNS.clear();
		ActivityController<Host> host = Robolectric.buildActivity(Host.class).setup();
		// setup resumes the activity; the item has never synced, so one full run of three entries
		// is awaited.
		Harness.waitFor(() -> RUNS.size() == 3, 10000);
		assertEquals(List.of("start", "update", "complete"), RUNS);

		// 58 seconds in, the interval has not passed: still three entries.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
		assertEquals(3, RUNS.size());
		// At 62 seconds one more run adds start, update and complete, giving six.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(6, RUNS.size());

		// After pause, five more minutes add nothing, so update appears exactly twice.
		host.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals(6, RUNS.size());
		assertEquals(2, Collections.frequency(RUNS, "update"));
	}

	@Test
	public void failedUpdateReportsItsError() {
		final List<String> events = new ArrayList<String>();
		AbstractUpdateItem<Object> item = new AbstractUpdateItem<Object>() {
			// Throws instead of reporting through the listener, to stand for a failed update.
			protected void performUpdate(UpdateDataListener listener) {
				throw new IllegalStateException("no connection");
			}

			public String getDisplayName(Context context) {
				return "news";
			}
		};
		item.setUpdateProgressListener(new AbstractUpdateItem.UpdateProgressListener() {
			public void onStart(AbstractUpdateItem<?> updateItem) {
				events.add("start");
			}

			public void onEnd() {
				events.add("end");
			}

			public void onError(AbstractUpdateItem<?> updateItem) {
				events.add("error");
			}
		});
		// Started with no data listener; the events show start then error, and no end.
		item.startUpdate(null);
		assertEquals(List.of("start", "error"), events);
	}

	@Test
	public void failedSchemaUpgradeKeepsTheOldVersion() {
		Context context = RuntimeEnvironment.getApplication();
		File file = context.getDatabasePath("db_upgrade.sqlite");
		file.getParentFile().mkdirs();
		// Creates the file the helper opens and leaves it at version 1 before closing it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.setVersion(1); // an older database without the table the upgrade alters
		old.close();
		// Version 2 makes the helper run onUpgrade, whose ALTER names a table the old file lacks,
		// so the upgrade fails.
		AbstractDatabaseHelper helper = new AbstractDatabaseHelper(context, 2, "upgrade") {
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				db.execSQL("ALTER TABLE UserTable ADD COLUMN F_US_IDPASSPORT TEXT");
			}
		};
		// The version read back is still 1: the failed upgrade left the stored version unchanged.
		assertEquals(1, helper.getDatabase().getVersion());
	}
}
