/*
 * Maps BestTimes models to and from rows of BestTimesTable for the generic data manager.
 * getObjectFromCursor reads three columns by name and getContentValuesFromObject writes the same
 * three, so a save followed by a load keeps the id, track id and name.
 */
package be.obravia.smstiming.data.datamanagers;

import android.content.ContentValues;
import android.database.Cursor;

import obravia.data.modelbased.AbstractDM;
import obravia.data.modelbased.AbstractDatabaseManager;

import be.obravia.smstiming.data.models.track.BestTimes;
import be.obravia.smstiming.data.tables.track.BestTimesTable;

public class BestTimesDM extends AbstractDM<BestTimes, BestTimesTable> {

	public BestTimesDM(AbstractDatabaseManager aDatabaseManager) {
		super(aDatabaseManager, BestTimesTable.class);
	}

	@Override
	public BestTimes getObjectFromCursor(Cursor aCursor) {
		BestTimes object = new BestTimes();
		object.setId(cgString(aCursor, "_id"));
		object.setTrackId(cgString(aCursor, "F_TR_ID"));
		// The model's name is stored in the F_BT_DESC column. Both directions must use the same
		// column name, or a saved name does not come back on load.
		object.setName(cgString(aCursor, "F_BT_DESC"));
		return object;
	}

	@Override
	public ContentValues getContentValuesFromObject(BestTimes object) {
		ContentValues values = new ContentValues();
		values.put("_id", object.getId());
		values.put("F_TR_ID", object.getTrackId());
		values.put("F_BT_DESC", object.getName());
		return values;
	}
}
