/*
 * Collects everything a line graph view draws: data lines, a time legend under the points, an
 * optional data-line legend, dashed indicator lines, and five display flags. Callers fill it
 * through setters and the view reads it back through getters. The collections are handed out as
 * stored, so changes to them show in this object.
 */
package be.obravia.smstiming.widget.linegraph.data;

import java.util.Vector;

/**
 * Everything LineGraphView shows: data lines, time legend, indicator lines and options.
 */
public class LineGraph {
	
	/**
	 * All five flags default to false until set.
	 */
	private boolean verticalScrollable;
	private boolean showValueLegend;
	private boolean highestValueUp;
	private boolean twolineTimeLegendDescription;
	private boolean showDataLineLegend;
	/**
	 * Only data starts non-null, as an empty Vector. legend, dataLineLegend and indicatorlines
	 * stay null until set, so readers must check them.
	 */
	private Vector<GraphDataLine> data = new Vector<GraphDataLine>();
	private Vector<GraphTimeLegendPoint> legend;
	private GraphDataLineLegend dataLineLegend;
	private Vector<GraphIndicatorLine> indicatorlines;

	public boolean isVerticalScrollable() {
		return verticalScrollable;
	}

	public void setVerticalScrollable(boolean verticalScrollable) {
		this.verticalScrollable = verticalScrollable;
	}

	public boolean isShowValueLegend() {
		return showValueLegend;
	}

	public void setShowValueLegend(boolean showValueLegend) {
		this.showValueLegend = showValueLegend;
	}

	public boolean isHighestValueUp() {
		return highestValueUp;
	}

	public void setHighestValueUp(boolean highestValueUp) {
		this.highestValueUp = highestValueUp;
	}

	public boolean isTwolineTimeLegendDescription() {
		return twolineTimeLegendDescription;
	}

	public void setTwolineTimeLegendDescription(boolean twolineTimeLegendDescription) {
		this.twolineTimeLegendDescription = twolineTimeLegendDescription;
	}

	public boolean isShowDataLineLegend() {
		return showDataLineLegend;
	}

	public void setShowDataLineLegend(boolean showDataLineLegend) {
		this.showDataLineLegend = showDataLineLegend;
	}

	/**
	 * Returns the stored Vector itself, so adding lines to it adds them to this graph.
	 */
	public Vector<GraphDataLine> getData() {
		return data;
	}

	/**
	 * Replaces the list outright; passing null removes the empty default.
	 */
	public void setData(Vector<GraphDataLine> data) {
		this.data = data;
	}

	public Vector<GraphTimeLegendPoint> getLegend() {
		return legend;
	}

	public void setLegend(Vector<GraphTimeLegendPoint> legend) {
		this.legend = legend;
	}

	public GraphDataLineLegend getDataLineLegend() {
		return dataLineLegend;
	}

	public void setDataLineLegend(GraphDataLineLegend dataLineLegend) {
		this.dataLineLegend = dataLineLegend;
	}

	public Vector<GraphIndicatorLine> getIndicatorlines() {
		return indicatorlines;
	}

	public void setIndicatorlines(Vector<GraphIndicatorLine> indicatorlines) {
		this.indicatorlines = indicatorlines;
	}

}
