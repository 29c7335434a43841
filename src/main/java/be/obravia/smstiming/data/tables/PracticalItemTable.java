/*
 * Names the columns of a practical-items table and creates it in SQLite. Type, parent id and order
 * are integers, while the _id key, title and content are text.
 */
package be.obravia.smstiming.data.tables;

import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractTable;

public class PracticalItemTable extends AbstractTable {
	
	public static final String TYPE = "F_PI_TYPE";
	/**
	 * The column name has no underscore between PARENT and ID, so queries should use this constant
	 * rather than retype the name.
	 */
	public static final String PARENT_ID = "F_PI_PARENTID";
	public static final String ORDER = "F_PI_ORDER";
	public static final String TITLE = "F_PI_TITLE";
	public static final String CONTENT = "F_PI_CONTENT";

	@Override
    public void create(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ")
        .append(getTableName())
        .append(" (")
        .append("_id").append(" TEXT").append(" PRIMARY KEY")
        .append(",")
        .append(TYPE).append(" INTEGER")
        .append(",")
        .append(PARENT_ID).append(" INTEGER")
        .append(",")
        .append(ORDER).append(" INTEGER")
        .append(",")
        .append(TITLE).append(" TEXT")
        .append(",")
        .append(CONTENT).append(" TEXT")
        .append(");");
        String query = builder.toString();
        db.execSQL(query);
    }
}
