/*
 * Converts heat states to and from ordinal numbers; for example, 1 gives Running.
 */
package be.obravia.smstiming.data.models.race;

public enum HeatState {
	Idle,
	Running,
	Paused,
	Stopped,
	Finished,
	NextHeat;
	
	public static int parse(HeatState heatState) {
		return heatState.ordinal();
	}
	
	public static HeatState parse(int heatStateNumber) {
		if(heatStateNumber < 0 || heatStateNumber >= values().length) {
			// Numbers outside 0 to 5 become Idle.
			return Idle;
		} else {
			return values()[heatStateNumber];
		}
	}
}
