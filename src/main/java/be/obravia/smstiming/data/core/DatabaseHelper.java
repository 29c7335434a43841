/*
 * Configures the app's SQLite helper with schema version 2 and the selected language, and upgrades
 * older databases by adding a passport column to UserTable.
 */
package be.obravia.smstiming.data.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import obravia.data.modelbased.AbstractDatabaseHelper;
import obravia.helper.LanguageHelper;

public class DatabaseHelper extends AbstractDatabaseHelper {
	
	public DatabaseHelper(Context aContext) {
		super(aContext, 2, LanguageHelper.getSelectedLang());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// This runs for every upgrade and does not check oldVersion.
		db.execSQL("ALTER TABLE UserTable ADD COLUMN F_US_IDPASSPORT TEXT");
	}
}
