package be.obravia.smstiming.widget.linegraph.data;

/**
 * Legend of the data lines; alignedWithLines puts the items on the horizontal grid lines (one per value),
 * otherwise they are stacked in the middle.
 */
public class GraphDataLineLegend {
	
	private boolean alignedWithLines;
	private GraphDataLineLegendItem[] data;

	public GraphDataLineLegend(boolean alignedWithLines, GraphDataLineLegendItem[] data) {
		this.alignedWithLines = alignedWithLines;
		this.data = data;
	}

	public boolean isAlignedWithLines() {
		return alignedWithLines;
	}

	public GraphDataLineLegendItem[] getData() {
		return data;
	}

}
