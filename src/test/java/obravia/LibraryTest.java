/*
 * Exercises four library pieces, each test building its own activity or server. The image test
 * sets a bitmap, then points the view at a loopback port where nothing answers and waits for the
 * failure callback; the dashboard test invalidates one page twice and counts the children that are
 * not tiles; the Sections adapter decides headers by comparing each row's section with the row
 * before; the HTTP test opens two responses before reading either.
 */
package obravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import be.obravia.smstiming.Harness;
import obravia.app.ImprovedFragmentActivity;
import obravia.util.NetworkManager;
import obravia.util.imageloader.ImageListener;
import obravia.view.NetworkImageView;
import obravia.view.dashboard.Dashboard;
import obravia.view.dashboard.core.DashboardPageAdapter;
import obravia.view.dashboard.data.AbstractDataManager;
import obravia.view.dashboard.tile.Tile;
import obravia.widget.SectionedCursorAdapter;

/**
 * The library's views, list adapter and HTTP client: an adapted image takes a failed next load, a dashboard page keeps
 * one set of grid lines, sections follow a requeried cursor, and two requests' responses can be read side by side.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void imageAdaptedToItsWidthTakesAFailedNextLoad() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NetworkImageView image = new NetworkImageView(activity);
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(image, new FrameLayout.LayoutParams(200, 100));
		// A 100 by 50 bitmap, half the 200 by 100 view in each direction, set with the flag true.
		image.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), true);
		// Lets the view take its layout and show the bitmap before the next load starts.
		Harness.run(100);
		// A one-element array, so the anonymous listener can set a flag the test reads.
		final boolean[] failed = new boolean[1];
		image.setImageUrl("http://127.0.0.1:9/next.png", false, 0, new ImageListener() { // nothing answers there
			public void onStarted() {
			}

			public void onFailed() {
				failed[0] = true;
			}
		});
		// Polls for up to 10000 ms, since the load fails off the test's own call.
		Harness.waitFor(() -> failed[0], 10000);
		Harness.run(100);
		// After the failure the view holds no drawable: the earlier bitmap is not kept.
		assertNull(image.getInternalImageView().getDrawable());
	}

	@Test
	public void invalidatedDashboardPageKeepsOneSetOfGridLines() throws Exception {
		ImprovedFragmentActivity activity = Robolectric.buildActivity(ImprovedFragmentActivity.class).setup().get();
		Dashboard dashboard = new Dashboard(activity);
		// 100 by 100 tiles in the 200 by 220 layout set below give one page of two columns and two
		// rows.
		dashboard.setTileDimensions(100, 100);
		dashboard.setHorizontalGridLine(new ColorDrawable(Color.GRAY));
		dashboard.setVerticalGridLine(new ColorDrawable(Color.GRAY));
		final Vector<Tile> tiles = new Vector<Tile>();
		// Four tiles exactly fill that single page.
		for (int i = 0; i < 4; i++) {
			tiles.add(new Tile(activity) {
				public void performAction() {
				}
			});
		}
		// Hands out the same vector every time; tile changes are ignored.
		dashboard.setDataManager(new AbstractDataManager() {
			public Vector<Tile> getTiles() {
				return tiles;
			}

			public void onTilesChanged(Vector<Tile> changed) {
			}
		});
		activity.setContentView(dashboard, new ViewGroup.LayoutParams(200, 220)); // one page of 2 x 2 tiles
		Harness.run(500);

		// The dashboard's first child must be its ViewPager, or the cast throws.
		DashboardPageAdapter adapter = (DashboardPageAdapter) ((ViewPager) dashboard.getChildAt(0)).getAdapter();
		// Two invalidations: any lines added again per invalidation would push the count past
		// four.
		adapter.invalidatePage(0); // as a dragged tile moves over the page
		adapter.invalidatePage(0);
		// A tile's parent is the page view whose children are counted.
		ViewGroup page = (ViewGroup) tiles.get(0).getParent();
		int lines = 0;
		for (int i = 0; i < page.getChildCount(); i++) {
			// Every child that is not a tile counts as a grid line.
			if (!(page.getChildAt(i) instanceof Tile)) lines++;
		}
		assertEquals(4, lines); // between the two columns and the two rows
	}

	static class Sections extends SectionedCursorAdapter {
		Sections(Context context, Cursor c) {
			super(context, c, true);
		}

		/**
		 * Moves the cursor to the row first, so hasSectionHeader answers for that row.
		 */
		boolean header(int position) {
			getCursor().moveToPosition(position);
			return hasSectionHeader(getCursor());
		}

		@Override
		protected boolean testSectionHeader(Cursor cursor) {
			// Column 1 is the section; it is read before the cursor moves.
			String section = cursor.getString(1);
			// Steps back to compare with the previous row, then forward again so the caller's
			// position is unchanged.
			cursor.moveToPrevious();
			boolean header = !section.equals(cursor.getString(1));
			cursor.moveToNext();
			return header;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// A bare view suffices; the test reads only headers, so bindView does nothing.
			return new View(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
		}
	}

	@Test
	public void sectionsFollowARequeriedCursor() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "section" });
		cursor.addRow(new Object[] { 1, "Raced with you" });
		cursor.addRow(new Object[] { 2, "Raced with you" });
		Sections adapter = new Sections(activity, cursor);
		// Row 0 starts the first section; row 1 has the same section, so no header.
		assertTrue(adapter.header(0));
		assertFalse(adapter.header(1));

		// The new row 3 has a different section from row 2.
		cursor.addRow(new Object[] { 3, "Other friends" });
		cursor.requery(); // in place, as the adapter's auto-requery does when the data changes
		// After the requery the adapter sees three rows: row 1 still has no header and row 2,
		// Other friends, has one.
		assertFalse(adapter.header(1));
		assertTrue(adapter.header(2));
	}

	@Test
	public void secondRequestLeavesTheFirstResponseReadable() throws Exception {
		// Port 0 lets the system pick a free loopback port; the real port is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The handler echoes the request path as the body, so each response names the request
			// it answers.
			byte[] body = exchange.getRequestURI().getPath().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// Both responses are opened before either is read.
			InputStream first = NetworkManager.getInputStream(new HttpGet(base + "/first"));
			InputStream second = NetworkManager.getInputStream(new HttpGet(base + "/second"));
			// Reading the second first, then the first, shows the second request did not consume
			// or close the first response.
			assertEquals("/second", NetworkManager.readAll(second));
			assertEquals("/first", NetworkManager.readAll(first));
		} finally {
			// Stopped with no delay in finally, even when an assert fails.
			server.stop(0);
		}
	}
}
