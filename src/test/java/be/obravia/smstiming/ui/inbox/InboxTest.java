package be.obravia.smstiming.ui.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.data.models.Message;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.inbox.util.NewsCache;
import be.obravia.smstiming.ui.inbox.view.MessageDetailActivity;
import be.obravia.smstiming.ui.inbox.view.MessageListActivity;
import be.obravia.smstiming.ui.inbox.view.NewsDetailActivity;
import be.obravia.smstiming.ui.inbox.view.NewsListActivity;
import be.obravia.smstiming.web.api.ApiHandler;
import be.obravia.smstiming.web.api.DeviceTokenStorage;
import obravia.util.Res;

/** News and the messages inbox, opened from the dashboard, against the server's news and customer 1's messages. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	@Before
	public void setUp() throws Exception {
		Harness.signIn("1", true);
		// a new app process starts without cached news
		NewsCache.newscache.clear();
	}

	/** Scrolls to the last row until the list holds at least the given number of rows; returns the number. */
	private static int scrollUntil(ListView list, int rows) throws Exception {
		// Each round selects the last row, which includes a loading row while one is shown. That
		// triggers the next page until enough rows exist or 30 s pass.
		Harness.waitFor(() -> {
			list.setSelection(list.getAdapter().getCount() - 1);
			return list.getAdapter().getCount() >= rows;
		}, 30000);
		return list.getAdapter().getCount();
	}

	/** Clicks the row at the position as a user does (the row must be on screen). */
	private static Activity click(ListView list, int position) throws Exception {
		// getChildAt indexes only the rows on screen, hence the position minus the first visible
		// position. setSelection brings the row on screen first.
		list.setSelection(position);
		Harness.settle(100);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getAdapter().getItemId(position));
		return Harness.next(5000);
	}

	private static String text(Activity a, String id) {
		TextView v = (TextView) a.findViewById(Res.id(id));
		// A hidden badge reads as "", so a hidden badge cannot match a stale text.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}

	/** The messages of the customer as the server now holds them (a sync from scratch), by ID. */
	private static JSONObject serverMessage(String id) throws Exception {
		// An empty version map asks the server for all customer data. This shows the server's
		// state regardless of what the app already holds.
		JSONArray messages = new JSONObject(ApiHandler.getAllCustomerData(new HashMap<String, Integer>(), null, false,
				DeviceTokenStorage.getDeviceToken())).getJSONArray("Messages");
		for (int i = 0; i < messages.length(); i++)
			if (messages.getJSONObject(i).getString("ID").equals(id))
				return messages.getJSONObject(i);
		return null;
	}

	private static int unread() {
		return ApplicationController.instance().getDatabaseManager().getMessageDM().getUnreadMessagesCount();
	}

	@Test
	public void newsLoadPageByPageAsTheListScrollsAndAnItemOpensItsContent() throws Exception {
		NewsListActivity news = (NewsListActivity) Harness.openFromDashboard("btn_inbox");
		ListView list = (ListView) news.findViewById(Res.id("listNews"));
		Harness.waitFor(() -> list.getAdapter().getCount() >= 8, 30000);
		// The first page holds 8 news items. Scrolling brings the remaining 3, for 11 in all, the
		// oldest last.
		assertEquals(8, list.getAdapter().getCount());
		assertEquals(11, scrollUntil(list, 11));
		assertEquals("Welcome to the app", ((Message) list.getAdapter().getItem(10)).getTitle());

		Activity detail = click(list, 0);
		assertEquals(NewsDetailActivity.class, detail.getClass());
		WebView content = (WebView) detail.findViewById(Res.id("content"));
		assertEquals("<p>Lights on, visors down: our night race starts at 21:00.</p>", shadowOf(content).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void refreshReloadsTheNewsFromTheFirstPageAndTheShortPageEndsPaging() throws Exception {
		NewsListActivity news = (NewsListActivity) Harness.openFromDashboard("btn_inbox");
		ListView list = (ListView) news.findViewById(Res.id("listNews"));
		Harness.waitFor(() -> list.getAdapter().getCount() >= 8, 30000);
		news.findViewById(Res.id("btnRefresh")).performClick();
		// the first page again, with the loading row below it
		Harness.waitFor(() -> list.getAdapter().getCount() == 9, 30000);
		assertEquals("Night race on Friday", ((Message) list.getAdapter().getItem(0)).getTitle());
		// Row 8 is the loading row, which has no message.
		assertNull(list.getAdapter().getItem(8));
		// the short second page drops the loading row at once
		assertEquals(11, scrollUntil(list, 11));
		assertEquals("Welcome to the app", ((Message) list.getAdapter().getItem(10)).getTitle());
	}

	@Test
	public void aFailedPageIsAskedForAgainOnTheNextScroll() throws Exception {
		NewsListActivity news = (NewsListActivity) Harness.openFromDashboard("btn_inbox");
		ListView list = (ListView) news.findViewById(Res.id("listNews"));
		Harness.waitFor(() -> list.getAdapter().getCount() >= 8, 30000);
		// With the server stopped, the second page fails. The count staying at 8 shows that no
		// loading row is left behind.
		Harness.api.stop();
		list.setSelection(7);
		Harness.settle(500);
		assertEquals(8, list.getAdapter().getCount());
		// The server restarts on the same port. The next scroll has to ask for the failed page
		// again.
		Harness.api.start(18080);
		assertEquals(11, scrollUntil(list, 11));
	}

	/** Open news screens follow the unread count; closed ones are let go. */
	@Test
	public void closedNewsScreensNoLongerFollowTheUnreadCount() throws Exception {
		NewsListActivity open = Harness.launch(NewsListActivity.class, null);
		ActivityController<NewsListActivity> list = Robolectric.buildActivity(NewsListActivity.class).setup();
		ActivityController<NewsDetailActivity> detail = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent().putExtra("content", "<p>news</p>")).setup();
		// Only `open` stays resumed. The destroyed screens must keep the old count of 2 after the
		// sync below.
		list.pause().stop().destroy();
		detail.pause().stop().destroy();

		ApplicationController.instance().getApiService().markMessagesRead(new Vector<String>(Arrays.asList("301")));
		// This sync brings the server's read mark into the app.
		ApplicationController.instance().getApiService().getAllCustomerData(false);
		assertEquals("1", text(open, "tabbar_btn_messages_badge"));
		assertEquals("2", text(list.get(), "tabbar_btn_messages_badge"));
		assertEquals("2", text(detail.get(), "tabbar_btn_messages_badge"));
	}

	@Test
	public void openingAnUnreadMessageMarksItReadInTheAppAndOnTheServer() throws Exception {
		NewsListActivity news = (NewsListActivity) Harness.openFromDashboard("btn_inbox");
		news.findViewById(Res.id("tabbar_btn_messages")).performClick();
		MessageListActivity inbox = (MessageListActivity) Harness.next(5000);
		ListView list = (ListView) inbox.findViewById(Res.id("listMessages"));
		assertEquals(3, list.getAdapter().getCount());
		String[] titles = {"Your race results", "Summer league invitation", "10% off your next race"};
		// Message 302 is already read, so its mark is hidden, and 2 messages are unread.
		int[] marks = {View.VISIBLE, View.INVISIBLE, View.VISIBLE};
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(Res.id("listitem_text"))).getText().toString());
			assertEquals(marks[i], list.getChildAt(i).findViewById(Res.id("ico_unread")).getVisibility());
		}
		assertEquals("2", text(inbox, "tabbar_btn_messages_badge"));

		MessageDetailActivity detail = (MessageDetailActivity) click(list, 0);
		WebView web = (WebView) detail.findViewById(Res.id("web"));
		assertEquals("<p>Great race yesterday, Lena! Your best lap is on the board.</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		ImageView banner = (ImageView) detail.findViewById(Res.id("imgBanner"));
		// The banner image loads in the background.
		Harness.waitFor(() -> banner.getDrawable() != null, 30000);

		assertEquals(1, unread());
		assertEquals("1", text(inbox, "tabbar_btn_messages_badge"));
		assertEquals("1", text(detail, "tabbar_btn_messages_badge"));
		// The read mark reaches the server in the background. Message 303, which was not opened,
		// must stay unread there.
		Harness.waitFor(() -> !serverMessage("301").isNull("Read"), 30000);
		assertTrue(serverMessage("303").isNull("Read"));
	}

	@Test
	public void onlyTheOpenedUnreadMessageIsMarkedAndARefreshKeepsTheMarks() throws Exception {
		NewsListActivity news = (NewsListActivity) Harness.openFromDashboard("btn_inbox");
		news.findViewById(Res.id("tabbar_btn_messages")).performClick();
		MessageListActivity inbox = (MessageListActivity) Harness.next(5000);
		ListView list = (ListView) inbox.findViewById(Res.id("listMessages"));

		// an already read message opens without changing anything
		MessageDetailActivity detail = (MessageDetailActivity) click(list, 1);
		assertEquals("<p>You qualify for the summer league.</p>", shadowOf((WebView) detail.findViewById(Res.id("web"))).getLastLoadDataWithBaseURL().data);
		// Opening a read message leaves the unread count at 2.
		assertEquals(2, unread());
		// Opening message 303 leaves only 301 unread.
		click(list, 2);
		assertEquals("1", text(inbox, "tabbar_btn_messages_badge"));
		Harness.waitFor(() -> !serverMessage("303").isNull("Read"), 30000);
		assertTrue(serverMessage("301").isNull("Read"));

		// the refresh syncs with the server and shows the list again, marks as before
		inbox.findViewById(Res.id("btnRefresh")).performClick();
		// The refresh opens a new MessageListActivity, which is picked up here.
		inbox = (MessageListActivity) Harness.next(30000);
		list = (ListView) inbox.findViewById(Res.id("listMessages"));
		int[] marks = {View.VISIBLE, View.INVISIBLE, View.INVISIBLE};
		for (int i = 0; i < 3; i++)
			assertEquals(marks[i], list.getChildAt(i).findViewById(Res.id("ico_unread")).getVisibility());
		assertEquals("1", text(inbox, "tabbar_btn_messages_badge"));
	}
}
