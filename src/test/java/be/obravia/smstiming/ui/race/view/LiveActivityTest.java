package be.obravia.smstiming.ui.race.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import be.obravia.smstiming.ui.race.util.RecordDialog;
import be.obravia.smstiming.web.live.FakeLiveServer;
import obravia.util.Res;

/** The live timing screen against the live timing server replacement (heats of stubs/server/track.json). */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
	private LiveActivity live;

	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	@After
	public void tearDown() throws Exception {
		// live stays null in the record dialog test, which never opens the screen, hence the null
		// check.
		if (live != null) live.onPause(); // the screen is left: it disconnects
	}

	private View view(String id) {
		return live.findViewById(Res.id(id));
	}

	private String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String string(String name) {
		return live.getString(Res.string(name));
	}

	private boolean visible(String id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	/** the rows on screen, each as its visible texts joined by " " */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// drivers_layout and times_layout are parallel columns: row i is child i of the first
		// followed by child i of the second. When the layout has no times_layout, rows come from
		// the driver column alone.
		ViewGroup drivers = (ViewGroup) view("drivers_layout");
		ViewGroup times = (ViewGroup) view("times_layout");
		for (int i = 0; i < drivers.getChildCount(); i++) {
			List<String> texts = new ArrayList<String>();
			collect(drivers.getChildAt(i), texts);
			if (times != null) collect(times.getChildAt(i), texts);
			rows.add(String.join(" ", texts));
		}
		return rows;
	}

	private static void collect(View v, List<String> texts) {
		// A hidden view is skipped along with all of its children, and empty TextViews add
		// nothing. So a missing value leaves no double space: the leader's row "1 TurboTobi 7" has
		// no gap.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
	}

	@Test
	public void memberFollowsTheHeatsFromTheDashboard() throws Exception {
		Harness.live.setSpeed(60);
		Harness.signIn("3", true);
		Harness.press(Harness.launchDashboard(ProfileActivity.class), "btn_live");
		Activity next = Harness.next(5000);
		assertEquals(LiveActivity.class, next.getClass());
		live = (LiveActivity) next;

		// the heat runs: clock counting down, then finished with the final standings by position and gap
		Harness.waitFor(() -> rows().size() == 3, 10000);
		assertEquals(string("SLTIMEREMAINING"), text("remaininglabel_text"));
		assertEquals(string("SLHEAT") + " 21", text("heatname_text"));
		assertEquals(string("SLGAP"), text("differencelabel_text"));
		Harness.waitFor(() -> text("remaining_text").equals(string("SLHEATSTATEFINISHED")), 20000);
		// The 1.2 s settle after the finished state lets the final standings replace the running
		// order before they are compared.
		Harness.settle(1200);
		assertEquals("[1 TurboTobi 7, 2 LeadFoot Lena 4 +0.690, 3 Guest 3 12 +23.070]", rows().toString());

		// the second track (tapped in the selector) sorts by best lap
		View selector = view("resource_selector");
		// A down at 90% of the selector's width, 10 px from the top, followed 50 ms later by an up
		// at the same point makes a tap on the right end of the selector. There the test expects
		// the second track, heat 10.
		long t = SystemClock.uptimeMillis();
		float x = selector.getWidth() * 0.9f;
		selector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		selector.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
		Harness.waitFor(() -> text("heatname_text").equals(string("SLHEAT") + " 10")
				&& text("remaining_text").equals(string("SLHEATSTATEFINISHED")), 20000);
		Harness.settle(1200);
		// On this track the last column is labelled best time instead of gap, and rows carry lap
		// times such as 23.009 in place of gaps.
		assertEquals(string("SLBESTTIME"), text("differencelabel_text"));
		assertEquals("[1 Flash 21 23.009, 2 Emmi 22 23.373]", rows().toString());
	}

	@Test
	public void reconnectsWhenTheServerGoesThenShowsTheErrorAndRefreshRetries() throws Exception {
		Harness.signIn("3", true);
		live = Harness.launch(LiveActivity.class, null);
		Harness.waitFor(() -> rows().size() == 3, 10000);

		// the connection drops, twice: each time the screen reconnects and the heat comes back
		for (int i = 0; i < 2; i++) {
			Harness.live.dropConnections();
			// Waiting first for the drop to show (heat hidden or "connection lost" up) stops the
			// recovery check below from passing on the old, still-visible heat.
			Harness.waitFor(() -> !visible("heat_layout") || visible("connectionLostContainer"), 10000);
			Harness.waitFor(() -> visible("heat_layout") && rows().size() == 3 && !visible("connectionLostContainer"), 10000);
		}

		// the server is gone: "connection lost" while retrying, the error with refresh after liveRetryMillis (10 s)
		long gone = System.currentTimeMillis();
		Harness.live.stop();
		Harness.waitFor(() -> visible("connectionLostContainer"), 10000);
		Harness.waitFor(() -> visible("btnRefresh"), 30000);
		assertTrue(System.currentTimeMillis() - gone >= 10000);
		assertEquals(string("SLLIVETIMINGUNAVAILABLE"), text("noheat_text"));
		assertTrue(visible("noheat_layout") && !visible("connectionLostContainer"));

		// refresh while still gone retries for the window again
		view("btnRefresh").performClick();
		// A 3 s settle is shorter than the 10 s window, so the screen must still be retrying with
		// "connection lost" shown and no refresh button.
		Harness.settle(3000);
		assertTrue(!visible("btnRefresh") && visible("connectionLostContainer"));
		Harness.live.start();
		Harness.waitFor(() -> visible("heat_layout") && rows().size() == 3, 10000);
		assertTrue(!visible("connectionLostContainer") && !visible("noheat_layout"));
	}

	@Test
	public void refusesWithoutUserOrMembership() throws Exception {
		// nobody signed in, anonymous live timing off: the licence message instead of timing
		ApplicationController.instance().getApiService().getAllAppData(); // as the app's start does
		live = Harness.launch(LiveActivity.class, null);
		Harness.settle(1500);
		assertTrue(visible("nolive_container") && !visible("tabbar_container"));
		assertEquals(string("SLNOLICENSENOLIVETIMING"), text("txtInvalidLicense"));
		assertEquals(0, rows().size());
		// The first screen is finished before the second launch so that Harness.next and the
		// shadows do not pick it up again.
		live.finish();

		// a customer who never had a membership: the same
		Harness.signIn("1", false);
		live = Harness.launch(LiveActivity.class, null);
		Harness.settle(1500);
		assertTrue(visible("nolive_container"));
		assertEquals(0, rows().size());
		// (the dashboard's live button and its licence message: com.sms.timing.display.RouterTest)
	}

	@Test
	public void recordDialogClosedBeforeItsCountdownClosesOnce() throws Exception {
		// One-element arrays let the lambda count closes and reach the dialog, which is not yet
		// assigned when the lambda is built.
		final int[] closed = new int[1];
		final RecordDialog[] record = new RecordDialog[1];
		record[0] = new RecordDialog(Robolectric.setupActivity(Activity.class), null, "Fast", 30500, 1, () -> {
			closed[0]++;
			record[0].dismiss();
		});
		record[0].show();
		// Close is tapped before the countdown ends. Running 4 s of scheduler time then lets any
		// pending countdown fire, and a close from it as well would make the count 2.
		record[0].findViewById(Res.id("close_button")).performClick();
		Harness.run(4000);
		assertEquals(1, closed[0]);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeSortsByAverageShowsRecordsAndNoHeats() throws Exception {
		Harness.signIn("3", true);
		// The shared server is stopped so the only heat the screen can receive is the fixed one
		// below.
		Harness.live.stop();
		// Driver a has no laps, b has an average of 32000 and c has an average of 31000 with a
		// record flag. The expected rows put Fast before Slow by average and Nolap last despite
		// its position 1.
		FakeLiveServer fake = new FakeLiveServer("{'type':'heat','heat':{'Description':'[HEAT] 3','StartTime':'2026-05-01T14:30:00',"
				+ "'State':1,'EndCondition':2,'Sorting':2,'ClockEnabled':true,'LapsLeft':4,'Drivers':["
				+ "{'ID':'a','Nickname':'Nolap','Kart':1,'Position':1},"
				+ "{'ID':'b','Nickname':'Slow','Kart':2,'Position':2,'Laps':2,'LastTime':32500,'BestTime':31500,'Average':32000,'Gap':'+1.000'},"
				+ "{'ID':'c','Nickname':'Fast','Kart':3,'Position':3,'Laps':2,'LastTime':30500,'BestTime':30500,'Average':31000,'Gap':'+2.000','RecordType':1}]}}");
		try {
			live = Harness.launch(LiveActivity.class, null);
			Harness.waitFor(() -> rows().size() == 3, 10000);
			// by average, no lap yet last; landscape rows: position, name, best, last, laps, average, kart; no gap
			assertEquals("[1 Fast 30.500 30.500 2 31.000 3, 2 Slow 31.500 32.500 2 32.000 2, 3 Nolap 1]", rows().toString());
			assertTrue(!visible("gaplabel_text"));
			// With this heat the remaining field shows the laps left, 4, and not a clock.
			assertEquals("4", text("remaining_text"));

			// a week record pops up for its driver
			RecordDialog record = (RecordDialog) ShadowDialog.getLatestDialog();
			assertTrue(record.isShowing());
			assertEquals(string("SLWEEKRECORD"), ((TextView) record.findViewById(Res.id("txtTitle"))).getText().toString());
			assertEquals("Fast", ((TextView) record.findViewById(Res.id("name_text"))).getText().toString());

			// A heat of null is pushed over the open connection, which the screen shows as no
			// heats running instead of as an error.
			fake.push("{'type':'heat','heat':null}");
			Harness.waitFor(() -> visible("noheat_layout"), 10000);
			assertEquals(string("SLNOHEATSRUNNING"), text("noheat_text"));
			assertTrue(!visible("heat_layout") && rows().isEmpty());
		} finally {
			// The fake server is stopped in finally, so a failed assertion still frees it for the
			// next test.
			fake.stop(1000);
		}
	}
}
