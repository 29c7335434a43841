package be.obravia.smstiming.widget.linegraph;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import be.obravia.smstiming.widget.linegraph.data.GraphDataLine;
import be.obravia.smstiming.widget.linegraph.data.GraphPoint;
import be.obravia.smstiming.widget.linegraph.data.LineGraph;

/** Graph scaling: the value range the view shows for a data set. */
@RunWith(RobolectricTestRunner.class)
public class LineGraphViewTest {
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

	static Object field(Object o, String name) throws Exception {
		Field f = LineGraphView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void viewRangeFitsOrScrollsFromTheFastest() throws Exception {
		// everything fits: rounded data range
		assertEquals("30.0..42.0", range(false, true, 30.1, 41.9, 33.0));
		// lap times over more than 8 s scroll: 6.5 s window from the fastest lap
		assertEquals("30.1..36.6", range(true, true, 30.1, 41.9, 33.0));
		// positions (lowest value up): window of 7.5 from position 1
		assertEquals("1.0..7.5", range(true, false, 1, 4, 9));
	}
}
