/*
 * Converts end conditions to and from ordinal numbers; for example, 2 gives Laps.
 */
package be.obravia.smstiming.data.models.race;

public enum EndCondition {
	Manual,
	Time,
	Laps,
	TimeOrLaps;
	
	public static int parse(EndCondition endcondition) {
		return endcondition.ordinal();
	}
	
	public static EndCondition parse(int conditionNumber) {
		if(conditionNumber < 0 || conditionNumber >= values().length) {
			// Negative or too-large numbers, such as 4, become Manual.
			return Manual;
		} else {
			return values()[conditionNumber];
		}
	}
}
