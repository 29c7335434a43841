package obravia.data.modelbased;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

/**
 * Abstract DataManager with the most used operations like CRUD.
 * 
 *
 * @param <M> Persitant Model
 * @param <T> Table of the Model
 */
public abstract class AbstractDM<M extends IModel, T extends AbstractTable> {

	protected AbstractDatabaseManager mDatabaseManager;
	protected AbstractTable mMainTable;	
	
	@SuppressWarnings("unchecked")
	public AbstractDM(AbstractDatabaseManager databaseManager, Class<T> tableClass) {
		this.mDatabaseManager = databaseManager;
		try {
			this.mMainTable = tableClass.newInstance();
		} catch (IllegalAccessException e) {
		} catch (InstantiationException e) {
		}
		this.createTables(this.mDatabaseManager.getDatabase());
	}
	
	/**
	 * Creates all underlying tables
	 */
	public void createTables(SQLiteDatabase database){
		AbstractTable[] tables = { this.mMainTable };
		for (AbstractTable table : tables) {
			table.create(database);
		}
	}

	/**
	 * Adds a new object to the database
	 */
	public void add(M object) {
		ContentValues values = this.getContentValuesFromObject(object);
		this.mDatabaseManager.getDatabase().insert(this.mMainTable.getTableName(), null,
				values);
	}

	@SuppressWarnings("unchecked")
	public M getById(String id) {
		M result = null;
		Cursor c = this.mDatabaseManager.getDatabase().query(
				this.mMainTable.getTableName(), null, AbstractTable.ID + " = ?",
				new String[] { id }, null, null, null);
		if (!c.moveToFirst()) {
			c.close();
		} else {
			result = this.getObjectFromCursor(c);
			c.close();
		}
		return result;
	}
	
	public Vector<M> getAll() {
		return this.getObjectListFromCursor(this.cursorGetAll());
	}
	
	public void update(M object) {
		ContentValues values = this.getContentValuesFromObject(object);
		this.mDatabaseManager.getDatabase().update(this.mMainTable.getTableName(), values, AbstractTable.ID + " = ?", new String[] { object.getId() });
	}

	public void addOrUpdate(M object) {
		if (this.getById(object.getId()) != null) {
			this.update(object);
		} else {
			this.add(object);
		}
	}
	
	public void deleteById(String id) {
		this.mDatabaseManager.getDatabase().delete(this.mMainTable.getTableName(), AbstractTable.ID + " = ?", new String[] { id });
	}

	public void deleteById(int id) {
		this.deleteById("" + id);
	}
	
	public void deleteAll() {
		this.mDatabaseManager.getDatabase().delete(this.mMainTable.getTableName(), "1", null);
	}
	
	public Vector<M> getObjectListFromCursor(Cursor c) {
		Vector<M> result = new Vector<M>();
		c.moveToFirst();
		for (int i = 0, cursor_length = c.getCount(); i < cursor_length; i++) {
			result.add(this.getObjectFromCursor(c));
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Generates a cursor from this models table
	 */
	public Cursor cursorGetAll(String orderBy, boolean asc) {
		return this.mDatabaseManager.getDatabase().query(this.mMainTable.getTableName(),
				null, null, null, null, null, orderBy + " " + (asc ? "ASC" : "DESC"));
	}

	/**
	 * Generates a cursor over all rows of this models table
	 */
	public Cursor cursorGetAll() {
		return this.cursorGetAll(null, true);
	}
	
	public abstract ContentValues getContentValuesFromObject(M object);
	
	public abstract M getObjectFromCursor(Cursor c);
	
	// TODO to support other datatypes... or use Integer,Float,etc classes to
	// get if cursors column-datatype is null...
	/**
	 * Gets content of <b>columnName</b> from <b>c</b>.
	 * 
	 * @param c
	 *            Cursor
	 * @param columnName
	 *            Column name
	 * @return Content of the column
	 */
	protected long cgLong(Cursor c, String columnName) {
		int columnIndex = c.getColumnIndex(columnName);
		return c.getLong(columnIndex);
	}

	protected String cgString(Cursor c, String columnName) {
		int columnIndex = c.getColumnIndex(columnName);
		return c.getString(columnIndex);
	}

	protected int cgInt(Cursor c, String columnName) {
		int columnIndex = c.getColumnIndex(columnName);
		return c.getInt(columnIndex);
	}
}
