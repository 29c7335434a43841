/*
 * Maps FacebookFriend objects to and from rows of the FacebookFriendTable and runs the friend
 * lookups and searches on it. getObjectFromCursor and getContentValuesFromObject are mirror images
 * over the same column names, so a column added to one must be added to the other. The query
 * methods read the main table through the DatabaseManager's database and return either one
 * FacebookFriend or an open Cursor, which the caller must close.
 */
package be.obravia.smstiming.data.datamanagers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractDM;

import be.obravia.smstiming.data.core.DatabaseManager;
import be.obravia.smstiming.data.models.FacebookFriend;
import be.obravia.smstiming.data.tables.FacebookFriendTable;
import be.obravia.smstiming.data.tables.UserTable;
import be.obravia.smstiming.data.tables.race.DriverTable;

/**
 * This datamanager manages all entities for facebookfriend
 * 
 */
public class FacebookFriendDM extends AbstractDM<FacebookFriend, FacebookFriendTable> {

	public static final String TAG = "FacebookFriendDM";

	/**
	 * Set only in createTables and not read by any method here.
	 */
	private DriverTable mDriverTable;
	private UserTable mUserTable;
	
	public FacebookFriendDM(DatabaseManager databaseManager) {
		super(databaseManager, FacebookFriendTable.class);		
	}

	@Override
	public void createTables(SQLiteDatabase db) {
		// The base class is given the main table's class in the constructor; the driver and user
		// tables are created here as well, after it.
		super.createTables(db);
		
		mDriverTable = new DriverTable();
		mUserTable = new UserTable();
		
		mDriverTable.create(db);
		mUserTable.create(db);
	}
	
	@Override
	public FacebookFriend getObjectFromCursor(Cursor c) {
		FacebookFriend object = new FacebookFriend();
		
		object.setId(cgString(c, "_id"));
		// Friends are looked up by this user id in getByUserId and filtered on it in
		// cursorGetRandom, so it is kept separate from the row _id.
		object.setUserId(cgString(c, "F_FF_USER_ID"));
		object.setFirstname(cgString(c, "F_FF_FIRSTNAME"));
		object.setLastname(cgString(c, "F_FF_LASTNAME"));
		object.setPrevRaceTogether(cgString(c, "F_FF_PREVRACETOGETHER"));
		// The flag is stored from a boolean and read back as an int, where only exactly 1 counts
		// as invited; a null or any other value gives false.
		object.setInvited(cgInt(c, "F_FF_INVITED") == 1 ? true : false);
		
		return object;
	}

	@Override
	public ContentValues getContentValuesFromObject(FacebookFriend object) {
		ContentValues values = new ContentValues();
		
		values.put("_id", object.getId());
		values.put("F_FF_USER_ID", object.getUserId());
		values.put("F_FF_FIRSTNAME", object.getFirstname());
		values.put("F_FF_LASTNAME", object.getLastname());
		// Written as a Java boolean; SQLite keeps it as an integer, which is why the reader
		// compares against 1.
		values.put("F_FF_INVITED", object.isInvited());
		values.put("F_FF_PREVRACETOGETHER", object.getPrevRaceTogether());
		
		return values;
	}

	public FacebookFriend getByUserId(String id) {
		// Passing null as the column list selects every column, so getObjectFromCursor finds all
		// the names it reads.
		Cursor c = mDatabaseManager.getDatabase().query(mMainTable.getTableName(), null, "F_FF_USER_ID = ?", new String[] { id }, null, null, null);		
		FacebookFriend object = null;
		// Only the first matching row is used when several friends share a user id; with no match
		// the method returns null, and the cursor is closed on both paths.
		if(c.moveToFirst()) {
			object = getObjectFromCursor(c);
			c.close();
		} else {
			c.close();
		}
		
		return object;
	}	

	//The search term is put into the LIKE pattern directly, with single quotes stripped
	public Cursor cursorSearchAll(String query, String orderField, boolean orderASC) {
		// First and last name are joined with no separator, so a term can span the boundary:
		// "JanPeeters" matches "nPee". The sort direction is chosen by orderASC, for example
		// "F_FF_LASTNAME ASC".
		return mDatabaseManager.getDatabase().query(mMainTable.getTableName(), null, "(F_FF_FIRSTNAME || F_FF_LASTNAME) LIKE '%"+query.replace("'", "")+"%'", null, null, null, orderField + " " + ( orderASC ? "ASC" : "DESC"));
	}
	
	public Cursor cursorGetRandom() {
		// Ordering by RANDOM() shuffles the whole result; rows without a user id are left out.
		return mDatabaseManager.getDatabase().query(mMainTable.getTableName(), null, "F_FF_USER_ID IS NOT NULL", null, null, null, "RANDOM()");
	}
	
	public Cursor cursorGetRandomWhichIHaveRacedWith() {
		// Both null and the empty string count as "never raced together"; the empty string is
		// bound as a parameter rather than written into the SQL.
		return mDatabaseManager.getDatabase().query(mMainTable.getTableName(), null, "F_FF_PREVRACETOGETHER IS NOT NULL AND F_FF_PREVRACETOGETHER != ?", new String[] {""}, null, null, "RANDOM()");
	}
	
}
