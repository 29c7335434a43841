/*
 * Wraps a ViewPager so that swiping can be switched off and page-change events reach any number of
 * listeners instead of one. The constructor installs a single internal listener on the base pager,
 * which forwards every event to the listeners held in the vector. In circular mode that dispatcher
 * also jumps off the two padding pages onto the real pages they copy. CircularAdapterHelper
 * converts between adapter positions, which include those padding pages, and data indexes.
 */
package obravia.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Vector;

public class CustomViewPager extends ViewPager {

	private boolean mPagingEnabled = true;
	private boolean mIsCircular = false;
	/**
	 * Listeners are called in the order they were added; adding the same one twice makes it run
	 * twice, and remove drops only the first copy.
	 */
	private Vector<OnPageChangeListener>mPageChangeListeners;

	// ---------------------------------------------------------------------------------------------

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPagingEnabled = true;
		mPageChangeListeners = new Vector<OnPageChangeListener>();

		// When circular mode is enabled, pages in the adapter has to be added and
		// then shifted one to the right. Hence, the first page has to be a copy 
		// of the last one and the last one a copy of the first one.
		super.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				for (OnPageChangeListener listener : mPageChangeListeners) {
					listener.onPageScrollStateChanged(state);	
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// In circular mode, positions that land on a padding page are redirected without
				// animation, and listeners are told the redirected position instead of the padding
				// one.
				if (mIsCircular) {	// Rollback
					int adapterCount = getAdapter().getCount();
					// Example with 3 real pages and adapter count 5: reaching position 4, the copy
					// of the first page, moves to position 1, the real first page.
					if (position == adapterCount-1) {
						setCurrentItem(1, false);
						for (OnPageChangeListener listener : mPageChangeListeners) {
							listener.onPageScrolled(1, positionOffset, positionOffsetPixels);
						}
					} else if (position == 0 && positionOffset == (float)0.0) {
						// Position 0 at offset exactly 0 has settled on the copy of the last page,
						// so with count 5 it jumps to position 3 and also reports that page as
						// selected.
						setCurrentItem(adapterCount-2, false);
						for (OnPageChangeListener listener : mPageChangeListeners) {
							listener.onPageScrolled(adapterCount-2, positionOffset, positionOffsetPixels);
							listener.onPageSelected(adapterCount-2);
						}
					} else {
						for (OnPageChangeListener listener : mPageChangeListeners) {
							listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
						}
					}
				} else {
					for (OnPageChangeListener listener : mPageChangeListeners) {
						listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				for (OnPageChangeListener listener : mPageChangeListeners) {
					listener.onPageSelected(position);	
				}
			}				
		}); 
	}

	// ---------------------------------------------------------------------------------------------

	public void setCircular() {
		mIsCircular = true;
	}
	
	// ---------------------------------------------------------------------------------------------

	@Override
	@Deprecated
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		// Passing a listener here replaces the internal dispatcher set in the constructor, so
		// listeners added through addOnPageChangeListener no longer receive events.
		super.setOnPageChangeListener(listener);
	}


	// ---------------------------------------------------------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When paging is disabled, returning false leaves the swipe unconsumed, so the pager does
		// not move.
		return this.mPagingEnabled ? super.onTouchEvent(event) : false;
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false while disabled stops the pager from taking touch streams away from its
		// child views.
		return this.mPagingEnabled ? super.onInterceptTouchEvent(event) : false;
	}

	// ---------------------------------------------------------------------------------------------

	public void setPagingEnabled(boolean enabled) {
		this.mPagingEnabled = enabled;
	}

	// ---------------------------------------------------------------------------------------------

	public boolean isPagingEnabled() {
		return mPagingEnabled;
	}

	// ---------------------------------------------------------------------------------------------

	public void addOnPageChangeListener(OnPageChangeListener listener) {
		mPageChangeListeners.add(listener);
	}

	// ---------------------------------------------------------------------------------------------

	public void removeOnPageChangeListener(OnPageChangeListener listener) {
		mPageChangeListeners.remove(listener);
	}

	// ---------------------------------------------------------------------------------------------

	
	public void clearOnPageChangeListeners() {
		mPageChangeListeners.clear();
	}

	// ---------------------------------------------------------------------------------------------

	public static class CircularAdapterHelper {
		/**
		 * Maps an adapter position to a data index for totalSize real items; with totalSize 3,
		 * position 0 gives 2, position 4 gives 0 and position 2 gives 1.
		 */
		public static int toCircularPosition(int givenPosition, int totalSize) {
			if (givenPosition == totalSize+1) {
				givenPosition = 1;
			}
			if (givenPosition == 0) {
				givenPosition = totalSize;
			}
			return givenPosition-1;
		}

		/**
		 * Inverse for real pages only, skipping the leading padding page: data index 0 becomes
		 * adapter position 1.
		 */
		public static int toRealPosition(int circularPosition) {
			return circularPosition + 1;
		}

		/**
		 * Adds one padding copy before the first item and one after the last.
		 */
		public static int toCircularSize(int totalSize) {
			return totalSize + 2;
		}
	}

}
