/*
 * Maps Message objects to and from rows of MessageTable through the AbstractDM base, and adds a
 * count of unread rows. getObjectFromCursor and getContentValuesFromObject use the same column
 * names, so a Message that is written and then read back keeps its id, title, content, image,
 * creation time and read flag.
 */
package be.obravia.smstiming.data.datamanagers;

import android.content.ContentValues;
import android.database.Cursor;

import obravia.data.modelbased.AbstractDM;
import obravia.data.modelbased.AbstractDatabaseManager;

import be.obravia.smstiming.data.models.Message;
import be.obravia.smstiming.data.tables.MessageTable;

/**
 * This datamanager manages all messages
 * 
 */
public class MessageDM extends AbstractDM<Message, MessageTable> {

	public static final String TAG = "MessageDM";

	public MessageDM(AbstractDatabaseManager databaseManager) {
		super(databaseManager, MessageTable.class);		
	}
	
	@Override
	public Message getObjectFromCursor(Cursor c) {
		Message object = new Message();
		
		object.setId(cgString(c, "_id"));
		object.setTitle(cgString(c, "F_MSG_TITLE"));
		object.setContent(cgString(c, "F_MSG_CONTENT"));
		object.setImage(cgString(c, "F_MSG_IMAGE"));
		object.setCreated(cgLong(c, "F_MSG_CREATED"));
		// The read flag is stored as an integer, and only 1 reads back as true, so 0 or any other
		// value gives false.
		object.setRead(cgInt(c, "F_MSG_READ") == 1 ? true : false);
		
		return object;
	}

	@Override
	public ContentValues getContentValuesFromObject(Message object) {
		ContentValues values = new ContentValues();
		
		values.put("_id", object.getId());
		values.put("F_MSG_TITLE", object.getTitle());
		values.put("F_MSG_CONTENT", object.getContent());
		values.put("F_MSG_IMAGE", object.getImage());
		values.put("F_MSG_CREATED", object.getCreated());
		values.put("F_MSG_READ", object.isRead() == true ? 1 : 0);
		
		return values;
	}
	
	public int getUnreadMessagesCount() {
		// Counts the rows whose read flag is 0, which is the value getContentValuesFromObject
		// stores for an unread message.
		Cursor cursor = mDatabaseManager.getDatabase().rawQuery("SELECT COUNT(_id) FROM "  + mMainTable.getTableName() + " WHERE F_MSG_READ = ?", new String[] {"0"});  
		
		int count = 0;
		if(cursor.moveToFirst())
		{
		    count = cursor.getInt(0);
		}
		// The cursor is closed here because it does not leave this method.
		cursor.close();
		
		return count;
	}

}
