/*
 * Names the columns of a friends table and creates it in SQLite with a text _id primary key.
 * Creation is skipped when a table of that name already exists.
 */
package be.obravia.smstiming.data.tables;

import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractTable;

public class FacebookFriendTable extends AbstractTable {

	public static final String USER_ID = "F_FF_USER_ID";
	public static final String FIRSTNAME = "F_FF_FIRSTNAME";
	public static final String LASTNAME = "F_FF_LASTNAME";
	/**
	 * Created as an INTEGER column, unlike the text columns around it.
	 */
	public static final String INVITED = "F_FF_INVITED";
	public static final String PREVRACETOGETHER = "F_FF_PREVRACETOGETHER";

	@Override
    public void create(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ")
        .append(getTableName())
        .append(" (")
        .append("_id").append(" TEXT").append(" PRIMARY KEY")
        .append(",")
        .append(USER_ID).append(" TEXT")
        .append(",")
        .append(FIRSTNAME).append(" TEXT")
        .append(",")
        .append(LASTNAME).append(" TEXT")
        .append(",")
        .append(INVITED).append(" INTEGER")
        .append(",")
        .append(PREVRACETOGETHER).append(" TEXT")
        .append(");");
        String query = builder.toString();
        // Because of IF NOT EXISTS, an existing table keeps its old columns, so a column added to
        // the builder does not reach it.
        db.execSQL(query);
    }
}
