/*
 * A vertical scroll view that arbitrates touch gestures with registered child containers holding
 * horizontally scrolling content. Touching a registered container asks that container's parent not
 * to intercept, and touching this view itself clears that request for every registered container.
 * Interception also skips the rest of any gesture that ever used more than one pointer, and
 * otherwise takes over only when a child consumes the event or the gesture runs mostly vertical.
 */
package obravia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

public class ScrollView extends android.widget.ScrollView {

	private GestureDetector		mGestureDetector;
	private View.OnTouchListener	mChildListener;
	private Vector<View>			mChildScrollViews;
	/**
	 * Down time of the last gesture seen with several pointers; the remaining events of that
	 * gesture are not intercepted.
	 */
	private long					mCancelEventWithDownTime = 0;

	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFadingEdgeLength(0);

		mChildScrollViews = new Vector<View>();
		mGestureDetector = new GestureDetector(new YScrollDetector());
		mChildListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event to the child's normal handling.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		};

		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				for (View view : mChildScrollViews)
				{
					view.getParent().requestDisallowInterceptTouchEvent(false);
				}
				return false;
			}
		});
	}

	/**
	 * Registers a container that contains horizontal scrollable content.
	 * @param child The container that contains horizontal scrollable content.
	 */
	public void registerTouchListenerContainer(View child) {
		// A container registered twice is stored twice and cleared twice.
		mChildScrollViews.add(child);
        child.setOnTouchListener(mChildListener);
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean cancel = false;

		// Any multi-pointer event marks its whole gesture, including later single-pointer events,
		// as not to be intercepted.
		if (ev.getPointerCount() != 1){
			this.mCancelEventWithDownTime = ev.getDownTime();
		} else if (this.mCancelEventWithDownTime != ev.getDownTime()) {
			int count = getChildCount();
			// Stops at the first direct child whose onTouchEvent consumes the event.
			for (int i = 0; i < count && !cancel; i++) {
				cancel = getChildAt(i).onTouchEvent(ev);
			}

			return cancel || (super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev));
		}

		return false;
	}

	/**
	 * Y-scroll detector.
	 */
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// For example distanceX 3 and distanceY 10 gives true, so the gesture counts as
			// vertical; equal distances give false.
			return Math.abs(distanceY) > Math.abs(distanceX);
		}
	}
}
