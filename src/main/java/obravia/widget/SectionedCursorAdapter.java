package obravia.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

public abstract class SectionedCursorAdapter extends CursorAdapter {
	
	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_SECTIONED_CELL = 1;
	private static final int STATE_REGULAR_CELL = 2;
	
	private int[] mCellStates;

	public SectionedCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mCellStates = (c == null ? null : new int[c.getCount()]); // new int[x] initialises all values to 0
	}

	public SectionedCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mCellStates = (c == null ? null : new int[c.getCount()]); // new int[x] initialises all values to 0
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Sized from the new cursor before super swaps it in and notifies.
		mCellStates = (newCursor == null ? null : new int[newCursor.getCount()]);
		return super.swapCursor(newCursor);
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Rebuilt before super notifies observers, so rows bound afterwards ask the subclass again
		// instead of reusing stale answers.
		mCellStates = (getCursor() == null ? null : new int[getCursor().getCount()]);
		super.notifyDataSetChanged();
	}
	
	/**
	 * The cursor must sit on a row of the current cursor, since its position indexes the cache.
	 */
	protected boolean hasSectionHeader(Cursor cursor) {
		final int pos = cursor.getPosition();
		
		final boolean headerDisplayed;
		switch (mCellStates[pos]) { // for the cache
		case STATE_SECTIONED_CELL:
			headerDisplayed = true;
			break;
		case STATE_REGULAR_CELL:
			headerDisplayed = false;
			break;
		default:
		case STATE_UNKNOWN:
			// no need for a test if the row is the first one
			if (pos == 0) {
				headerDisplayed = true;
			} else {
				// let the subclass decide whether this row starts a new section
				headerDisplayed = testSectionHeader(cursor);
			}
			mCellStates[pos] = (headerDisplayed ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL);
			break;
		}
		
		return headerDisplayed;
	}
	
	/**
	 * Called at most once per row between cache resets, never for row 0.
	 */
	protected abstract boolean testSectionHeader(final Cursor cursor);

}
