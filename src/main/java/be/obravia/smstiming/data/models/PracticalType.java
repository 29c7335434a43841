/*
 * Converts practical types to and from integer codes equal to their declaration position.
 */
package be.obravia.smstiming.data.models;

public enum PracticalType {
	MenuItem,
	WebView,
	ExternalLink,
	InternalLink;
	
	public static int parse(PracticalType practicalType) {
		return practicalType.ordinal();
	}
	
	public static PracticalType parse(int practicalTypeNumber){
		// Codes outside 0..3 fall back to MenuItem.
		return practicalTypeNumber >= 0 && practicalTypeNumber < PracticalType.values().length?PracticalType.values()[practicalTypeNumber]:MenuItem;
	}
}
