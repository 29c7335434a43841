/*
 * Defines the SQLite table of driver results per heat: each row ties a heat id and a user id to a
 * nickname and integer position, low, average and gap values, keyed by a text _id.
 */
package be.obravia.smstiming.data.tables.race;

import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractTable;

public class DriverTable extends AbstractTable {
	public final static String HEAT_ID = "F_HE_ID";
	public final static String USER_ID = "F_US_ID";
	public final static String NICKNAME = "F_DR_NICKNAME";
	public final static String POSITION = "F_DR_POSITION";
	public final static String LOW = "F_DR_LOW";
	public final static String AVERAGE = "F_DR_AVG";
	public final static String GAP = "F_DR_GAP";
	
	@Override
	public void create(SQLiteDatabase db) {
		// IF NOT EXISTS lets create run against a database that already holds the table without
		// failing.
		String query = "CREATE TABLE IF NOT EXISTS " + getTableName() +
		" (_id TEXT PRIMARY KEY," +
			   HEAT_ID + " TEXT," +
			   USER_ID + " TEXT," +
			   NICKNAME + " TEXT," +
			   POSITION + " INTEGER," +
			   LOW + " INTEGER," +
			   AVERAGE + " INTEGER," +
			   GAP + " INTEGER);";
		
		db.execSQL(query);
	}

}
