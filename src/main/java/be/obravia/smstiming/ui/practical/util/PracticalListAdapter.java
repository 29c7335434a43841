/*
 * Binds rows of a practical-item cursor to one-line list rows that show the F_PI_TITLE column, and
 * turns a list position back into a PracticalItem model. newView inflates a row and caches its
 * TextView in a ViewHolder stored as the row's tag. bindView then reuses that holder for recycled
 * rows, and both paths write the text through fillData.
 */
package be.obravia.smstiming.ui.practical.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import obravia.util.Res;

import be.obravia.smstiming.data.models.PracticalItem;
import be.obravia.smstiming.system.ApplicationController;

public class PracticalListAdapter extends CursorAdapter
{
	/**
	 * Constructor
	 * 
	 * @param context - The context.
	 * @param c - The cursor.
	 */
	public PracticalListAdapter( final Context context, final Cursor c )
	{
		// Passing true enables auto-requery, so the adapter watches the cursor and refreshes when
		// its content changes.
		super( context, c, true );
	}
	
	/**
	 * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView( final View convertView, final Context context, final Cursor c )
	{
		// Relies on the tag set in newView; every row this adapter creates carries a ViewHolder.
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		fillData( holder, c );
	}
	
	/**
	 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView( final Context context, final Cursor cursor, final ViewGroup parent )
	{
		final LayoutInflater inflater = LayoutInflater.from( context );
		final View row = inflater.inflate( Res.layout( "practical_listitem" ), parent, false );
		
		final ViewHolder holder = new ViewHolder();
		holder.listitem = (TextView) row.findViewById( Res.id( "listitem_text" ) );
		row.setTag( holder );
		fillData( holder, cursor );
		return row;
	}

	@Override
	public PracticalItem getItem( final int position )
	{
		final Cursor cursor = getCursor();
		// Moves the adapter's own shared cursor, and the model is built from whatever row it then
		// sits on; the earlier position is not restored.
		cursor.moveToPosition( position );
		return ApplicationController.instance().getDatabaseManager().getPracticalItemDM().getObjectFromCursor( cursor );
	}
	
	public void fillData( final ViewHolder holder, final Cursor c )
	{
		// Only the title column is read; all other item fields come through getItem.
		holder.listitem.setText( c.getString( 
				 c.getColumnIndex( "F_PI_TITLE" ) ) );
	}
	
	class ViewHolder
	{
		TextView listitem;
	}
	
}
