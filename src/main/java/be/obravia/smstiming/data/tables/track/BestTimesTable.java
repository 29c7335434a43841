/*
 * Defines the SQLite table of best-times lists, each row a text _id with a description and the
 * text id of its track, created only if absent.
 */
package be.obravia.smstiming.data.tables.track;

import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractTable;

public class BestTimesTable extends AbstractTable {
	public final static String NAME = "F_BT_DESC";
	public final static String TRACK_ID = "F_TR_ID";
	
	@Override
	public void create(SQLiteDatabase db) {
		String query = "CREATE TABLE IF NOT EXISTS " + getTableName() +
		" (_id TEXT PRIMARY KEY," +
			   NAME + " TEXT," +
			   TRACK_ID + " TEXT);";
		
		db.execSQL(query);
	}
	
}
