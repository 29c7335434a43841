/*
 * Defines the SQLite table of information points on a track: each row holds a track reference,
 * integer X and Y coordinates, a title and text content.
 */
package be.obravia.smstiming.data.tables.track;

import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractTable;

public class TrackInfoTable extends AbstractTable {
	public final static String TRACK_ID = "F_TR_DESC";
	public final static String X_COORDINATE = "F_TI_X";
	public final static String Y_COORDINATE = "F_TI_Y";
	public final static String TITLE = "F_TI_TITLE";
	public final static String CONTENT = "F_TI_CONTENT";
	
	@Override
	public void create(SQLiteDatabase db) {
		String query = "CREATE TABLE IF NOT EXISTS " + getTableName() + 
		" (_id TEXT PRIMARY KEY," +
			   TRACK_ID + " TEXT," +
			   X_COORDINATE + " INTEGER," +
			   Y_COORDINATE + " INTEGER," +
			   TITLE + " TEXT," +
			   CONTENT + " TEXT);";
		
		// execSQL runs the single CREATE statement and returns nothing; an invalid statement makes
		// it throw instead.
		db.execSQL(query);

	}

}
