package be.obravia.smstiming.ui.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.ui.track.view.TrackActivity;
import be.obravia.smstiming.widget.SVGTrackView;
import obravia.util.Res;
import obravia.view.NetworkImageView;

/** Track info: the selected track's SVG from the sync with its hotspots; a tap on one opens its dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
	private TrackActivity track;
	private SVGTrackView view;

	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	@Before
	public void setUp() throws Exception {
		Harness.signIn("1", true);
		track = (TrackActivity) Harness.openFromDashboard("btn_track");
		view = (SVGTrackView) track.findViewById(Res.id("imgTrack"));
		// Tap positions are derived from the view's size; at width 0 the fitting scale would be 0
		// and every tap would land on the corner.
		Harness.waitFor(() -> view.getWidth() > 0, 5000);
	}

	@After
	public void tearDown() throws Exception {
		// a dialog left open would keep HotspotDialog's static "active" flag set for the next test
		if (ShadowDialog.getLatestDialog() != null)
			ShadowDialog.getLatestDialog().dismiss();
	}

	/**
	 * Up follows down after 50 ms at upX; an upX other than x turns the tap into a drag. The 300
	 * ms settle lets a dialog open.
	 */
	private static void touch(View v, float x, float y, float upX) throws Exception {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, upX, y, 0));
		Harness.settle(300);
	}

	/** Touches the view where the point (x, y) of an SVG of the given size lies once fitted and centred; moves by drag px. */
	private void tap(float x, float y, float svgWidth, float svgHeight, float drag) throws Exception {
		// The SVG is fitted by its limiting side and centred. For example, a 880 x 600 view and a
		// 440 x 240 SVG give a scale of min(2, 2.5) = 2; the point (410, 120) then lands at x 820
		// and y 60 + 240 = 300.
		float scale = Math.min(view.getWidth() / svgWidth, view.getHeight() / svgHeight);
		float px = (view.getWidth() - svgWidth * scale) / 2 + x * scale;
		touch(view, px, (view.getHeight() - svgHeight * scale) / 2 + y * scale, px + drag);
	}

	/** A touch event of one finger per (x, y) pair. */
	private static MotionEvent fingers(long down, long at, int action, float... xy) {
		// xy holds one (x, y) pair per finger, and pointer ids run 0..n-1 in that order.
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < p.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
			c[i].pressure = 1;
			c[i].size = 1;
		}
		return MotionEvent.obtain(down, at, action, p.length, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Spreads two fingers apart across the middle of the view, slowly enough to be no tap. */
	private void zoomIn() {
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, cx - 50, cy));
		// Pointer index 1 is shifted into the action, so the second finger goes down.
		view.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy));
		// Each move spreads the fingers 10 px further on each side, from 100 px apart to 300 px
		// apart, over 500 ms.
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(fingers(t, t + 10 + 50 * i, MotionEvent.ACTION_MOVE, cx - 50 - 10 * i, cy, cx + 50 + 10 * i, cy));
		view.dispatchTouchEvent(fingers(t, t + 1200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 150, cy, cx + 150, cy));
		view.dispatchTouchEvent(fingers(t, t + 1300, MotionEvent.ACTION_UP, cx - 150, cy));
	}

	/**
	 * Reads a private field of SVGTrackView by reflection, so a renamed field fails here at run
	 * time.
	 */
	private float number(String name) throws Exception {
		Field f = SVGTrackView.class.getDeclaredField(name);
		f.setAccessible(true);
		return ((Number) f.get(view)).floatValue();
	}

	/** Where the drawn track picture shows its point (x, y) in the view. */
	private float[] shown(float x, float y) throws Exception {
		// Maps a picture point through the view's current centring, pan offsets and scaled size,
		// so it stays right after zooming or resizing.
		return new float[] {number("mLeftCenterOffset") - number("mLeftOffset") + x * number("mScaledWidth") / number("mTrackPictureWidth"),
				number("mTopCenterOffset") - number("mTopOffset") + y * number("mScaledHeight") / number("mTrackPictureHeight")};
	}

	private static String dialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(Res.id("txtTitle"))).getText().toString();
	}

	@Test
	public void selectedTrackShowsItsHotspotsAndATapOpensTheHotspotDialog() throws Exception {
		// The point (410, 120) on the 440 x 240 track picture is the hairpin.
		tap(410, 120, 440, 240, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals("Hairpin", dialogTitle());
		WebView content = (WebView) dialog.findViewById(Res.id("txtContent"));
		assertEquals("<p>Brake early, the fastest drivers take it wide.</p>", shadowOf(content).getLastLoadData().data);
		NetworkImageView image = (NetworkImageView) dialog.findViewById(Res.id("imgTrackInfo"));
		// The hotspot image loads from the test server, so it is awaited before the dialog is
		// closed.
		Harness.waitFor(() -> image.getInternalImageView().getDrawable() != null, 10000);
		dialog.dismiss();

		// the right half of the selector selects the next track: the kids track (300 x 200) and its hotspot
		View selector = track.findViewById(Res.id("hsTracks"));
		touch(selector, selector.getWidth() * 0.9f, selector.getHeight() / 2f, selector.getWidth() * 0.9f);
		tap(150, 30, 300, 200, 0);
		assertEquals("Kids start line", dialogTitle());
	}

	@Test
	public void onlyATapNearAHotspotOpensIt() throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		// This point is far from every hotspot, so no dialog may open.
		tap(300, 200, 440, 240, 0);
		assertSame(before, ShadowDialog.getLatestDialog());
		// This touch starts on the start line but moves 30 picture units before lifting, so it
		// counts as a drag and opens nothing.
		tap(200, 40, 440, 240, 30 * view.getWidth() / 440f);
		assertSame(before, ShadowDialog.getLatestDialog());
		// This point is off (200, 40) but close enough that it still opens the start/finish
		// hotspot.
		tap(240, 75, 440, 240, 0);
		assertEquals("Start / Finish", dialogTitle());
	}

	@Test
	public void zoomedInADragIsNoTapAndHotspotsStayOnThePictureWhenTheViewIsResized() throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		zoomIn();
		// Without a real zoom, the drag below would prove nothing about the zoomed state.
		assertTrue(number("mScale") > 1.5f);
		// a quick drag that starts on the start line: the map follows the finger, nothing opens
		float[] p = shown(200, 40);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		for (int i = 1; i <= 3; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, p[0] - 10 * i, p[1], 0));
		// The drag ends within 200 ms and 30 px, quick and short like a tap, yet it must still
		// count as a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, p[0] - 30, p[1], 0));
		Harness.settle(300);
		assertSame(before, ShadowDialog.getLatestDialog());

		// the view gets narrower while zoomed in: a tap where the picture shows the start line opens it
		view.layout(view.getLeft(), view.getTop(), view.getRight() - 40, view.getBottom());
		// After the narrower layout the offsets are read again; hotspots must follow the newly
		// laid-out picture rather than the old layout.
		p = shown(200, 40);
		touch(view, p[0], p[1], p[0]);
		assertEquals("Start / Finish", dialogTitle());
	}
}
