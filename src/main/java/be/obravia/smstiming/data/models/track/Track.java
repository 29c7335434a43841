/*
 * Plain model of a track: id, display name and the SVG source of its map, each with an unchecked
 * getter and setter.
 */
package be.obravia.smstiming.data.models.track;

import obravia.data.modelbased.IModel;

public class Track implements IModel {
	
	private String id;
	private String name;
	// SVG source of the track map
	private String image;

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

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

}
