/*
 * Maps kiosk definitions, simple id and value pairs, to and from the two columns _id and
 * definitionvalue of the KioskDefinitionTable.
 */
package be.obravia.smstiming.data.datamanagers;

import android.content.ContentValues;
import android.database.Cursor;

import obravia.data.modelbased.AbstractDM;

import be.obravia.smstiming.data.core.DatabaseManager;
import be.obravia.smstiming.data.models.KioskDefinition;
import be.obravia.smstiming.data.tables.KioskDefinitionTable;

public class KioskDefinitionDM extends AbstractDM<KioskDefinition, KioskDefinitionTable>{

	public static final String DISCLAIMERKEY = "KioskDisclaimer";
	
	public KioskDefinitionDM(DatabaseManager databaseManager) {
		super(databaseManager, KioskDefinitionTable.class);
	}

	@Override
	public KioskDefinition getObjectFromCursor(Cursor c) {
		// The constructor takes the id first and the value second, matching the two keys written
		// in getContentValuesFromObject.
		return new KioskDefinition(cgString(c,"_id"), cgString(c,"definitionvalue"));
	}

	@Override
	public ContentValues getContentValuesFromObject(KioskDefinition object) {
		ContentValues values= new ContentValues();
		
		values.put("_id", object.getId());
		values.put("definitionvalue", object.getValue());
		
		return values;
	}

}
