/*
 * Immutable model that pairs an id with a value; the constructor fixes both, and they can only be
 * read afterwards.
 */
package be.obravia.smstiming.data.models;

import obravia.data.modelbased.IModel;

public class KioskDefinition implements IModel {
	
	private String id;
	private String value;

	public KioskDefinition(String id, String value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

}
