/*
 * Immutable legend entry that pairs a line colour with its description text, both fixed by the
 * constructor.
 */
package be.obravia.smstiming.widget.linegraph.data;

public class GraphDataLineLegendItem {
	
	private int color;
	private String description;

	public GraphDataLineLegendItem(int color, String description) {
		this.color = color;
		this.description = description;
	}

	public int getColor() {
		return color;
	}

	public String getDescription() {
		return description;
	}

}
