/*
 * Names the columns of a messages table and creates it in SQLite. The _id key, title, content and
 * image are text, and the created and read columns are integers.
 */
package be.obravia.smstiming.data.tables;

import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractTable;

public class MessageTable extends AbstractTable {

	public static final String TITLE = "F_MSG_TITLE";
	public static final String CONTENT = "F_MSG_CONTENT";
	public static final String IMAGE = "F_MSG_IMAGE";
	public static final String CREATED = "F_MSG_CREATED";
	public static final String READ = "F_MSG_READ";

	@Override
    public void create(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ")
        .append(getTableName())
        .append(" (")
        .append("_id").append(" TEXT").append(" PRIMARY KEY")
        .append(",")
        .append(TITLE).append(" TEXT")
        .append(",")
        .append(CONTENT).append(" TEXT")
        .append(",")
        .append(IMAGE).append(" TEXT")
        .append(",")
        .append(CREATED).append(" INTEGER")
        .append(",")
        .append(READ).append(" INTEGER")
        .append(");");
        String query = builder.toString();
        // With IF NOT EXISTS, a repeat call leaves an existing table and its rows unchanged, so
        // create can run more than once without error.
        db.execSQL(query);
    }
}
