/*
 * Maps Heat objects to and from rows of the HeatTable and builds the heat lists a screen shows:
 * heats of one user, heats shared by two users, and heats of friends, of the current user, or of
 * both. The driver table links heats to users through F_HE_ID and F_US_ID, the friend table marks
 * friends by F_FF_USER_ID, and the user table flags the current user with F_US_CURRENT_USER set to
 * 1. createTables must run before any query method, because it assigns the table objects whose
 * names the SQL is built from. Every query returns an open Cursor that the caller must close.
 */
package be.obravia.smstiming.data.datamanagers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractDM;

import be.obravia.smstiming.data.core.DatabaseManager;
import be.obravia.smstiming.data.models.race.Heat;
import be.obravia.smstiming.data.models.race.SortingMode;
import be.obravia.smstiming.data.tables.FacebookFriendTable;
import be.obravia.smstiming.data.tables.UserTable;
import be.obravia.smstiming.data.tables.race.DriverTable;
import be.obravia.smstiming.data.tables.race.HeatTable;

import java.text.SimpleDateFormat;

/**
 * This datamanager manages all heats and the drivers in the heats
 * 
 */
public class HeatDM extends AbstractDM<Heat, HeatTable> {

	public static final String TAG = "HeatDM";

	private DriverTable mDriverTable;
	private FacebookFriendTable mFacebookFriendTable;
	private UserTable mUserTable;
	
	public HeatDM(DatabaseManager databaseManager) {
		super(databaseManager, HeatTable.class);		
	}

	@Override
	public void createTables(SQLiteDatabase db) {
		super.createTables(db);
		
		mDriverTable = new DriverTable();
		mFacebookFriendTable = new FacebookFriendTable();
		mUserTable = new UserTable();
		
		mDriverTable.create(db);
		mFacebookFriendTable.create(db);
		mUserTable.create(db);
	}
	
	@Override
	public Heat getObjectFromCursor(Cursor c) {
		Heat object = new Heat();
		
		object.setId(cgString(c, "_id"));
		object.setName(cgString(c, "F_HE_DESC"));
		// SortingMode.parse turns the stored int into a mode here, and its other overload turns
		// the mode back into an int in getContentValuesFromObject.
		object.setSortingMode(SortingMode.parse(cgInt(c, "F_HE_SORTING")));
		object.setActive(cgInt(c, "F_HE_ACTIVE") == 1 ? true : false);
		object.setTrackId(cgString(c, "F_TR_ID"));
		object.setBestTimesId(cgString(c, "F_BT_ID"));
		// The start time text is day.month.two-digit-year then hour:minute. A missing or
		// unreadable value throws, is swallowed, and leaves the start time unset instead of
		// failing the whole row.
		try {
			final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm");
			object.setStartTime(formatter.parse(cgString(c, "F_HE_STARTTIME")));
		} catch (Exception e) { }
		
		return object;
	}

	@Override
	public ContentValues getContentValuesFromObject(Heat object) {
		ContentValues values = new ContentValues();
		
		values.put("_id", object.getId());
		values.put("F_HE_DESC", object.getName());
		values.put("F_HE_SORTING", SortingMode.parse(object.getSortingMode()));
		// Stored as 1 or 0 so that getObjectFromCursor, which checks for 1, reads it back the same
		// way.
		values.put("F_HE_ACTIVE", object.isActive() == true ? 1 : 0);
		values.put("F_TR_ID", object.getTrackId());
		values.put("F_BT_ID", object.getBestTimesId());
		// With no start time the column is left out of the values entirely, not written as null.
		if(object.getStartTime() != null) {
			try {
				final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm");
				values.put("F_HE_STARTTIME", formatter.format(object.getStartTime()));
			} catch (Exception e) { }
		}
		
		return values;
	}
	
	public Cursor cursorGetHeatsByCustomerId(String customerId, String orderField, boolean orderASC) {
		// Returns every heat column through H.* for each heat that has a driver row with the given
		// user id.
		return mDatabaseManager.getDatabase().rawQuery("SELECT H.* FROM " + mMainTable.getTableName() + " AS H, " + mDriverTable.getTableName() + " AS D WHERE D.F_HE_ID = H._id" +
				" AND D.F_US_ID = ? ORDER BY " + orderField + " " + ( orderASC ? "ASC" : "DESC" ), new String[] { customerId });
	}

	public Cursor cursorGetHeatsWhichShareDrivers(String driver1Id, String driver2Id, String orderField, boolean orderASC) {
		// INTERSECT keeps only heat ids that appear for both users in the driver table. If
		// orderField is null, no ORDER BY is added and the order is left to SQLite.
		return mDatabaseManager.getDatabase().rawQuery("SELECT * FROM " + mMainTable.getTableName() + " WHERE _id IN " +
				"(SELECT F_HE_ID FROM " + mDriverTable.getTableName() + " WHERE F_US_ID = ? INTERSECT " + 
				"SELECT F_HE_ID FROM " + mDriverTable.getTableName() + " WHERE F_US_ID = ? ) " + 
				(orderField!=null ? "ORDER BY " + orderField + " " + ( orderASC ? "ASC" : "DESC" ) : ""), new String[] { driver1Id , driver2Id });
	}
	
	public Cursor cursorGetHeatsFromFriends() {
		final String driverTable = mDriverTable.getTableName();
		final String facebookFriendTable = mFacebookFriendTable.getTableName();
		final String heatTable = mMainTable.getTableName();
		
		//All heats with friends in them; falls back to my own heats when there are no friends
		Cursor c = mDatabaseManager.getDatabase().query(facebookFriendTable, null, null, null, null, null, null);
		final int length = c.getCount();
		c.close();
		
		// With at least one friend, the result holds only an _id column with heat ids, not full
		// heat rows. Requiring the joined friend user id to be non-null and non-empty makes the
		// LEFT JOIN behave as an inner join on friends. GROUP BY gives each heat once, newest id
		// first.
		if (length != 0) {
			c = mDatabaseManager.getDatabase().rawQuery(
				"SELECT F_HE_ID AS _id FROM " + driverTable + ", " + heatTable + " LEFT JOIN " + facebookFriendTable +  
				" ON (" + facebookFriendTable + ".F_FF_USER_ID = " + driverTable + ".F_US_ID)" + 
				" WHERE " + facebookFriendTable + ".F_FF_USER_ID IS NOT NULL" +
				" AND " + facebookFriendTable + ".F_FF_USER_ID != ''" +
				" AND " + driverTable + ".F_US_ID IS NOT NULL" +
				" AND " + driverTable + ".F_US_ID != ''" +
				" AND " + driverTable + ".F_HE_ID = " + heatTable + "._id" +
				" GROUP BY F_HE_ID" +
				" ORDER BY F_HE_ID DESC", null);
			return c;	
		} else {
			// With an empty friend table the caller gets the current user's heats instead, and the
			// cursor looks the same either way.
			return cursorGetHeatsFromMe();
		}
	}
	
	public Cursor cursorGetHeatsFromMeAndFriends() {
		final String driverTable = mDriverTable.getTableName();
		final String facebookFriendTable = mFacebookFriendTable.getTableName();
		final String heatTable = mMainTable.getTableName();
		final String userTable = mUserTable.getTableName();

		Cursor c = mDatabaseManager.getDatabase().query(facebookFriendTable, null, null, null, null, null, null);
		final int length = c.getCount();
		c.close();
		if (length != 0) {
			// The first branch gives the heats with a friend in them and the second gives the
			// heats with the current user. UNION merges the two sets and drops duplicates, and the
			// final ORDER BY sorts the combined ids in descending order.
			String query = "SELECT F_HE_ID AS _id FROM " + driverTable + ", " + heatTable + " LEFT JOIN " + facebookFriendTable +  
			" ON (" + facebookFriendTable + ".F_FF_USER_ID = " + driverTable + ".F_US_ID)" + 
			" WHERE " + facebookFriendTable + ".F_FF_USER_ID IS NOT NULL" +
			" AND " + facebookFriendTable + ".F_FF_USER_ID != ''" +
			" AND " + driverTable + ".F_US_ID IS NOT NULL" +
			" AND " + driverTable + ".F_US_ID != ''" + 
			" AND " + driverTable + ".F_HE_ID = " + heatTable + "._id" + 
			" GROUP BY F_HE_ID " +
			" UNION " +
			"SELECT F_HE_ID AS _id FROM " + driverTable + ", " + heatTable + " LEFT JOIN " + userTable +  
			" ON (" + userTable + "._id = " + driverTable + ".F_US_ID)" + 
			" WHERE " + userTable + ".F_US_CURRENT_USER = ?" +
			" AND " + driverTable + ".F_HE_ID = " + heatTable + "._id" +
			" GROUP BY F_HE_ID " + 
			" ORDER BY F_HE_ID DESC";
		
			// The single placeholder, F_US_CURRENT_USER, is bound to "1".
			c = mDatabaseManager.getDatabase().rawQuery(query, new String[] { "1" });
			return c;	
		} else {
			return cursorGetHeatsFromMe();
		}
	}
	
	public Cursor cursorGetHeatsFromMe() {
		final String driverTable = mDriverTable.getTableName();
		final String userTable = mUserTable.getTableName();
		final String heatTable = mMainTable.getTableName();

		// A driver row is kept only when its F_US_ID joins to a user row flagged as current. GROUP
		// BY collapses several driver rows of one heat into one _id.
		String query = "SELECT F_HE_ID AS _id FROM " + driverTable + ", " + heatTable + " LEFT JOIN " + userTable +  
		" ON (" + userTable + "._id = " + driverTable + ".F_US_ID)" + 
		" WHERE " + userTable + ".F_US_CURRENT_USER = ?" +
		" AND " + driverTable + ".F_HE_ID = " + heatTable + "._id" + 
		" GROUP BY F_HE_ID" + 
		" ORDER BY F_HE_ID DESC";
	
		return mDatabaseManager.getDatabase().rawQuery(query, new String[] { "1" });
	}
	
}
