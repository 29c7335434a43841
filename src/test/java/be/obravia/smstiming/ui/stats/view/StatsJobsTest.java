/*
 * Walks through the statistics screens the way a user reaches them, checking displayed texts, list
 * rows and graph data. Most tests begin with openStats, which puts a Facebook session in place,
 * signs in customer 1, fetches all customer data and taps the dashboard's stats button. Helpers
 * read list rows through the adapter, private view fields by reflection and dialog contents
 * through ShadowDialog's latest dialog. Facebook.DIALOGS is static, so it is cleared before each
 * test, and tests read its last entry. The JVM's default time zone is saved per instance and
 * restored after each test, because one test changes it.
 */
package be.obravia.smstiming.ui.stats.view;

import static be.obravia.smstiming.Harness.text;
import static be.obravia.smstiming.Harness.visibleTexts;
import static be.obravia.smstiming.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.data.datamanagers.FacebookFriendDM;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import be.obravia.smstiming.util.ParseUtils;
import be.obravia.smstiming.widget.linegraph.LineGraphView;
import be.obravia.smstiming.widget.linegraph.data.GraphDataLine;
import be.obravia.smstiming.widget.linegraph.data.LineGraph;
import obravia.helper.FacebookHelper;
import obravia.util.Res;
import obravia.view.HorizontalSelector;

/**
 * The statistics jobs as a user runs them: Lena (customer 1, on Facebook with three friends) signs in, opens the
 * dashboard's stats button and goes on from there, against the API server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsJobsTest {
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	/**
	 * Captured when JUnit creates the instance for a test, which is before any test body changes
	 * the default.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		// Without this, dialog calls recorded by earlier tests would still be in the static list,
		// and reading its last element could pick up a stale call.
		Facebook.DIALOGS.clear();
	}

	@After
	public void tearDown() {
		// TimeZone.setDefault is JVM-wide, so the zone one test sets would otherwise leak into
		// later tests.
		TimeZone.setDefault(zone);
	}

	/** Signs Lena in with her Facebook session, syncs with her friends and opens the stats from the dashboard. */
	static Activity openStats() throws Exception {
		// The token is set on the helper's Facebook object and also written to its preferences
		// file, both before Harness.signIn and the data fetch.
		FacebookHelper.facebook.setAccessToken("lena-token");
		RuntimeEnvironment.getApplication().getSharedPreferences(FacebookHelper.PREFS_FILE, 0).edit()
				.putString(FacebookHelper.KEY_TOKEN, "lena-token").putString(FacebookHelper.KEY_ID, "100000000000001").commit();
		Harness.signIn("1", true);
		// The full customer data fetch runs before the dashboard opens, so the stats screens read
		// data already stored on the device.
		ApplicationController.instance().getApiService().getAllCustomerData(true);
		Activity dashboard = Harness.launch(ProfileActivity.class, null);
		return click(dashboard, "btn_stats");
	}

	/**
	 * Taps the view and returns the next activity started within 5 seconds.
	 */
	static Activity click(Activity a, String id) throws Exception {
		a.findViewById(Res.id(id)).performClick();
		return Harness.next(5000);
	}

	/** The texts of each row the list's adapter makes. */
	static List<List<String>> rows(ListView list) {
		// Skips header views at the start and footer views at the end. For example, 1 header, 7
		// items and 0 footers give i = 1 to 6, which is 6 rows.
		ListAdapter adapter = list.getAdapter();
		List<List<String>> rows = new ArrayList<List<String>>();
		// Each row is built fresh with getView(i, null, list) instead of read from the list's
		// children, so rows scrolled off screen are included.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++)
			rows.add(visibleTexts(adapter.getView(i, null, list)));
		return rows;
	}

	/**
	 * getDeclaredField looks only at the object's own runtime class, so a field declared in a
	 * superclass throws NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static LineGraph graph(Activity a) throws Exception {
		// Reads the graph view's private mLineGraph model, which holds the data lines, indicator
		// lines and legends checked below.
		return (LineGraph) field(a.findViewById(Res.id("linegraph")), "mLineGraph");
	}

	static double[] values(GraphDataLine line) {
		double[] v = new double[line.getData().length];
		for (int i = 0; i < v.length; i++)
			v[i] = line.getData()[i].getValue();
		return v;
	}

	static View dialogView(String id) {
		return ShadowDialog.getLatestDialog().findViewById(Res.id(id));
	}

	static String dialogText(String id) {
		// Searches the latest dialog's whole decor view by resource name, through Harness.text.
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
	}

	@Test
	public void myStatsShowRacesPodiumsBestTimesGraphAndFriends() throws Exception {
		Activity stats = openStats();
		assertEquals(MyStatsActivity.class, stats.getClass());
		// The counts are joined in this order: finished, gold, silver, bronze.
		assertEquals("x 3 x 2 x 1 x 0", text(stats, "finished_text") + " " + text(stats, "gold_text") + " "
				+ text(stats, "silver_text") + " " + text(stats, "bronze_text"));
		// besttimes_mode 3: tracks, then best-time groups; it opens on the first track she raced on
		HorizontalSelector selector = (HorizontalSelector) stats.findViewById(Res.id("resource_selector"));
		// The selector lists two tracks and then two best-time groups, so index 3 is the last
		// group, which has no content, and index 2 is a group with times.
		assertEquals(Arrays.asList("Kids Indoor Track", "Outdoor Circuit", "Adults", "Kids"), visibleTexts(selector));
		assertEquals("Best time: 30.120", text(stats, "txt_besttime"));
		assertEquals("Average: 31.116", text(stats, "txt_averagetime"));
		assertEquals(3, graph(stats).getData().get(0).getData().length);
		selector.setSelection(3);
		assertEquals(View.VISIBLE, stats.findViewById(Res.id("resourceselection_nocontentcontainer")).getVisibility());
		selector.setSelection(2);
		assertEquals(View.VISIBLE, stats.findViewById(Res.id("resourceselection_contentcontainer")).getVisibility());
		assertEquals("Best time: 30.120", text(stats, "txt_besttime"));

		// the friend she raced with (Markus, heats 11 and 14), and the invitation through Facebook
		assertEquals("Markus Gruber", text(stats, "friend1_name"));
		String together = ParseUtils.formatDate(ApplicationController.instance().getDatabaseManager().getHeatDM().getById("14").getStartTime());
		// Accepts either the first five characters of the formatted date or the whole string. The
		// full date is passed as the assertion message.
		assertTrue(together, text(stats, "friend1_details").equals("Raced together on " + together.substring(0, 5))
				|| text(stats, "friend1_details").equals("Raced together on " + together));
		stats.findViewById(Res.id("btn_invite_friends")).performClick();
		// The invitation is the most recent dialog call recorded after the tap.
		Facebook.Call invite = Facebook.DIALOGS.get(Facebook.DIALOGS.size() - 1);
		assertEquals("apprequests", invite.path);
		assertEquals("Come race with me at Unser Karting!", invite.params.getString("message"));
		assertEquals(FriendsListActivity.class, click(stats, "btn_friends").getClass());
	}

	@Test
	public void racesListTheUsersHeatsWithPodiumsAndWinners() throws Exception {
		Activity races = click(openStats(), "tabbar_btn_races");
		final ViewPager pager = (ViewPager) races.findViewById(Res.id("viewpager"));
		// Waits until the adapter reports 3 heats and the pager has built 2 page views, the
		// current page and its neighbour.
		waitFor(() -> pager.getAdapter().getCount() == 3 && pager.getChildCount() == 2, 30000);
		// newest heat id first; each page the podium with the times of the heat's sorting
		assertEquals(Arrays.asList("Heat 15", ParseUtils.formatFullDateTime(
				ApplicationController.instance().getDatabaseManager().getHeatDM().getById("14").getStartTime()),
				"TurboTobi", "30.524", "LeadFoot Lena", "30.120", "Marc", "31.165", "RACE DETAILS"), visibleTexts(pager.getChildAt(0)));
		View laps = pager.getChildAt(1);
		// The pieces are joined with single spaces, so an empty position1_time produces the double
		// space after the first name.
		assertEquals("Heat 27 LeadFoot Lena  TurboTobi 2.411 Sophie W. 1 Lap", text(laps, "txt_heatname") + " "
				+ text(laps, "position1_name") + " " + text(laps, "position1_time") + " " + text(laps, "position2_name") + " "
				+ text(laps, "position2_time") + " " + text(laps, "position3_name") + " " + text(laps, "position3_time"));

		Activity all = click(races, "btnAllRaces");
		List<List<String>> rows = rows((ListView) all.findViewById(Res.id("list_races")));
		assertEquals(3, rows.size());
		// subList(3, 5) skips the three date cells at the start of each row and keeps the heat
		// name and the winner line.
		assertEquals(Arrays.asList("Heat 15", "Winner: You"), rows.get(0).subList(3, 5));
		assertEquals(Arrays.asList("Heat 27", "Winner: You"), rows.get(1).subList(3, 5));
		assertEquals(Arrays.asList("Heat 12", "Winner: TurboTobi"), rows.get(2).subList(3, 5));
		java.util.Date start = ApplicationController.instance().getDatabaseManager().getHeatDM().getById("11").getStartTime();
		// Uses the old Date getters: getMonth is zero-based and indexes the short month-name
		// array, and getYear counts from 1900, hence the + 1900.
		assertEquals(Arrays.asList(all.getResources().getStringArray(Res.array("generalmonthnamesshort"))[start.getMonth()].toUpperCase(),
				"" + start.getDate(), "" + (start.getYear() + 1900)), rows.get(2).subList(0, 3));
	}

	@Test
	public void raceDetailFromTheGraphShowsDriversDialogsAndSharesToWeChat() throws Exception {
		// Registers the WeChat package with the shadow package manager so the share button finds
		// it installed.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = WXAPIFactory.WECHAT_PACKAGE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
		// a phone whose zone puts the heat of 400 hours ago (the track's clock, GMT) on another day
		TimeZone.setDefault(TimeZone.getTimeZone((System.currentTimeMillis() / 3600000L - 400) % 24 < 12 ? "GMT-12:00" : "GMT+13:00"));
		Activity stats = openStats();
		// a tap on the graph point of heat 14 (her drive 1401) opens the driver's dialog
		LineGraphView graph = (LineGraphView) stats.findViewById(Res.id("linegraph"));
		// Scans the view's private list of plotted points. For the one whose id is 1401, it sends
		// a down and an up event 50 ms apart at that point's coordinates.
		for (Object p : (List<?>) field(graph, "mDataInnerGraphPoints")) {
			if ("1401".equals(field(p, "id"))) {
				long t = SystemClock.uptimeMillis();
				float x = (Float) field(p, "x"), y = (Float) field(p, "y");
				graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		// Advances the main looper by 500 ms so work posted with a delay after the tap, such as
		// showing the dialog, gets to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(HeatDriverDialog.class, dialog.getClass());
		assertEquals(Arrays.asList("Heat 15", "Best time 30.120", "Position 1", "Winner: LeadFoot Lena"),
				Arrays.asList(dialogText("txtTitle"), dialogText("txtFastestTime"),
						dialogText("txtPosition"), dialogText("txtWinner")));
		// The dialog's time is expected in GMT, regardless of the phone zone set above.
		SimpleDateFormat trackClock = new SimpleDateFormat("d/M/yyyy - HH:mm", Locale.ENGLISH);
		trackClock.setTimeZone(TimeZone.getTimeZone("GMT"));
		assertEquals(trackClock.format(ApplicationController.instance().getDatabaseManager().getHeatDM().getById("14").getStartTime()), dialogText("txtTime"));
		dialogView("btnRaceDetails").performClick();
		Activity detail = Harness.next(5000);
		assertEquals(RaceDetailActivity.class, detail.getClass());

		ListView list = (ListView) detail.findViewById(Res.id("content"));
		assertEquals("Heat 15", text(list, "heatname"));
		assertTrue(text(list, "heattime").endsWith(" - (archived)"));
		List<List<String>> rows = rows(list);
		assertEquals(6, rows.size());
		assertEquals(Arrays.asList("1", "Lena Huber", "\u201cLeadFoot Lena\u201d", "30.120"), rows.get(0));
		assertEquals(Arrays.asList("2", "Tobias Bauer", "\u201cTurboTobi\u201d", "30.524"), rows.get(1));
		assertEquals(Arrays.asList("3", "Markus Gruber", "\u201cMarc\u201d", "31.165"), rows.get(2));
		// Row 6 has only three cells because no real name is shown for that driver.
		assertEquals(Arrays.asList("6", "\u201cSpeedy\u201d", "33.309"), rows.get(5));

		// a tap on the header row, no driver's row, opens nothing
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertEquals(null, shadowOf(detail).getNextStartedActivity());

		// Tapping the archived heat time opens an ArchivedHeatDialog, and its OK button must close
		// it.
		list.findViewById(Res.id("heattime")).performClick();
		assertEquals(ArchivedHeatDialog.class, ShadowDialog.getLatestDialog().getClass());
		dialogView("btnOk").performClick();
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		list.findViewById(Res.id("btnWeChatShareToWall")).performClick();
		// The share intent carries a fixed title and a web page URL containing the drive id 1401.
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(WXAPIFactory.ACTION_SEND_MESSAGE, share.getAction());
		assertEquals("My race at Unser Karting", share.getStringExtra(WXAPIFactory.EXTRA_TITLE));
		assertTrue(share.getStringExtra(WXAPIFactory.EXTRA_WEBPAGE_URL).contains("id=1401"));
	}

	@Test
	public void lapTimeAndPositionGraphsDrawEveryDriverOfTheHeat() throws Exception {
		Activity stats = openStats();
		// the rotate hint comes once, a second after the stats open in portrait
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof RotateDeviceDialog, 30000);
		assertEquals(stats.getString(Res.string("SLROTATIONHINT")).toUpperCase(), dialogText("rotationTextBox"));
		dialogView("btnOk").performClick();

		Activity races = click(stats, "tabbar_btn_races");
		final ViewPager pager = (ViewPager) races.findViewById(Res.id("viewpager"));
		waitFor(() -> pager.getAdapter().getCount() == 3 && pager.getChildCount() == 2, 30000);
		pager.getChildAt(0).findViewById(Res.id("btnRaceDetails")).performClick();
		Activity detail = Harness.next(5000);
		final Activity laps = click(detail, "btnLaptimeGraph");
		waitFor(() -> laps.findViewById(Res.id("progressbar")).getVisibility() == View.GONE, 30000);
		LineGraph g = graph(laps);
		// Line colors cycle through the driver_colors array: if it held four colors, the fifth
		// driver (i = 4) would get colors[0] again.
		int[] colors = laps.getResources().getIntArray(Res.array("driver_colors"));
		assertEquals(6, g.getData().size());
		for (int i = 0; i < 6; i++)
			assertEquals(colors[i % colors.length], g.getData().get(i).getLinecolor());
		// The first point of the first line is 32.745, while its indicator line sits at the best
		// time of 30.12.
		assertEquals(32.745, values(g.getData().get(0))[0], 1e-4);
		assertEquals(30.12, g.getIndicatorlines().get(0).getValue(), 1e-6);
		assertEquals("1. LeadFoot Lena (30.120)", g.getDataLineLegend().getData()[0].getDescription());
		assertEquals("6. Speedy (33.309)", g.getDataLineLegend().getData()[5].getDescription());
		assertEquals(33.309, g.getIndicatorlines().get(5).getValue(), 1e-5);
		// The x legend has 9 entries, the last labelled 9, matching the 9 values per line in the
		// position graph below.
		assertEquals(9, g.getLegend().size());
		assertEquals("9", g.getLegend().get(8).getDescriptionline1());

		final Activity positions = click(detail, "btnPositionGraph");
		waitFor(() -> positions.findViewById(Res.id("progressbar")).getVisibility() == View.GONE, 30000);
		g = graph(positions);
		// The first two drivers swap places after the second value: 2,2 then 1 from there on for
		// the first, and the mirror for the second.
		assertEquals("[2.0, 2.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0]", Arrays.toString(values(g.getData().get(0))));
		assertEquals("[1.0, 1.0, 2.0, 2.0, 2.0, 2.0, 2.0, 2.0, 2.0]", Arrays.toString(values(g.getData().get(1))));
		assertEquals("2. TurboTobi", g.getDataLineLegend().getData()[1].getDescription());
	}

	@Test
	public void rankingShowsTheServersOrderForAllOrFriends() throws Exception {
		final Activity ranking = click(openStats(), "tabbar_btn_ranking");
		final ListView list = (ListView) ranking.findViewById(Res.id("listRanking"));
		final View loading = ranking.findViewById(Res.id("loadingContainer"));
		// The ranking loads asynchronously, and every selector change below waits for the loading
		// container to hide again.
		waitFor(() -> loading.getVisibility() == View.GONE, 30000);
		// six months, everybody, all groups
		List<List<String>> rows = rows(list);
		// Rows with three cells show no real name; rows with four add one before the nickname.
		assertEquals(Arrays.asList("1", "\u201cFlash\u201d", "22.875"), rows.get(0));
		assertEquals(Arrays.asList("4", "\u201cMia\u201d", "24.355"), rows.get(3));
		assertEquals(Arrays.asList("5", "Lena Huber", "\u201cLeadFoot Lena\u201d", "30.120"), rows.get(4));
		assertEquals(Arrays.asList("6", "Tobias Bauer", "\u201cTurboTobi\u201d", "30.421"), rows.get(5));
		assertEquals(Arrays.asList("7", "Markus Gruber", "\u201cMarc\u201d", "30.980"), rows.get(6));
		assertEquals(Arrays.asList("9", "\u201cJules\u201d", "31.833"), rows.get(8));

		((HorizontalSelector) ranking.findViewById(Res.id("hsFriendsAll"))).setSelection(0);
		waitFor(() -> loading.getVisibility() == View.GONE, 30000);
		rows = rows(list);
		assertEquals(2, rows.size());
		assertEquals(Arrays.asList("2", "Markus Gruber", "\u201cMarc\u201d", "30.980"), rows.get(1));

		((HorizontalSelector) ranking.findViewById(Res.id("hsBestTimes"))).setSelection(1);
		waitFor(() -> loading.getVisibility() == View.GONE, 30000);
		assertEquals(0, rows(list).size());
		assertEquals(View.VISIBLE, ranking.findViewById(Res.id("nostats_container")).getVisibility());
	}

	@Test
	public void friendProfileOpensOnTheFirstTrackOrGroupWithTheFriendsTimes() throws Exception {
		Harness.signIn("1", true);
		Intent markus = new Intent(RuntimeEnvironment.getApplication(), FriendProfileActivity.class).putExtra("id", "2");
		// the phone knows no longer his only track, the Outdoor Circuit: his times are in the group Adults, after the one track left
		ApplicationController.instance().getDatabaseManager().getTrackDM().deleteById("1");
		final Activity profile = Harness.launch(FriendProfileActivity.class, markus);
		final HorizontalSelector selector = (HorizontalSelector) profile.findViewById(Res.id("resource_selector"));
		// Waits for the selector's width flag before reading mSelectedIndex.
		waitFor(() -> field(selector, "mChildViewsHaveCorrectWidth").equals(true), 5000);
		assertEquals(Arrays.asList("Kids Indoor Track", "Adults", "Kids"), visibleTexts(selector));
		assertEquals(1, field(selector, "mSelectedIndex"));
		assertEquals(View.VISIBLE, profile.findViewById(Res.id("resourceselection_contentcontainer")).getVisibility());

		// no track nor group on the phone: all his times
		ApplicationController.instance().getDatabaseManager().getTrackDM().deleteAll();
		ApplicationController.instance().getDatabaseManager().getBestTimesDM().deleteAll();
		Activity all = Harness.launch(FriendProfileActivity.class, markus);
		assertEquals(View.GONE, all.findViewById(Res.id("resource_selector_container")).getVisibility());
		assertEquals(2, graph(all).getData().get(0).getData().length);
	}

	@Test
	public void friendsListProfileAndAChallengeWithAnEmptyText() throws Exception {
		final Activity friends = click(openStats(), "btn_friends");
		final ListView list = (ListView) friends.findViewById(Res.id("listFriends"));
		// Waits for three rows, the second of which offers INVITE, before reading the list's
		// texts.
		waitFor(() -> list.getChildCount() == 3 && visibleTexts(list.getChildAt(1)).contains("INVITE"), 30000);
		assertEquals(Arrays.asList("Raced with you", "Markus Gruber", "Other friends", "Jonas Berger", "INVITE", "Sophie Wagner", "INVITE"), visibleTexts(list));
		// Inviting turns the button text into INVITED, records a dialog addressed to that friend's
		// id and marks the stored friend as invited.
		list.getChildAt(1).findViewById(Res.id("btnInvite")).performClick();
		waitFor(() -> visibleTexts(list.getChildAt(1)).contains("INVITED"), 30000);
		Facebook.Call invitation = Facebook.DIALOGS.get(Facebook.DIALOGS.size() - 1);
		assertEquals("Come race with me at Unser Karting!", invitation.params.getString("message"));
		assertEquals("100000000000003", invitation.params.getString("to"));
		assertTrue(ApplicationController.instance().getDatabaseManager().getFacebookFriendDM().getById("100000000000003").isInvited());
		// Sophie invited too, and Jonas new again on the phone: he comes after her in the list and is not invited
		list.getChildAt(2).findViewById(Res.id("btnInvite")).performClick();
		waitFor(() -> visibleTexts(list.getChildAt(2)).contains("INVITED"), 30000);
		FacebookFriendDM facebookFriends = ApplicationController.instance().getDatabaseManager().getFacebookFriendDM();
		// The stored record is deleted and the friends are fetched again. The recreated record
		// must come back not invited.
		facebookFriends.deleteById("100000000000003");
		ApplicationController.instance().getApiService().getFacebookFriendsForInvitation();
		assertFalse(facebookFriends.getById("100000000000003").isInvited());

		// Clicking the first row, the friend who raced with the user, opens FriendProfileActivity.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		Activity profile = Harness.next(5000);
		assertEquals(FriendProfileActivity.class, profile.getClass());
		assertEquals("Markus Gruber \u201cMarc\u201d x 2 x 0 x 0 x 2", text(profile, "txtName") + " " + text(profile, "txtNickname") + " "
				+ text(profile, "finished_text") + " " + text(profile, "gold_text") + " " + text(profile, "silver_text") + " " + text(profile, "bronze_text"));
		// Each time text holds a name line and a time line, separated by a newline.
		assertEquals("You\n30.120 Marc\n31.165", text(profile, "txt_mytime") + " " + text(profile, "txt_friendtime"));
		assertEquals(2, graph(profile).getIndicatorlines().size());

		final Activity challenge = click(profile, "btnStatsChallengeFriend");
		assertEquals("Challenge Markus", visibleTexts(challenge).get(0));
		((android.widget.EditText) challenge.findViewById(Res.id("txtMessage"))).setText("");
		challenge.findViewById(Res.id("btnSend")).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChallengedDialog, 30000);
		List<Map<String, String>> sent = Harness.api.getFacebookMessages();
		assertEquals(1, sent.size());
		// The recorded message is compared as the map's toString. It has an empty Text value and a
		// null ToCustomerID next to the Facebook id.
		assertEquals("{FromCustomerID=1, ToCustomerID=null, ToFacebookID=100000000000004, Text=, Type=0}", sent.get(0).toString());
		assertEquals("YOUR CHALLENGE HAS BEEN SENT!", dialogText("txtMessage"));
		dialogView("btnOk").performClick();
		// Pressing OK on the confirmation dialog finishes the challenge activity.
		assertTrue(challenge.isFinishing());
	}
}
