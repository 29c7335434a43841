/*
 * Defines the SQLite table of heats: a description, integer start time, sorting mode and active
 * flag, and text columns holding a track id and a best-times id.
 */
package be.obravia.smstiming.data.tables.race;

import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractTable;

public class HeatTable extends AbstractTable {
	public final static String NAME = "F_HE_DESC";
	public final static String STARTTIME = "F_HE_STARTTIME";
	public final static String SORTINGMODE = "F_HE_SORTING";
	public final static String ACTIVE = "F_HE_ACTIVE";
	public final static String TRACK_ID = "F_TR_ID";
	public final static String BESTTIMES_ID = "F_BT_ID";
	
	@Override
	public void create(SQLiteDatabase db) {
		// The table name comes from getTableName in the base class; only the column list is fixed
		// here.
		String query = "CREATE TABLE IF NOT EXISTS " + getTableName() + 
		" (_id TEXT PRIMARY KEY," +
			   NAME + " TEXT," +
			   STARTTIME + " INTEGER," +
			   SORTINGMODE + " INTEGER," +
			   ACTIVE + " INTEGER," +
			   TRACK_ID + " TEXT," +
			   BESTTIMES_ID + " TEXT);";
		
		db.execSQL(query);
	}

}
