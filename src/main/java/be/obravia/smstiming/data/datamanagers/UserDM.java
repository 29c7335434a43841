/*
 * Maps User objects to and from rows of the user table, and adds queries around the row flagged as
 * the current user. getObjectFromCursor and getContentValuesFromObject are the column mapping the
 * AbstractDM base uses for its add, update and lookup calls, which the current-user methods below
 * build on. Booleans are stored as 1 or 0, dates as epoch milliseconds, and gender and visibility
 * as integers through their parse methods. saveCurrentUser moves the current-user flag off any
 * previous current row before writing the given user.
 */
package be.obravia.smstiming.data.datamanagers;

import android.content.ContentValues;
import android.database.Cursor;

import obravia.data.modelbased.AbstractDM;

import be.obravia.smstiming.data.core.DatabaseManager;
import be.obravia.smstiming.data.models.Gender;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.data.models.Visibility;
import be.obravia.smstiming.data.tables.UserTable;

import java.util.Date;
import java.util.Vector;

public class UserDM extends AbstractDM<User, UserTable> {
	public static final String TAG = "UserDM";

	// CONSTRUCTOR
    public UserDM(DatabaseManager databaseManager) {
    	super(databaseManager, UserTable.class);
    }

	/**
	 * Builds a User from the cursor's current row, so the cursor must already be positioned on a
	 * row; flag columns are true only when they hold exactly 1.
	 */
	@Override
	public User getObjectFromCursor(Cursor c) {
		User object = new User();
		object.setId(cgString(c, "_id"));
		object.setCurrentUser(cgInt(c, "F_US_CURRENT_USER") == 1);
		object.setLoggedIn(cgInt(c, "F_US_LOGGED_IN") == 1);
		long expireDateLong = cgLong(c, "F_US_EXPIRE_DATE");
		// A stored expire date of 0 is read back as no date at all.
		object.setExpireDate(expireDateLong != 0 ? new Date(expireDateLong) : null);
		// Birthday checks for SQL NULL explicitly, so a stored 0 stays a real date at epoch 0
		// rather than becoming null.
		object.setBirthday(c.isNull(c.getColumnIndex("F_US_BIRTHDAY")) ? null : new Date(cgLong(c, "F_US_BIRTHDAY")));
		object.setFirstname(cgString(c, "F_US_FIRSTNAME"));
		object.setLastname(cgString(c, "F_US_LASTNAME"));
		object.setLastname2(cgString(c, "F_US_LASTNAME2"));
		object.setNickname(cgString(c, "F_US_NICKNAME"));
		object.setEmail(cgString(c, "F_US_EMAIL"));
		object.setMobileNumber(cgString(c, "F_US_MOBILE_NUMBER"));
		object.setPhoneNumber(cgString(c, "F_US_PHONENUMBER"));
		object.setIDPassportNumber(cgString(c, "F_US_IDPASSPORT"));
		object.setGender(Gender.parse(cgInt(c, "F_US_GENDER")));
		object.setStreet(cgString(c, "F_US_STREET"));
		object.setHouseNumber(cgString(c, "F_US_HOUSE_NUMBER"));
		object.setBox(cgString(c, "F_US_BOX"));
		object.setPostalCode(cgString(c, "F_US_POSTAL_CODE"));
		object.setCity(cgString(c, "F_US_CITY"));
		object.setCountryId(cgString(c, "F_US_COUNTRY_ID"));
		object.setAllowMail(cgInt(c, "F_US_ALLOW_MAIL") == 1);
		object.setAcceptSocialMessages(cgInt(c, "F_US_ACCEPT_SOCIAL_MESSAGES") == 1);
		object.setSimpleRaceResults(cgString(c, "F_US_SIMPLE_RACE_RESULTS"));
		object.setVisibility(Visibility.parse(cgInt(c, "F_US_VISIBILITY")));
		object.setConfirmationCode(cgString(c, "F_US_CONFIRMATIONCODE"));
		return object;
	}

	/**
	 * Writes _id along with the other columns so the same values serve both insert and update; a
	 * null date becomes SQL NULL instead of a number.
	 */
	@Override
	public ContentValues getContentValuesFromObject(User object) {
		ContentValues values = new ContentValues();
		values.put("_id", object.getId());
		values.put("F_US_CURRENT_USER", object.isCurrentUser() ? 1 : 0);
		values.put("F_US_LOGGED_IN", object.isLoggedIn() ? 1 : 0);
		if (object.getExpireDate() != null)
			values.put("F_US_EXPIRE_DATE", object.getExpireDate().getTime());
		else
			values.putNull("F_US_EXPIRE_DATE");
		values.put("F_US_FIRSTNAME", object.getFirstname());
		values.put("F_US_LASTNAME", object.getLastname());
		values.put("F_US_LASTNAME2", object.getLastname2());
		values.put("F_US_NICKNAME", object.getNickname());
		values.put("F_US_MOBILE_NUMBER", object.getMobileNumber());
		values.put("F_US_PHONENUMBER", object.getPhoneNumber());
		values.put("F_US_IDPASSPORT", object.getIDPassportNumber());
		values.put("F_US_EMAIL", object.getEmail());
		values.put("F_US_GENDER", Gender.parse(object.getGender()));
		if (object.getBirthday() != null)
			values.put("F_US_BIRTHDAY", object.getBirthday().getTime());
		else
			values.putNull("F_US_BIRTHDAY");
		values.put("F_US_STREET", object.getStreet());
		values.put("F_US_HOUSE_NUMBER", object.getHouseNumber());
		values.put("F_US_BOX", object.getBox());
		values.put("F_US_POSTAL_CODE", object.getPostalCode());
		values.put("F_US_CITY", object.getCity());
		values.put("F_US_COUNTRY_ID", object.getCountryId());
		values.put("F_US_ALLOW_MAIL", object.isAllowMail() ? 1 : 0);
		values.put("F_US_ACCEPT_SOCIAL_MESSAGES", object.isAcceptSocialMessages() ? 1 : 0);
		values.put("F_US_SIMPLE_RACE_RESULTS", object.getSimpleRaceResults());
		values.put("F_US_VISIBILITY", Visibility.parse(object.getVisibility()));
		values.put("F_US_CONFIRMATIONCODE", object.getConfirmationCode());
		return values;
	}

	// Special methods for current user
	// ---------------------------------------------------------------------------------------------------------------------------------
	public User getCurrentUser() {

		User result = null;

		// Selects rows whose current-user flag is 1 and reads only the first, so the result is
		// null when no row is flagged.
		Cursor c = mDatabaseManager.getDatabase().query(mMainTable.getTableName(), null, "F_US_CURRENT_USER = 1", null, null, null, null, null);
		if (!c.moveToFirst()) {
			c.close();
		}
		else {
			result = getObjectFromCursor(c);
			c.close();
		}
		return result;
	}

	/**
	 * Marks the user as current and logged in, then stores it. With no current row it inserts or
	 * updates by id; otherwise the old current row is cleared and saved first, and the user is
	 * written after it. A null user changes nothing yet still returns true; any exception is
	 * printed and gives false.
	 */
	public boolean saveCurrentUser(User user) {
		boolean success = false;

		try {
			if (user != null) {
				user.setCurrentUser(true);
				user.setLoggedIn(true);
				User tempUser = getCurrentUser();
				if (tempUser == null) {
					if (getById(user.getId()) == null) {
						this.add(user);
					}
					else {
						this.update(user);
					}
				}
				else {
					tempUser.setCurrentUser(false);
					this.update(tempUser);
					user.setCurrentUser(true);
					this.addOrUpdate(user);
				}
			}
			success = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Replaces the row by deleting and re-adding it, so every column is rewritten from the object;
	 * the logged-in flag is stored as the object already holds it.
	 */
	public void updateCurrentUser(User object) {
		deleteById(object.getId());
		object.setCurrentUser(true);
		add(object);

	}
	/**
	 * Get a Vector containing all the id's in the database.
	 * @return All the id's
	 */
	public Vector<String> getAllIds () {
	    String temp[] = {"_id"};
	    Cursor cursor =  mDatabaseManager.getDatabase().query(mMainTable.getTableName(), temp, null, null, null, null, null);
	    // The loop runs by count, so an empty table yields an empty vector without reading from
	    // the cursor.
	    int cursor_length = cursor.getCount();
            Vector<String> result = new Vector<String>(cursor_length);
	    cursor.moveToFirst();
            for (int i=0; i<cursor_length; i++) {
	        result.add(cursor.getString(0));
	        cursor.moveToNext();
	    }
	    cursor.close();
	    return result;
	}
}
