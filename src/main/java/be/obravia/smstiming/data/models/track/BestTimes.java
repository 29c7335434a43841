/*
 * Plain model naming a best-times list and linking it to its track through trackId, with unchecked
 * getters and setters.
 */
package be.obravia.smstiming.data.models.track;

import obravia.data.modelbased.IModel;

public class BestTimes implements IModel {
	
	private String id;
	private String trackId;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
