/*
 * Defines the SQLite table of tracks, each row a text _id with a description and an image value
 * stored as TEXT, created only when the table is missing.
 */
package be.obravia.smstiming.data.tables.track;

import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractTable;

public class TrackTable extends AbstractTable {
	public final static String NAME = "F_TR_DESC";
	public final static String IMAGE = "F_PI_IMAGE";
	
	@Override
	public void create(SQLiteDatabase db) {
		String query = "CREATE TABLE IF NOT EXISTS " + getTableName() +
		" (_id TEXT PRIMARY KEY," +
   			   NAME + " TEXT," +
   			   IMAGE + " TEXT);";
		
		db.execSQL(query);
	}
}
