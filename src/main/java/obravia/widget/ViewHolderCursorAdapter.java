/*
 * A cursor-backed list adapter. It inflates every new row from one layout resource and lets the
 * subclass set the row up once in onRowInflated. Both new and recycled rows are filled through the
 * subclass's fillData. The constructor passes true so CursorAdapter requeries automatically.
 */
package obravia.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewHolderCursorAdapter extends CursorAdapter {
	private int mResId;
	
	public ViewHolderCursorAdapter(Context context, Cursor c, int resId) {
		super(context, c, true);
		mResId = resId;
	}
	
	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		fillData(convertView, cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row = LayoutInflater.from(context).inflate(mResId, parent, false);
		onRowInflated(row);
		// CursorAdapter also calls bindView after newView, so fillData runs twice on a fresh row
		// and must give the same result each time.
		fillData(row, cursor);
		return row;
	}
	
	public abstract void fillData(View convertView, Cursor cursor);
	public abstract void onRowInflated(View row);
}
