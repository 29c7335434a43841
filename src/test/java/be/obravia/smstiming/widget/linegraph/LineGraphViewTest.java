/*
 * Checks LineGraphView's shown value range for a data set, and two cases where data arrives after
 * the view is laid out. These are the line drawn when the first value is missing and a tap on a
 * graph with no points. Helpers build one GraphDataLine from plain numbers and read the view's
 * private fields by reflection, so the tests depend on those field names.
 */
package be.obravia.smstiming.widget.linegraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPath;

import be.obravia.smstiming.widget.linegraph.data.GraphDataLine;
import be.obravia.smstiming.widget.linegraph.data.GraphPoint;
import be.obravia.smstiming.widget.linegraph.data.LineGraph;

/** Graph scaling: the value range the view shows for a data set. */
@RunWith(RobolectricTestRunner.class)
public class LineGraphViewTest {
	/**
	 * Builds a one-line graph with the given scroll and direction flags, passes it to a new view
	 * with arguments 0 and 10, and returns the view's shown minimum and maximum as "min..max".
	 */
	static String range(boolean scrollable, boolean highestUp, double... values) throws Exception {
		GraphPoint[] points = new GraphPoint[values.length];
		for (int i = 0; i < values.length; i++)
			points[i] = new GraphPoint("" + i, values[i]);
		Vector<GraphDataLine> lines = new Vector<GraphDataLine>();
		lines.add(new GraphDataLine(0xffff0000, true, points));
		LineGraph graph = new LineGraph();
		graph.setVerticalScrollable(scrollable);
		graph.setHighestValueUp(highestUp);
		graph.setData(lines);
		LineGraphView view = new LineGraphView(RuntimeEnvironment.getApplication());
		view.setData(graph, 0, 10);
		return field(view, "mViewMinValue") + ".." + field(view, "mViewMaxValue");
	}

	/** A graph laid out on the screen before its data line comes (null: no value at that index); the data must not hang it. */
	static LineGraphView laidOut(Double... values) throws Exception {
		GraphPoint[] points = new GraphPoint[values.length];
		for (int i = 0; i < values.length; i++)
			points[i] = values[i] == null ? null : new GraphPoint("" + i, values[i]);
		Vector<GraphDataLine> lines = new Vector<GraphDataLine>();
		lines.add(new GraphDataLine(0xffff0000, true, points));
		final LineGraph graph = new LineGraph();
		graph.setData(lines);
		final LineGraphView view = new LineGraphView(RuntimeEnvironment.getApplication());
		// Gives the view a 480 x 320 size before any data arrives.
		view.layout(0, 0, 480, 320);
		// setData runs on its own daemon thread with a 10 s join, so a hang fails the assertFalse
		// instead of blocking the run.
		Thread data = new Thread(() -> view.setData(graph, 0, 10));
		data.setDaemon(true);
		data.start();
		data.join(10000);
		assertFalse(data.isAlive());
		return view;
	}

	/**
	 * Reads a private LineGraphView field; if the field is renamed, getDeclaredField throws
	 * NoSuchFieldException and the test errors.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = LineGraphView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * For 30.1 to 41.9 the spread is 11.8, over the 8 s limit, so when scrolling is allowed the
	 * window runs from 30.1 to 30.1 + 6.5 = 36.6.
	 */
	@Test
	public void viewRangeFitsOrScrollsFromTheFastest() throws Exception {
		// everything fits: rounded data range
		assertEquals("30.0..42.0", range(false, true, 30.1, 41.9, 33.0));
		// lap times over more than 8 s scroll: 6.5 s window from the fastest lap
		assertEquals("30.1..36.6", range(true, true, 30.1, 41.9, 33.0));
		// positions (lowest value up): window of 7.5 from position 1
		assertEquals("1.0..7.5", range(true, false, 1, 4, 9));
	}

	@Test
	public void dataForALaidOutGraphDrawsItsLineFromTheFirstValue() throws Exception {
		LineGraphView view = laidOut(null, 30.1, 41.9, 33.0);
		// Reads the view's drawing canvas and takes the last path drawn on it as the data line.
		ShadowLegacyCanvas canvas = Shadow.extract(field(view, "mSurfaceDevelopmentCanvas"));
		ShadowPath line = Shadow.extract(canvas.getDrawnPath(canvas.getPathPaintHistoryCount() - 1));
		List<ShadowPath.Point> points = line.getPoints();
		// Three points for the three non-null values, starting with a MOVE_TO, so the line begins
		// at the first real value instead of at the null index.
		assertEquals(3, points.size());
		assertEquals(ShadowPath.Point.Type.MOVE_TO, points.get(0).getType());
	}

	@Test
	public void aTapWithNoPointDrawnSelectsNothing() throws Exception {
		// No values at all, so no point is drawn that a tap could hit.
		LineGraphView view = laidOut();
		final List<String> clicked = new Vector<String>();
		view.setGraphPointClicklistener(clicked::add);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// Runs the main-looper tasks due within 500 ms, so any click callback the tap posts has
		// run before the count is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, clicked.size());
	}
}
