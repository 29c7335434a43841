/*
 * Holds one race heat. Its stored fields are id, name, start time, sorting mode, active flag,
 * track id and best-times id, and its live-timing fields come from each live server snapshot.
 * LiveClient.parseHeat builds a new Heat for every snapshot and sets name, start time, heat state,
 * end condition, sorting mode, clock flag, race time, laps left and drivers. It does not set id,
 * active, trackId or bestTimesId, so in live heats those keep their defaults.
 */
package be.obravia.smstiming.data.models.race;

import obravia.data.modelbased.IModel;

import java.util.ArrayList;
import java.util.Date;

public class Heat implements IModel {
	
	private String id;
	private String name;
	private Date startTime;
	/**
	 * Defaults to Laps. LiveClient replaces it with SortingMode.parse of the snapshot's Sorting
	 * value, or of -1 when that key is missing.
	 */
	private SortingMode sortingMode = SortingMode.Laps;
	private boolean active;
	private String trackId;
	private String bestTimesId;
	
	// live timing only, not stored
	private ArrayList<Driver> drivers = new ArrayList<Driver>();
	/**
	 * Initial values until a snapshot's EndCondition and State are parsed; a missing key is parsed
	 * from -1.
	 */
	private EndCondition endCondition = EndCondition.Manual;
	private HeatState heatState = HeatState.Idle;
	/**
	 * LiveClient reads LapsLeft and RaceTime with optInt and optLong, so a missing key yields 0
	 * rather than an error.
	 */
	private int lapsLeft;
	private long raceTime;
	private boolean clockEnabled;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public SortingMode getSortingMode() {
		return sortingMode;
	}

	public void setSortingMode(SortingMode sortingMode) {
		this.sortingMode = sortingMode;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public String getBestTimesId() {
		return bestTimesId;
	}

	public void setBestTimesId(String bestTimesId) {
		this.bestTimesId = bestTimesId;
	}

	/**
	 * Returns the stored list itself, so changes to it affect this heat. It starts empty, but can
	 * be null after setDrivers.
	 */
	public ArrayList<Driver> getDrivers() {
		return drivers;
	}

	/**
	 * Accepts null; LiveClient passes null when a snapshot has no Drivers array.
	 */
	public void setDrivers(ArrayList<Driver> drivers) {
		this.drivers = drivers;
	}

	public EndCondition getEndCondition() {
		return endCondition;
	}

	public void setEndCondition(EndCondition endCondition) {
		this.endCondition = endCondition;
	}

	public HeatState getHeatState() {
		return heatState;
	}

	public void setHeatState(HeatState heatState) {
		this.heatState = heatState;
	}

	public int getLapsLeft() {
		return lapsLeft;
	}

	public void setLapsLeft(int lapsLeft) {
		this.lapsLeft = lapsLeft;
	}

	/**
	 * @return the race time in ms
	 */
	public long getRaceTime() {
		return raceTime;
	}

	public void setRaceTime(long raceTime) {
		this.raceTime = raceTime;
	}

	public boolean isClockEnabled() {
		return clockEnabled;
	}

	public void setClockEnabled(boolean clockEnabled) {
		this.clockEnabled = clockEnabled;
	}

}
