/*
 * Maps PracticalItem objects to and from rows of PracticalItemTable through the AbstractDM base,
 * and adds a query for the child items of one parent. PracticalType.parse is used in both
 * directions: it turns the stored int into a type when reading and turns the item's type back into
 * a storable value when writing.
 */
package be.obravia.smstiming.data.datamanagers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractDM;

import be.obravia.smstiming.data.core.DatabaseManager;
import be.obravia.smstiming.data.models.PracticalItem;
import be.obravia.smstiming.data.models.PracticalType;
import be.obravia.smstiming.data.tables.PracticalItemTable;

/**
 * This datamanager manages all practical items
 * 
 */
public class PracticalItemDM extends AbstractDM<PracticalItem, PracticalItemTable> {

	public static final String TAG = "PracticalItemDM";

	public PracticalItemDM(DatabaseManager databaseManager) {
		super(databaseManager, PracticalItemTable.class);		
	}

	/**
	 * Only delegates to the base, so no extra tables are created for practical items.
	 */
	@Override
	public void createTables(SQLiteDatabase db) {
		super.createTables(db);
	}
	
	@Override
	public PracticalItem getObjectFromCursor(Cursor c) {
		PracticalItem object = new PracticalItem();
		
		object.setId(cgString(c, "_id"));
		object.setType(PracticalType.parse(cgInt(c, "F_PI_TYPE")));
		object.setParentId(cgInt(c, "F_PI_PARENTID"));
		object.setOrder(cgInt(c, "F_PI_ORDER"));
		object.setTitle(cgString(c, "F_PI_TITLE"));
		object.setContent(cgString(c, "F_PI_CONTENT"));
		
		return object;
	}

	@Override
	public ContentValues getContentValuesFromObject(PracticalItem object) {
		ContentValues values = new ContentValues();
		
		values.put("_id", object.getId());
		values.put("F_PI_TYPE", PracticalType.parse(object.getType()));
		values.put("F_PI_PARENTID", object.getParentId());
		values.put("F_PI_ORDER", object.getOrder());
		values.put("F_PI_TITLE", object.getTitle());
		values.put("F_PI_CONTENT", object.getContent());
		
		return values;
	}
	
	public Cursor cursorGetByParentId(int parentId, String order, boolean ASC) {
		// parentId is bound as a string argument. order is joined with the direction into the
		// ORDER BY clause, so it must be a column name; for example, F_PI_ORDER with ASC true
		// gives "F_PI_ORDER ASC". The cursor is returned open, and the caller must close it.
		return mDatabaseManager.getDatabase().query(mMainTable.getTableName(), null, "F_PI_PARENTID = ?", new String[] { "" + parentId }, null, null, order + " " + ( ASC ? "ASC" : "DESC" ));
	}
	
}
