/*
 * Converts best-times modes to and from ordinal numbers, so reordering the constants changes the
 * number each one maps to.
 */
package be.obravia.smstiming.data.models.track;

public enum BestTimesMode {
	SingleResource,
	MultiResource,
	MultiBestTimesGroups,
	MultiResourceAndBestTimesGroups;
	
	public static int parse(BestTimesMode bestTimesMode) {
		return bestTimesMode.ordinal();
	}
	
	public static BestTimesMode parse(int bestTimesModeNumber) {
		if(bestTimesModeNumber < 0 || bestTimesModeNumber >= values().length) {
			// Numbers outside 0 to 3 become SingleResource.
			return SingleResource;
		} else {
			return values()[bestTimesModeNumber];
		}
	}

}
