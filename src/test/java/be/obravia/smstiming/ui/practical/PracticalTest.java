/*
 * Tests the practical info screen, opened from the dashboard by a signed-in customer, against the
 * WebInfo items the test server holds. rows() reads the listitem_text of each laid-out list child,
 * and click() taps a row by position the way a finger would. The first test walks each kind of
 * item: a menu that refills the same list, an HTML page in a detail activity with a banner, an
 * internal link in an in-app web view, and an external link handed to the browser as ACTION_VIEW.
 * The second test deletes two items on the server, syncs, and checks that they are gone from both
 * the root and the submenu.
 */
package be.obravia.smstiming.ui.practical;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.practical.view.PracticalDetailActivity;
import be.obravia.smstiming.ui.practical.view.PracticalListActivity;
import obravia.util.Res;
import obravia.view.TitleBarWebView;

/** Practical info: the server's WebInfo tree, opened from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class PracticalTest {
	private PracticalListActivity info;
	private ListView list;

	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	@Before
	public void setUp() throws Exception {
		Harness.signIn("1", true);
		open();
	}

	/**
	 * open() replaces both fields. The deletion test calls it again after the sync so the list is
	 * rebuilt from the new data and not read from the old activity.
	 */
	private void open() throws Exception {
		info = (PracticalListActivity) Harness.openFromDashboard("btn_info");
		list = (ListView) info.findViewById(Res.id("practical_list"));
	}

	private List<String> rows() throws Exception {
		// The short settle lets the adapter lay out its rows. Only laid-out children are read
		// (getChildCount), not every adapter item.
		Harness.settle(100);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(Res.id("listitem_text"))).getText().toString());
		return rows;
	}

	private static String header(Activity a) {
		// The header is the first visible text inside practical_txt_header, and the same id is
		// used on both the list and the detail page.
		return Harness.visibleTexts(a.findViewById(Res.id("practical_txt_header"))).get(0);
	}

	private static TitleBarWebView web(Activity page) {
		// The page's web view is the first child of contentContainer. The banner test then looks
		// inside that web view for its own first child.
		return (TitleBarWebView) ((ViewGroup) page.findViewById(Res.id("contentContainer"))).getChildAt(0);
	}

	private void click(int position) throws Exception {
		// The row view, its position and the adapter's id for that position are passed, as a real
		// tap would report them to the item click listener.
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		Harness.settle(100);
	}

	@Test
	public void eachKindOfItemOpensAsItShould() throws Exception {
		assertEquals(Arrays.asList("Visit us", "Group events", "Safety rules"), rows());
		assertEquals("Practical info", header(info));

		// a menu item: its children in the same list
		click(0);
		assertEquals(Arrays.asList("Opening hours", "Prices", "Book a race"), rows());
		assertEquals("Visit us", header(info));

		// HTML: the detail page with its header image above the content
		click(0);
		Activity page = Harness.next(5000);
		assertEquals(PracticalDetailActivity.class, page.getClass());
		assertEquals("Opening hours", header(page));
		TitleBarWebView web = web(page);
		// The shadow records the loaded data URL-encoded, so it is decoded as UTF-8 before it is
		// compared with the HTML of the "Opening hours" item.
		assertEquals("<h2>Opening hours</h2><p>Mon-Fri 14:00-23:00<br/>Sat-Sun 10:00-23:00</p>", URLDecoder.decode(shadowOf(web).getLastLoadData().data, "UTF-8"));
		// The banner is added into the web view later, so its presence is polled for up to 10 s
		// before its id is checked.
		Harness.waitFor(() -> web.getChildCount() > 0, 10000);
		assertEquals(Res.id("imgBanner"), web.getChildAt(0).getId());

		// an internal link: a web view in the app
		click(2);
		assertEquals("http://localhost:18080/booking", shadowOf(web(Harness.next(5000))).getLastLoadedUrl());

		// back to the root; an external link: the browser
		info.onBackPressed();
		assertEquals(Arrays.asList("Visit us", "Group events", "Safety rules"), rows());
		assertEquals("Practical info", header(info));
		click(1);
		Intent browser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:18080/booking?kind=group", browser.getDataString());
	}

	@Test
	public void itemsDeletedOnTheServerDisappearAfterTheNextSync() throws Exception {
		Harness.api.delete("WebInfo", "6");
		Harness.api.delete("WebInfo", "3");
		// The sync is called directly rather than waiting for the app to run one. After it,
		// "Safety rules" and "Prices" are the rows missing from the two levels.
		ApplicationController.instance().getApiService().getAllAppData();
		open();
		assertEquals(Arrays.asList("Visit us", "Group events"), rows());
		click(0);
		assertEquals(Arrays.asList("Opening hours", "Book a race"), rows());
	}
}
