/*
 * Binds inbox message rows from a database cursor to list items. Views are looked up once when a
 * row is inflated and kept in a holder stored as the row's tag; fillData reads that holder back.
 * Each row shows the title and formatted creation date of a Message built from the cursor by the
 * message data manager, and the read flag chooses between normal text with a hidden unread icon
 * and bold text with a visible one.
 */
package be.obravia.smstiming.ui.inbox.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import obravia.util.Res;
import obravia.widget.ViewHolderCursorAdapter;

import be.obravia.smstiming.data.datamanagers.MessageDM;
import be.obravia.smstiming.data.models.Message;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.util.DateUtil;

public class MessagesAdapter extends ViewHolderCursorAdapter {
	
	private MessageDM mMessageDM;

	public MessagesAdapter(Context context, Cursor c) {
		super(context, c, Res.layout("inbox_listitem_message"));
		// Fetched once per adapter and reused for every row filled.
		mMessageDM = ApplicationController.instance().getDatabaseManager().getMessageDM();
	}

	@Override
	public void onRowInflated(View row) {
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView) row.findViewById(Res.id("listitem_text"));
		holder.txtCreated = (TextView) row.findViewById(Res.id("txtCreated"));
		holder.ico_unread = (ImageView) row.findViewById(Res.id("ico_unread"));
		row.setTag(holder);
	}

	@Override
	public void fillData(View row, Cursor c) {
		Message msg = mMessageDM.getObjectFromCursor(c);
		ViewHolder holder = (ViewHolder) row.getTag();
		
		holder.text.setText(msg.getTitle());
		holder.txtCreated.setText(DateUtil.getFormattedDate(msg.getCreated()));
		
		// Only a value of 1 counts as read; any other value, such as 0, shows the row as unread.
		if (c.getInt(c.getColumnIndex("F_MSG_READ")) == 1) {
			holder.text.setTypeface(null, Typeface.NORMAL);
			// INVISIBLE rather than GONE keeps the icon's space, so read and unread rows keep the
			// same layout.
			holder.ico_unread.setVisibility(View.INVISIBLE);
		} else {
			holder.text.setTypeface(null, Typeface.BOLD);
			holder.ico_unread.setVisibility(View.VISIBLE);
		}
	}


	class ViewHolder {
		TextView text;
		TextView txtCreated;
		ImageView ico_unread;
	}
}
