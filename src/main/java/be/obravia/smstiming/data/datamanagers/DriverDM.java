/*
 * Stores driver rows, each linking a user to a heat, and computes per-user lap statistics by
 * joining driver rows to heat rows. createTables creates the heat table next to the driver table
 * and keeps it in mHeatTable, whose name every join query reads, so createTables must have run on
 * this instance first. Aggregate queries return one int, 0 when no lap qualifies; cursor queries
 * return open cursors that the caller closes. getObjectFromCursor maps the eight driver columns
 * and copies any extra joined column, such as the heat start time, into otherData.
 */
package be.obravia.smstiming.data.datamanagers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractDM;

import be.obravia.smstiming.data.core.DatabaseManager;
import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.tables.race.DriverTable;
import be.obravia.smstiming.data.tables.race.HeatTable;

import java.util.HashMap;

public class DriverDM extends AbstractDM<Driver, DriverTable> {
	
	public static final String TAG = "DriverDM";
	
	/**
	 * Set only in createTables; before that it is null, and any join query throws when it reads
	 * the table name.
	 */
	private HeatTable mHeatTable;

	public DriverDM(DatabaseManager aDatabaseManager) {
		super(aDatabaseManager, DriverTable.class);
	}
	
	/**
	 * super runs first so the driver table exists, then the heat table is created on the same
	 * database.
	 */
	@Override
	public void createTables(SQLiteDatabase db) {
		super.createTables(db);
		mHeatTable = new HeatTable();
		mHeatTable.create(db);
	}

	@Override
	public Driver getObjectFromCursor(Cursor aCursor) {
		Driver object = new Driver();
		object.setId(cgString(aCursor, "_id"));
		object.setHeatId(cgString(aCursor, "F_HE_ID"));
		object.setUserId(cgString(aCursor, "F_US_ID"));
		object.setNickName(cgString(aCursor, "F_DR_NICKNAME"));
		object.setPosition(cgInt(aCursor, "F_DR_POSITION"));
		object.setLow(cgInt(aCursor, "F_DR_LOW"));
		object.setAverage(cgInt(aCursor, "F_DR_AVG"));
		object.setGap(cgString(aCursor, "F_DR_GAP"));
		
		// add non-table values to otherData
		int fixedColumnCount = 8; // number of columns of the driver table itself
		// The eight driver columns are taken to come first, as with SELECT D.*; any column after
		// index 7 counts as extra. Example: getAllFromUserByTrack returns 9 columns, so
		// F_HE_STARTTIME at index 8 goes into otherData under its column name.
		int columnCount = aCursor.getColumnCount();
		if (columnCount > fixedColumnCount) {
			HashMap<String, String> otherData = new HashMap<String, String>(columnCount - fixedColumnCount);
			for (int i = fixedColumnCount; i < columnCount; i++) {
				String name = aCursor.getColumnName(i);
				otherData.put(name, aCursor.getString(i));
			}
			// With no extra columns otherData is left as Driver sets it, which happens for plain
			// driver-table cursors.
			object.otherData = otherData;
		}
		
		return object;
	}

	@Override
	public ContentValues getContentValuesFromObject(Driver object) {
		ContentValues values = new ContentValues();
		values.put("_id", object.getId());
		values.put("F_HE_ID", object.getHeatId());
		values.put("F_US_ID", object.getUserId());
		values.put("F_DR_NICKNAME", object.getNickName());
		// Values are boxed explicitly because the ContentValues.put overloads take wrapper types.
		values.put("F_DR_POSITION", Integer.valueOf(object.getPosition()));
		values.put("F_DR_LOW", Long.valueOf(object.getLow()));
		values.put("F_DR_AVG", Long.valueOf(object.getAverage()));
		values.put("F_DR_GAP", object.getGap());
		return values;
	}
	
	/**
	 * Returns only the driver table's columns. A null sortBy leaves the order unspecified;
	 * otherwise the text is placed in the order clause as given, so sortBy "F_DR_POSITION" with
	 * asc false orders by F_DR_POSITION DESC.
	 */
	public Cursor cursorGetAllByUserId(String userId, String sortBy, boolean asc) {
		return mDatabaseManager.getDatabase().query(
				mMainTable.getTableName(), 
				null, 
				"F_US_ID = ?",
				new String[]{userId},
				null,
				null,
				(sortBy != null ? sortBy + " " + (asc ? "ASC" : "DESC") : null));
	}
	
	/**
	 * Smallest best lap over heats on trackId. Null, zero and empty-string laps are skipped. MIN
	 * over no rows yields NULL, which getInt reads as 0.
	 */
	public int getFastestTimeOnATrack(String userId, String trackId) {
		Cursor c = mDatabaseManager.getDatabase().rawQuery(
				"SELECT MIN(D.F_DR_LOW) " +
				"FROM " + mMainTable.getTableName() + " AS D, " + mHeatTable.getTableName() + " AS H " +
				"WHERE " +
					"D.F_US_ID = ? " +
					"AND D.F_HE_ID = H._id " +
					"AND H.F_TR_ID = ? " + 
					"AND D.F_DR_LOW IS NOT NULL " +
					"AND D.F_DR_LOW != 0 " +
					"AND D.F_DR_LOW != ?",
				new String[]{userId, trackId, ""});
		// An aggregate query always returns exactly one row, so moveToFirst never fails here.
		c.moveToFirst();
		int res = c.getInt(0); // 0 if no results were found
		c.close();
		return res;
	}
	
	/**
	 * Same filter as the track version, but heats are matched on their best-times group F_BT_ID.
	 */
	public int getFastestTimeByBestTimesGroup(String userId, String bestTimesGroupId) {
		Cursor c = mDatabaseManager.getDatabase().rawQuery(
				"SELECT MIN(D.F_DR_LOW) " +
				"FROM " + mMainTable.getTableName() + " AS D, " + mHeatTable.getTableName() + " AS H " +
				"WHERE " +
					"D.F_US_ID = ? " +
					"AND D.F_HE_ID = H._id " +
					"AND H.F_BT_ID = ? " + 
					"AND D.F_DR_LOW IS NOT NULL " +
					"AND D.F_DR_LOW != 0 " +
					"AND D.F_DR_LOW != ?",
				new String[]{userId, bestTimesGroupId, ""});
		c.moveToFirst();
		int res = c.getInt(0); // 0 if no results were found
		c.close();
		return res;
	}
	
	/**
	 * Covers all heats; the join still drops driver rows whose heat row is missing.
	 */
	public int getFastestTime(String userId) {
		Cursor c = mDatabaseManager.getDatabase().rawQuery(
				"SELECT MIN(D.F_DR_LOW) " +
				"FROM " + mMainTable.getTableName() + " AS D, " + mHeatTable.getTableName() + " AS H " +
				"WHERE " +
					"D.F_US_ID = ? " +
					"AND D.F_HE_ID = H._id " +
					"AND D.F_DR_LOW IS NOT NULL " +
					"AND D.F_DR_LOW != 0 " +
					"AND D.F_DR_LOW != ?",
				new String[]{userId, ""});
		c.moveToFirst();
		int res = c.getInt(0); // 0 if no results were found
		c.close();
		return res;
	}

	/**
	 * AVG runs over each heat's stored average, so every heat weighs the same: heats averaging
	 * 30000 and 32000 give 31000. getInt drops any fractional part.
	 */
	public int getAverageTimeOnATrack(String userId, String trackId) {
		Cursor c = mDatabaseManager.getDatabase().rawQuery(
				"SELECT AVG(D.F_DR_AVG) " +
				"FROM " + mMainTable.getTableName() + " AS D, " + mHeatTable.getTableName() + " AS H " +
				"WHERE " +
					"D.F_US_ID = ? " +
					"AND D.F_HE_ID = H._id " +
					"AND H.F_TR_ID = ?" +
					"AND D.F_DR_AVG IS NOT NULL " +
					"AND D.F_DR_AVG != 0 " +
					"AND D.F_DR_AVG != ?",
				new String[]{userId, trackId, ""});
		c.moveToFirst();
		int res = c.getInt(0); // 0 if no results were found
		c.close();
		return res;
	}
	
	/**
	 * Same as the track version, but heats are matched on F_BT_ID.
	 */
	public int getAverageTimeByBestTimesGroup(String userId, String bestTimesGroupId) {
		Cursor c = mDatabaseManager.getDatabase().rawQuery(
				"SELECT AVG(D.F_DR_AVG) " +
				"FROM " + mMainTable.getTableName() + " AS D, " + mHeatTable.getTableName() + " AS H " +
				"WHERE " +
					"D.F_US_ID = ? " +
					"AND D.F_HE_ID = H._id " +
					"AND H.F_BT_ID = ?" +
					"AND D.F_DR_AVG IS NOT NULL " +
					"AND D.F_DR_AVG != 0 " +
					"AND D.F_DR_AVG != ?",
				new String[]{userId, bestTimesGroupId, ""});
		c.moveToFirst();
		int res = c.getInt(0); // 0 if no results were found
		c.close();
		return res;
	}
	
	/**
	 * Averages over all of the user's heats that have a heat row.
	 */
	public int getAverageTime(String userId) {
		Cursor c = mDatabaseManager.getDatabase().rawQuery(
				"SELECT AVG(D.F_DR_AVG) " +
				"FROM " + mMainTable.getTableName() + " AS D, " + mHeatTable.getTableName() + " AS H " +
				"WHERE " +
					"D.F_US_ID = ? " +
					"AND D.F_HE_ID = H._id " +
					"AND D.F_DR_AVG IS NOT NULL " +
					"AND D.F_DR_AVG != 0 " +
					"AND D.F_DR_AVG != ?",
				new String[]{userId, ""});
		c.moveToFirst();
		int res = c.getInt(0); // 0 if no results were found
		c.close();
		return res;
	}
	
	/**
	 * Driver columns plus the heat start time, filtered like the fastest-time queries; passed
	 * through getObjectFromCursor, F_HE_STARTTIME ends up in otherData. The caller must close the
	 * cursor.
	 */
	public Cursor getAllFromUserByTrack(String userId, String trackId) {
		return mDatabaseManager.getDatabase().rawQuery(
				"SELECT D.*, H.F_HE_STARTTIME " +
				"FROM " + mMainTable.getTableName() + " AS D, " + mHeatTable.getTableName() + " AS H " +
				"WHERE " +
					"D.F_US_ID = ? " +
					"AND D.F_HE_ID = H._id " +
					"AND H.F_TR_ID = ?" +
					"AND D.F_DR_LOW IS NOT NULL " +
					"AND D.F_DR_LOW != 0 " +
					"AND D.F_DR_LOW != ?",
				new String[]{userId, trackId, ""});
	}
	
	/**
	 * Same as the track version, with heats matched on their best-times group.
	 */
	public Cursor getAllFromUserByBestTimesGroup(String userId, String bestTimesGroupId) {
		return mDatabaseManager.getDatabase().rawQuery(
				"SELECT D.*, H.F_HE_STARTTIME " +
				"FROM " + mMainTable.getTableName() + " AS D, " + mHeatTable.getTableName() + " AS H " +
				"WHERE " +
					"D.F_US_ID = ? " +
					"AND D.F_HE_ID = H._id " +
					"AND H.F_BT_ID = ?" +
					"AND D.F_DR_LOW IS NOT NULL " +
					"AND D.F_DR_LOW != 0 " +
					"AND D.F_DR_LOW != ?",
				new String[]{userId, bestTimesGroupId, ""});
	}
	
	/**
	 * Every qualifying driver row of the user, on any track.
	 */
	public Cursor getAllFromUser(String userId) {
		return mDatabaseManager.getDatabase().rawQuery(
				"SELECT D.*, H.F_HE_STARTTIME " +
				"FROM " + mMainTable.getTableName() + " AS D, " + mHeatTable.getTableName() + " AS H " +
				"WHERE " +
					"D.F_US_ID = ? " +
					"AND D.F_HE_ID = H._id " +
					"AND D.F_DR_LOW IS NOT NULL " +
					"AND D.F_DR_LOW != 0 " +
					"AND D.F_DR_LOW != ?",
				new String[]{userId, ""});
	}
	
	/**
	 * Same shape as cursorGetAllByUserId, filtered to one heat.
	 */
	public Cursor cursorGetAllByHeat(String heatId, String sortBy, boolean asc) {
		return mDatabaseManager.getDatabase().query(
				mMainTable.getTableName(), 
				null, 
				"F_HE_ID = ?",
				new String[]{heatId},
				null,
				null,
				(sortBy != null ? sortBy + " " + (asc ? "ASC" : "DESC") : null));
	}
}
