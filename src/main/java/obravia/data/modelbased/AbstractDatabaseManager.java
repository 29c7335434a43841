package obravia.data.modelbased;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Database manager, holds the database instance and should provide
 * all required DataManagers for each model.
 */
public abstract class AbstractDatabaseManager {

	/**
	 * Opens/creates instance of the current database.
	 */
	public abstract SQLiteDatabase getDatabase();
	
	/**
	 * Creates a new database instance.
	 */
	public abstract void reload(Context context);
	
	/**
	 * Restores database back to the original state.
	 */
	public abstract void restoreDatabase();
	
}
