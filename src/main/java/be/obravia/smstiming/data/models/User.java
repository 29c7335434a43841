/*
 * Holds one user's profile, login state, membership expiry and a compact race summary. String
 * fields start empty and the constructors turn null strings into empty ones, so most comparisons
 * can call equals on them directly. isRegistered and memberShipStillValid judge membership against
 * the current clock, the count getters parse simpleRaceResults on every call, and
 * equalsUserForRegistration compares the profile fields a registration would carry.
 */
package be.obravia.smstiming.data.models;

import obravia.data.modelbased.IModel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class User implements IModel {
	
	private String id = "";
	
	private boolean currentUser = false;
	
	private boolean loggedIn = false;

	/**
	 * Membership end time; both null and epoch 0 mean no membership for isRegistered.
	 */
	private Date expireDate;

	private String firstname = "";
	
	private String lastname = "";
	
	private String lastname2 = "";
	
	private String nickname = "";

	private String email = "";
	
	private String mobileNumber = "";
	
	private String phoneNumber = "";
	
	private String idpassportNumber = "";

	private Gender gender = Gender.Unknown;
	
	private String street = "";
	
	private String houseNumber = "";

	private String box = "";

	private String postalCode = "";
	
	private String city = "";

	private String countryId = "";
	
	private Date lastRace;

	private boolean allowMail;

	private boolean acceptSocialMessages;

	/**
	 * Comma-separated counts in the order finished, gold, silver, bronze, read by the four count
	 * getters.
	 */
	private String simpleRaceResults = "0,0,0,0";
	
	private Visibility visibility = Visibility.Everyone;

	private Date birthday;
	
	private String confirmationCode = "";

	public User() {
	}

	/**
	 * Strings other than confirmationCode are normalised from null to empty; gender, visibility,
	 * dates and confirmationCode are stored as given, and id keeps its empty default.
	 */
	public User(String firstname, String lastname, String lastname2, String nickname, String email, String mobileNumber, String phoneNumber, String idpassportNumber, Gender gender, Date birthday, String street, String houseNumber, String box, String postalCode, String city, String countryId, boolean allowMail, boolean acceptSocialMessages, Date lastRace, Visibility visibility, String confirmationCode) {
		this.firstname = firstname == null ? "" : firstname;
		this.lastname = lastname == null ? "" : lastname;
		this.lastname2 = lastname2 == null ? "" : lastname2;
		this.nickname = nickname == null ? "" : nickname;
		this.email = email == null ? "" : email;
		this.mobileNumber = mobileNumber == null ? "" : mobileNumber;
		this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
		this.idpassportNumber = idpassportNumber == null ? "" : idpassportNumber;
		this.gender = gender;
		this.birthday = birthday;
		this.street = street == null ? "" : street;
		this.houseNumber = houseNumber == null ? "" : houseNumber;
		this.box = box == null ? "" : box;
		this.postalCode = postalCode == null ? "" : postalCode;
		this.city = city == null ? "" : city;
		this.countryId = countryId == null ? "" : countryId;
		this.allowMail = allowMail;
		this.acceptSocialMessages = acceptSocialMessages;
		this.lastRace = lastRace;
		this.visibility = visibility;
		this.confirmationCode = confirmationCode;
	}

	/**
	 * Runs the constructor above, then sets the id.
	 */
	public User(String id, String firstname, String lastname, String lastname2, String nickname, String email, String mobileNumber, String phoneNumber, String idpassportNumber, Gender gender, Date birthday, String street, String houseNumber, String box, String postalCode, String city, String countryId, boolean allowMail, boolean acceptSocialMessages, Date lastRace, Visibility visibility, String confirmationCode) {
		this(firstname, lastname, lastname2, nickname, email, mobileNumber, phoneNumber, idpassportNumber, gender, birthday, street, houseNumber, box, postalCode, city, countryId, allowMail, acceptSocialMessages, lastRace, visibility, confirmationCode);
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(boolean isCurrentUser) {
		this.currentUser = isCurrentUser;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean isLoggedIn) {
		this.loggedIn = isLoggedIn;
	}

	public Date getExpireDate() {
		return expireDate;
	}
	
	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}
	
	/**
	 * True only when the expire date lies strictly after now; an expiry equal to the current
	 * millisecond, earlier, null or 0 counts as not registered.
	 */
	public boolean isRegistered() {
		boolean registered = false;
		if (expireDate != null && expireDate.getTime() != 0) {
			Date today = new Date();
			registered = !(expireDate.before(today) || expireDate.compareTo(today) == 0);
		}
		return registered;
	}
	
	public boolean memberShipStillValid(){
	    // Same strict after-now test as isRegistered, without the separate check for 0, which lies
	    // in the past anyway.
	    return expireDate!=null&&expireDate.after(new Date());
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
	
	public String getLastname2() {
		return lastname2;
	}
	
	public void setLastname2(String lastname2) {
		this.lastname2 = lastname2;
	}
	
	public String getNickname() {
		return nickname;
	}
	
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public void setIDPassportNumber(String aNumber){
		idpassportNumber = aNumber;
	}
	
	public String getIDPassportNumber(){
	    return idpassportNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		// Unlike the other setters, this one maps null to an empty string.
		this.phoneNumber = phoneNumber == null ? "" : phoneNumber;
	}
	
	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}
	
	public Date getBirthday() {
		return birthday;
	}
	
	/**
	 * Returns the birthday's day of month in UTC, or 0 when there is none; because of the UTC zone
	 * the day can differ from the one seen in the device's local time zone.
	 */
	public int getBirthdayDay() {
		int day = 0;
		if (getBirthday() != null) {
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			cal.setTime(getBirthday());
			day = cal.get(Calendar.DAY_OF_MONTH);
		}
		return day;
	}
	
	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}
	
	// ADDRESS
	// -----------------------------------------------------------------------------------------------------------------------------------
	public String getStreet() {
		return street;
	}
	
	public void setStreet(String street) {
		this.street = street;
	}
	
	public String getHouseNumber() {
		return houseNumber;
	}
	
	public void setHouseNumber(String houseNumber) {
		this.houseNumber = houseNumber;
	}
	
	public String getBox() {
		return box;
	}
	
	public void setBox(String box) {
		this.box = box;
	}
	
	public String getPostalCode() {
		return postalCode;
	}
	
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	
	public String getCity() {
		return city;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public String getCountryId() {
		return countryId;
	}
	
	public void setCountryId(String country) {
		this.countryId = country;
	}
	
	public Date getLastRace() {
		return lastRace;
	}
	
	public void setLastRace(Date lastRace) {
		this.lastRace = lastRace;
	}
	
	public boolean isAllowMail() {
		return allowMail;
	}
	
	public void setAllowMail(boolean allowMail) {
		this.allowMail = allowMail;
	}
	
	public boolean isAcceptSocialMessages() {
		return acceptSocialMessages;
	}
	
	public void setAcceptSocialMessages(boolean acceptSocialMessages) {
		this.acceptSocialMessages = acceptSocialMessages;
	}
	
	public String getSimpleRaceResults() {
		return simpleRaceResults;
	}
	
	public void setSimpleRaceResults(String results) {
		this.simpleRaceResults = results;
	}
	
	public Visibility getVisibility() {
		return visibility;
	}
	
	public void setVisibility(Visibility visibility) {
		this.visibility = visibility;
	}
	
	// simpleRaceResults format: FINISHED,GOLD,SILVER,BRONZE
	public String getFinishedCount() {
		String s = "0";
		try {
			// split drops trailing empty parts, and a short or null string throws, which is caught
			// so the default "0" remains; for example "5,2,," gives "5" here, "2" for gold and "0"
			// for silver and bronze.
			s = simpleRaceResults.split(",")[0];
		}
		catch (Exception e) {
		}
		return s;
	}
	
	public String getGoldCount() {
		String s = "0";
		try {
			// Index 1 holds the gold count; a missing part falls back to "0".
			s = simpleRaceResults.split(",")[1];
		}
		catch (Exception e) {
		}
		return s;
	}
	
	public String getSilverCount() {
		String s = "0";
		try {
			// Index 2 holds the silver count.
			s = simpleRaceResults.split(",")[2];
		}
		catch (Exception e) {
		}
		return s;
	}
	
	public String getBronzeCount() {
		String s = "0";
		try {
			// Index 3 holds the bronze count.
			s = simpleRaceResults.split(",")[3];
		}
		catch (Exception e) {
		}
		return s;
	}

	/**
	 * @param confirmationCode the confirmationCode to set
	 */
	public void setConfirmationCode(String confirmationCode) {
		this.confirmationCode = confirmationCode;
	}

	/**
	 * @return the confirmationCode
	 */
	public String getConfirmationCode() {
		return confirmationCode;
	}

	/**
	 * Compares only profile fields; id, login and current-user flags, expiry, last race, race
	 * results, acceptSocialMessages and confirmationCode are ignored. Any non-User, including
	 * null, gives false.
	 */
	public boolean equalsUserForRegistration(Object o) {
		boolean equal = false;
		if (o instanceof User) {
			User u = (User) o;
			// This birthday is cut to local midnight of its day while the other user's is used as
			// is, so they match only when the other birthday sits exactly at local midnight of the
			// same day; two null birthdays match because both print as "null".
			Date tempBirthDay = birthday == null ? null : new Date( birthday.getYear(), birthday.getMonth(), birthday.getDate());
			if (firstname.equals(u.getFirstname()) &&
				lastname.equals(u.getLastname()) &&
				lastname2.equals(u.getLastname2()) &&
				nickname.equals(u.getNickname()) &&
				email.equals(u.getEmail()) &&
				mobileNumber.equals(u.getMobileNumber()) &&
				phoneNumber.equals(u.getPhoneNumber()) &&
				idpassportNumber.equals(u.getIDPassportNumber()) &&
				gender.equals(u.getGender()) &&
				String.valueOf(tempBirthDay).equals(String.valueOf(u.getBirthday())) &&
				street.equals(u.getStreet()) &&
				houseNumber.equals(u.getHouseNumber()) &&
				box.equals(u.getBox()) &&
				postalCode.equals(u.getPostalCode()) &&
				city.equals(u.getCity()) &&
				countryId.equals(u.getCountryId()) &&
				visibility.equals(u.getVisibility()) &&
				allowMail == u.isAllowMail() 
			  ) 
			{
				equal = true;
			}
		}
		return equal;
	}
}
