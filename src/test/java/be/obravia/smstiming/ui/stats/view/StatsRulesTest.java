/*
 * Checks, against the data the fake servers seed, how the statistics screens order and filter
 * drivers: the race detail list under each heat's sorting mode, the ranking list for each time
 * period, and when my-stats shows its signed-in panel. Each test signs users in through Harness
 * and launches the activity. It then reads the list rows with the rows helper shared with
 * StatsJobsTest, so each expected list is the cell texts of one row.
 */
package be.obravia.smstiming.ui.stats.view;

import static be.obravia.smstiming.Harness.text;
import static be.obravia.smstiming.Harness.waitFor;
import static be.obravia.smstiming.ui.stats.view.StatsJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import be.obravia.smstiming.Harness;
import obravia.util.Res;
import obravia.view.HorizontalSelector;

/** The rules the statistics screens rest on: sorting per heat, ranking periods, the membership setting. */
@RunWith(RobolectricTestRunner.class)
public class StatsRulesTest {
	/**
	 * The rule starts the fake servers for each test, and every expected name, time and row count
	 * below comes from the data they seed.
	 */
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	/**
	 * Opens the race detail screen for one heat, passing its id as the "id" extra, and returns the
	 * content list's rows as they stand when Harness.launch returns.
	 */
	static List<List<String>> driversOf(String heatId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RaceDetailActivity.class).putExtra("id", heatId);
		return rows((ListView) Harness.launch(RaceDetailActivity.class, i).findViewById(Res.id("content")));
	}

	@Test
	public void raceDetailTimesFollowTheHeatsSortingMode() throws Exception {
		Harness.signIn("1", true);
		Harness.signIn("2", true);
		// 12 by laps: the gap (stored in an INTEGER column, so "+2.411" reads back as 2.411) or laps down
		List<List<String>> laps = driversOf("12");
		// The leader's row has only three cells, with no time after the nickname, where the next
		// row has four.
		assertEquals(Arrays.asList("1", "Lena Huber", "\u201cLeadFoot Lena\u201d"), laps.get(0));
		assertEquals(Arrays.asList("2", "Tobias Bauer", "\u201cTurboTobi\u201d", "2.411"), laps.get(1));
		// A driver with no name shows only the quoted nickname, and a driver a lap behind shows "1
		// Lap" instead of a gap, so this row also has three cells.
		assertEquals(Arrays.asList("4", "\u201cRookie\u201d", "1 Lap"), laps.get(3));
		// 13 by average lap; Jules shows only her nickname
		List<List<String>> average = driversOf("13");
		// Under average sorting the leader's row does carry a time, unlike the leader under laps
		// sorting.
		assertEquals(Arrays.asList("1", "Markus Gruber", "\u201cMarc\u201d", "31.808"), average.get(0));
		assertEquals(Arrays.asList("3", "\u201cJules\u201d", "32.565"), average.get(2));
		// 11 by best lap
		assertEquals(Arrays.asList("1", "Tobias Bauer", "\u201cTurboTobi\u201d", "30.421"), driversOf("11").get(0));
	}

	@Test
	public void rankingPeriodsStartAtSevenInTheMorning() throws Exception {
		Harness.signIn("1", true);
		// No intent, so the ranking opens with its default period.
		Activity ranking = Harness.launch(RankingActivity.class, null);
		ListView list = (ListView) ranking.findViewById(Res.id("listRanking"));
		View loading = ranking.findViewById(Res.id("loadingContainer"));
		HorizontalSelector time = (HorizontalSelector) ranking.findViewById(Res.id("hsTime"));
		// Waits for the first load to end before changing the selector, so each later wait covers
		// the load for the newly selected period; each wait allows up to 30 s.
		waitFor(() -> loading.getVisibility() == View.GONE, 30000);
		// today: no heat since 07:00 (the newest is 30 hours old)
		time.setSelection(0);
		waitFor(() -> loading.getVisibility() == View.GONE, 30000);
		// An empty period gives zero rows and shows the no-stats container instead.
		assertEquals(0, rows(list).size());
		assertEquals(View.VISIBLE, ranking.findViewById(Res.id("nostats_container")).getVisibility());
		// this week: heats 11, 12 (hers) and 15 (kids), not the older ones
		time.setSelection(1);
		waitFor(() -> loading.getVisibility() == View.GONE, 30000);
		List<List<String>> rows = rows(list);
		// The week gives 10 rows and all time 12, so two drivers appear only once older heats
		// count.
		assertEquals(10, rows.size());
		// The same driver in fifth place shows 30.522 for the week and 30.120 for all time, so
		// each time is that driver's best within the chosen period only.
		assertEquals(Arrays.asList("5", "Lena Huber", "\u201cLeadFoot Lena\u201d", "30.522"), rows.get(4));
		// all time: every heat
		time.setSelection(4);
		waitFor(() -> loading.getVisibility() == View.GONE, 30000);
		rows = rows(list);
		assertEquals(12, rows.size());
		assertEquals(Arrays.asList("5", "Lena Huber", "\u201cLeadFoot Lena\u201d", "30.120"), rows.get(4));
	}

	@Test
	public void myStatsNeedASignedInUserButNoMembership() throws Exception {
		// Launched before anyone signs in, so the not-logged-in panel is the one shown.
		Activity stats = Harness.launch(MyStatsActivity.class, null);
		assertEquals(View.GONE, stats.findViewById(Res.id("loggedin_panel")).getVisibility());
		assertEquals(View.VISIBLE, stats.findViewById(Res.id("notloggedin_panel")).getVisibility());
		// The false argument signs user 1 in without a membership, and the screen still shows the
		// logged-in panel.
		Harness.signIn("1", false);
		stats = Harness.launch(MyStatsActivity.class, null);
		assertEquals(View.VISIBLE, stats.findViewById(Res.id("loggedin_panel")).getVisibility());
		assertEquals("x 3", text(stats, "finished_text"));
	}

	@Test
	public void myStatsLeftWithinASecondShowNoRotateHint() throws Exception {
		Harness.signIn("1", false);
		// the user leaves the screen (a tab) before the rotate hint's second is up
		Activity stats = Robolectric.buildActivity(MyStatsActivity.class).create().get();
		stats.findViewById(Res.id("tabbar_btn_races")).performClick();
		// Letting 1.5 s pass goes beyond that second, so a hint still scheduled would have been
		// shown by now.
		Harness.settle(1500);
		assertTrue(stats.isFinishing());
		// Checks every dialog shown in the run, but only a RotateDeviceDialog whose base context
		// is this activity fails the test.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof RotateDeviceDialog && ((ContextWrapper) d.getContext()).getBaseContext() == stats);
	}
}
