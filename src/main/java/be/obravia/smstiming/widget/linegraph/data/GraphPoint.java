package be.obravia.smstiming.widget.linegraph.data;

/**
 * A value of a data line; the id identifies the point when it is clicked.
 */
public class GraphPoint {
	
	private String id;
	private double value;

	public GraphPoint(String id, double value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public double getValue() {
		return value;
	}

}
