/*
 * Converts sorting modes to and from ordinal numbers; for example, 1 gives BestTime.
 */
package be.obravia.smstiming.data.models.race;

public enum SortingMode {
	Laps,
	BestTime,
	Average;
	
	public static int parse(SortingMode sortingMode) {
		return sortingMode.ordinal();
	}
	
	public static SortingMode parse(int sortingNumber) {
		if(sortingNumber < 0 || sortingNumber >= values().length) {
			// Numbers outside 0 to 2 become Laps.
			return Laps;
		} else {
			return values()[sortingNumber];
		}
	}
}
