/*
 * Plain model of one information point on a track map. It is linked to its track by trackId and
 * placed by integer x and y coordinates, and it carries a title and HTML content.
 */
package be.obravia.smstiming.data.models.track;

import obravia.data.modelbased.IModel;

public class TrackInfo implements IModel {
	
	private String id;
	private String trackId;
	private int xCoordinate;
	private int yCoordinate;
	private String title;
	// HTML
	private String content;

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

	/**
	 * The accessor names keep a lowercase x or y after get and set, so callers must use
	 * getxCoordinate, setxCoordinate and the matching y pair.
	 */
	public int getxCoordinate() {
		return xCoordinate;
	}

	public void setxCoordinate(int xCoordinate) {
		this.xCoordinate = xCoordinate;
	}

	public int getyCoordinate() {
		return yCoordinate;
	}

	public void setyCoordinate(int yCoordinate) {
		this.yCoordinate = yCoordinate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
