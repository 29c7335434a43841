/*
 * Plain model of one Facebook friend of the user: Facebook id, customer id, first and last name,
 * an invited flag and the last race together. Each field has its own getter and setter with no
 * checks, so null or empty values are stored as given.
 */
package be.obravia.smstiming.data.models;

import obravia.data.modelbased.IModel;

public class FacebookFriend implements IModel {
	
	// facebook id
	private String id;
	// customer id, empty when the friend is no member
	private String userId;
	private String firstname;
	private String lastname;
	/**
	 * Starts false, the Java default, until setInvited is called.
	 */
	private boolean invited;
	// last race together, empty when never raced together
	private String prevRaceTogether;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public boolean isInvited() {
		return invited;
	}

	public void setInvited(boolean invited) {
		this.invited = invited;
	}

	public String getPrevRaceTogether() {
		return prevRaceTogether;
	}

	public void setPrevRaceTogether(String prevRaceTogether) {
		this.prevRaceTogether = prevRaceTogether;
	}

}
