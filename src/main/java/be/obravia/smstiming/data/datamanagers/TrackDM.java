/*
 * Maps Track objects to and from rows of TrackTable through the AbstractDM base. When the tables
 * are created, it also creates the track info and best times tables in the same database. A track
 * holds only an id, a name stored in the F_TR_DESC column and an image stored in the F_PI_IMAGE
 * column.
 */
package be.obravia.smstiming.data.datamanagers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractDM;

import be.obravia.smstiming.data.core.DatabaseManager;
import be.obravia.smstiming.data.models.track.Track;
import be.obravia.smstiming.data.tables.track.BestTimesTable;
import be.obravia.smstiming.data.tables.track.TrackInfoTable;
import be.obravia.smstiming.data.tables.track.TrackTable;

/**
 * This datamanager manages all entities for track
 * 
 */
public class TrackDM extends AbstractDM<Track, TrackTable> {

	public static final String TAG = "TrackDM";

	/**
	 * These hold the related tables and stay null until createTables has run.
	 */
	private TrackInfoTable mTrackInfoTable;
	private BestTimesTable mBestTimesTable;
	
	public TrackDM(DatabaseManager databaseManager) {
		super(databaseManager, TrackTable.class);		
	}

	@Override
	public void createTables(SQLiteDatabase db) {
		// The base creates the main track table first, and the two related tables are then created
		// on the same db.
		super.createTables(db);
		
		mTrackInfoTable = new TrackInfoTable();
		mTrackInfoTable.create(db);
		mBestTimesTable = new BestTimesTable();
		mBestTimesTable.create(db);
	}
	
	@Override
	public Track getObjectFromCursor(Cursor c) {
		Track object = new Track();
		
		object.setId(cgString(c, "_id"));
		object.setImage(cgString(c, "F_PI_IMAGE"));
		object.setName(cgString(c, "F_TR_DESC"));
		
		return object;
	}

	@Override
	public ContentValues getContentValuesFromObject(Track object) {
		ContentValues values = new ContentValues();
		
		values.put("_id", object.getId());
		values.put("F_TR_DESC", object.getName());
		values.put("F_PI_IMAGE", object.getImage());
		
		return values;
	}
}
