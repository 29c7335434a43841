package be.obravia.smstiming.widget.linegraph.data;

/**
 * A dashed horizontal line at a value.
 */
public class GraphIndicatorLine {
	
	private int color;
	private double value;

	public GraphIndicatorLine(int color, double value) {
		this.color = color;
		this.value = value;
	}

	public int getColor() {
		return color;
	}

	public double getValue() {
		return value;
	}

}
