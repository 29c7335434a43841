/*
 * Names the columns of a user table and builds one CREATE TABLE IF NOT EXISTS statement from them,
 * which create runs against the given SQLite database. The current-user, logged-in, expire date,
 * gender, birthday, allow-mail, accept-social-messages and visibility columns are integers. The
 * _id key and all other columns, including simple race results, are text. Column order in the
 * table follows the builder, not the order of the constants.
 */
package be.obravia.smstiming.data.tables;

import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractTable;

public class UserTable extends AbstractTable{

	public static final String CURRENT_USER = "F_US_CURRENT_USER";
	public static final String LOGGED_IN = "F_US_LOGGED_IN";
	/**
	 * Declared third but appended last in create, so it is the final column of the table.
	 */
	public static final String CONFIRMATIONCODE = "F_US_CONFIRMATIONCODE";
	public static final String EXPIRE_DATE = "F_US_EXPIRE_DATE";
	public static final String FIRSTNAME = "F_US_FIRSTNAME";
	public static final String LASTNAME = "F_US_LASTNAME";
	public static final String LASTNAME2 = "F_US_LASTNAME2";
	public static final String NICKNAME = "F_US_NICKNAME";
	public static final String MOBILE_NUMBER = "F_US_MOBILE_NUMBER";
	public static final String PHONENUMBER = "F_US_PHONENUMBER";
	public static final String IDPASSPORT = "F_US_IDPASSPORT";
	public static final String EMAIL = "F_US_EMAIL";
	public static final String GENDER = "F_US_GENDER";
	public static final String BIRTHDAY = "F_US_BIRTHDAY";
	public static final String STREET = "F_US_STREET";
	public static final String HOUSE_NUMBER = "F_US_HOUSE_NUMBER";
	public static final String BOX = "F_US_BOX";
	public static final String POSTAL_CODE = "F_US_POSTAL_CODE";
	public static final String CITY = "F_US_CITY";
	/**
	 * Created as TEXT, so country ids are compared as strings, not numbers.
	 */
	public static final String COUNTRY_ID = "F_US_COUNTRY_ID";
	public static final String ALLOW_MAIL = "F_US_ALLOW_MAIL";
	public static final String ACCEPT_SOCIAL_MESSAGES = "F_US_ACCEPT_SOCIAL_MESSAGES";
	/**
	 * Created as a TEXT column, although it sits between the integer columns
	 * ACCEPT_SOCIAL_MESSAGES and VISIBILITY.
	 */
	public static final String SIMPLE_RACE_RESULTS = "F_US_SIMPLE_RACE_RESULTS";
	public static final String VISIBILITY = "F_US_VISIBILITY";

    @Override
    public void create(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        // Each column follows a comma after the previous one, so a new column needs its own comma
        // and type and must come before the closing parenthesis.
        builder.append("CREATE TABLE IF NOT EXISTS ")
        .append(getTableName())
        .append(" (")
        .append("_id").append(" TEXT").append(" PRIMARY KEY")
        .append(",")
        .append(CURRENT_USER).append(" INTEGER")
        .append(",")
        .append(LOGGED_IN).append(" INTEGER")
        .append(",")
        .append(EXPIRE_DATE).append(" INTEGER")
        .append(",")
        .append(FIRSTNAME).append(" TEXT")
        .append(",")
        .append(LASTNAME).append(" TEXT")
        .append(",")
        .append(LASTNAME2).append(" TEXT")
        .append(",")
        .append(NICKNAME).append(" TEXT")
        .append(",")
        .append(MOBILE_NUMBER).append(" TEXT")
        .append(",")
        .append(PHONENUMBER).append(" TEXT")
        .append(",")
        .append(IDPASSPORT).append(" TEXT")
        .append(",")
        .append(EMAIL).append(" TEXT")
        .append(",")
        .append(GENDER).append(" INTEGER")
        .append(",")
        .append(BIRTHDAY).append(" INTEGER")
        .append(",")
        .append(STREET).append(" TEXT")
        .append(",")
        .append(HOUSE_NUMBER).append(" TEXT")
        .append(",")
        .append(BOX).append(" TEXT")
        .append(",")
        .append(POSTAL_CODE).append(" TEXT")
        .append(",")
        .append(CITY).append(" TEXT")
        .append(",")
        .append(COUNTRY_ID).append(" TEXT")
        .append(",")
        .append(ALLOW_MAIL).append(" INTEGER")
        .append(",")
        .append(ACCEPT_SOCIAL_MESSAGES).append(" INTEGER")
        .append(",")
        .append(SIMPLE_RACE_RESULTS).append(" TEXT")
        .append(",")
        .append(VISIBILITY).append(" INTEGER")
        .append(",")
        .append(CONFIRMATIONCODE).append(" TEXT")
        .append(");");
        String query = builder.toString();
        // With IF NOT EXISTS, a table already present keeps its columns, so a column added here
        // only appears when the table is first created.
        db.execSQL(query);
    }

}
