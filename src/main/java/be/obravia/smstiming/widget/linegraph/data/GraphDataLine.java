package be.obravia.smstiming.widget.linegraph.data;

/**
 * A line through the points; a null point is a gap.
 */
public class GraphDataLine {
	
	private int linecolor;
	private boolean showdots;
	private GraphPoint[] data;

	public GraphDataLine(int linecolor, boolean showdots, GraphPoint[] data) {
		this.linecolor = linecolor;
		this.showdots = showdots;
		this.data = data;
	}

	public int getLinecolor() {
		return linecolor;
	}

	public boolean isShowdots() {
		return showdots;
	}

	public GraphPoint[] getData() {
		return data;
	}

}
