/*
 * Maps Translation objects to and from rows of TranslationTable through the AbstractDM base, using
 * two columns: the _id key and the translation text.
 */
package be.obravia.smstiming.data.datamanagers;

import android.content.ContentValues;
import android.database.Cursor;

import obravia.data.modelbased.AbstractDM;

import be.obravia.smstiming.data.core.DatabaseManager;
import be.obravia.smstiming.data.models.Translation;
import be.obravia.smstiming.data.tables.TranslationTable;

/**
 * This datamanager manages all translations
 * 
 */
public class TranslationDM extends AbstractDM<Translation, TranslationTable> {

	public static final String TAG = "TranslationDM";

	public TranslationDM(DatabaseManager databaseManager) {
		super(databaseManager, TranslationTable.class);		
	}
	
	@Override
	public Translation getObjectFromCursor(Cursor c) {
		// The constructor takes the id first and the translation text second, matching the two
		// columns written in getContentValuesFromObject.
		return new Translation(cgString(c, "_id"), cgString(c, "translation"));
	}

	@Override
	public ContentValues getContentValuesFromObject(Translation object) {
		ContentValues values = new ContentValues();
		
		values.put("_id", object.getId());
		values.put("translation", object.getTranslation());
		
		return values;
	}
}
