/*
 * Maps TrackInfo objects to and from rows of TrackInfoTable through the AbstractDM base, and adds
 * a query for all info entries of one track. Each entry carries x and y coordinates, a title and
 * content, and links to its track by storing the track id in the F_TR_DESC column. Creating its
 * tables also creates the best times table, which TrackDM.createTables creates as well.
 */
package be.obravia.smstiming.data.datamanagers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractDM;

import be.obravia.smstiming.data.core.DatabaseManager;
import be.obravia.smstiming.data.models.track.TrackInfo;
import be.obravia.smstiming.data.tables.track.BestTimesTable;
import be.obravia.smstiming.data.tables.track.TrackInfoTable;

/**
 * This datamanager manages all entities for track info
 * 
 */
public class TrackInfoDM extends AbstractDM<TrackInfo, TrackInfoTable> {

	public static final String TAG = "TrackInfoDM";

	private BestTimesTable mBestTimesTable;
	
	public TrackInfoDM(DatabaseManager databaseManager) {
		super(databaseManager, TrackInfoTable.class);		
	}

	@Override
	public void createTables(SQLiteDatabase db) {
		super.createTables(db);
		
		mBestTimesTable = new BestTimesTable();
		mBestTimesTable.create(db);
	}
	
	@Override
	public TrackInfo getObjectFromCursor(Cursor c) {
		TrackInfo object = new TrackInfo();
		
		object.setId(cgString(c, "_id"));
		// The track id is read from F_TR_DESC, the same column getContentValuesFromObject writes
		// it to.
		object.setTrackId(cgString(c, "F_TR_DESC"));
		object.setxCoordinate(cgInt(c, "F_TI_X"));
		object.setyCoordinate(cgInt(c, "F_TI_Y"));
		object.setTitle(cgString(c, "F_TI_TITLE"));
		object.setContent(cgString(c, "F_TI_CONTENT"));
		
		return object;
	}

	@Override
	public ContentValues getContentValuesFromObject(TrackInfo object) {
		ContentValues values = new ContentValues();
		
		values.put("_id", object.getId());
		values.put("F_TR_DESC", object.getTrackId());
		values.put("F_TI_X", object.getxCoordinate());
		values.put("F_TI_Y", object.getyCoordinate());
		values.put("F_TI_TITLE", object.getTitle());
		values.put("F_TI_CONTENT", object.getContent());
		return values;
	}

	public Cursor cursorGetByTrackId(String trackId, String orderField, boolean orderASC) {
		// With orderField F_TI_TITLE and orderASC false, the ORDER BY clause is "F_TI_TITLE DESC".
		// A null orderField passes null, so no ordering is requested. The cursor stays open for
		// the caller to close.
		return mDatabaseManager.getDatabase().query(mMainTable.getTableName(), null, "F_TR_DESC = ?", new String[] { trackId }, null, null, orderField != null ? orderField + (orderASC ? " ASC" : " DESC") : null);
	}
}
