/*
 * Creates a SQLite table mapping a text _id key to a translation text, and leaves an existing
 * table of that name as it is.
 */
package be.obravia.smstiming.data.tables;

import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractTable;

public class TranslationTable extends AbstractTable {
	
	/**
	 * Unlike the other tables' columns, this name has no F_ prefix.
	 */
	public static final String TRANSLATION = "translation";
	
	@Override
    public void create(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ")
        .append(getTableName())
        .append(" (")
        .append("_id").append(" TEXT").append(" PRIMARY KEY")
        .append(",").append(TRANSLATION).append(" TEXT")
        .append(");");
        String query = builder.toString();
        db.execSQL(query);
    }
	
}
