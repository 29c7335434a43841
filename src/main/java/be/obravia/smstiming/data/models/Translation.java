/*
 * Plain model mapping a translation code (id) to its translated text, filled either through the
 * two-argument constructor or through the setters.
 */
package be.obravia.smstiming.data.models;

import obravia.data.modelbased.IModel;

public class Translation implements IModel {
	
	// translation code
	private String id;
	private String translation;

	/**
	 * Leaves both fields null until the setters fill them.
	 */
	public Translation() {
	}

	public Translation(String id, String translation) {
		this.id = id;
		this.translation = translation;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}

}
