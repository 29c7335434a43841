/*
 * Immutable label placed under one point index of the graph's data lines, with two description
 * lines set once by the constructor.
 */
package be.obravia.smstiming.widget.linegraph.data;

/**
 * Description under the point at an index of the data lines.
 */
public class GraphTimeLegendPoint {
	
	/**
	 * An index into the data lines' point arrays; nothing here checks that it is within their
	 * length.
	 */
	private int index;
	private String descriptionline1;
	private String descriptionline2;

	public GraphTimeLegendPoint(int index, String descriptionline1, String descriptionline2) {
		this.index = index;
		this.descriptionline1 = descriptionline1;
		this.descriptionline2 = descriptionline2;
	}

	public int getIndex() {
		return index;
	}

	public String getDescriptionline1() {
		return descriptionline1;
	}

	public String getDescriptionline2() {
		return descriptionline2;
	}

}
