package obravia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HorizontalSelector extends HorizontalScrollView implements
		GestureDetector.OnGestureListener, View.OnTouchListener {

	// The GestureDetector
	private GestureDetector mGestureDetector;

	// Horizontal container holding the element views and the padding views
	private LinearLayout mElementWrapper;

	// The view will be split in half for every Element so we will only see half of each element on either side 

	private int mElementWidth = 0;
	private int mComponentWidth = 0;

	// With this we detect scrolling/swiping
	private float mTouchHistoryX = -1;
	private float mTouchFirstX = -1;

	// indicates if the child views were laid out using the calculated width and not just the views 
	// intrinsic width
	private boolean mChildViewsHaveCorrectWidth = false;

	// Index to select once the child views have been laid out with the correct width
	private int mIndexAfterLayout = 0;

	// Empty views added at both ends of the wrapper so the first and last element can be centered
	private View mPaddingLeft;
	private View mPaddingRight;

	// Our listener
	private HorizontalSelectorListener mListener;
	private HorizontalSelectorAdapter mAdapter = null;

	// Whether the views have been updated since the last measure/layout of the base class
	private boolean mViewsUpdated = false;

	private int mSelectedIndex = 0;

	public interface HorizontalSelectorListener
	{
		/**
		 * This event gets triggered when the selection/index changes
		 * @param index The index of the new selection
		 */
		public void onSelectionChanged(int index);
    }

	/**
	 * Adapter used to populate the selectors data.
	 */
	public interface HorizontalSelectorAdapter {

		/**
		 * Returns the view to be rendered at the given index.
		 * @param index The index to render
		 * @return The view to be rendered
		 */
		View getView(int index, ViewGroup parent);

		/**
		 * @return The number of items in the adapter
		 */
		int getCount();
	}

	public HorizontalSelector(Context context) {
		super(context);
		__construct();
	}

	public HorizontalSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		__construct();
	}

	public HorizontalSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		__construct();
	}

	private void __construct()
	{
		mGestureDetector = new GestureDetector(this);
		setOnTouchListener(this);
		setHorizontalScrollBarEnabled(false);
		mElementWrapper = new LinearLayout(getContext());
		mElementWrapper.setOrientation(LinearLayout.HORIZONTAL);
		mElementWrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		addView(mElementWrapper);
	}

	/**
	 * Sets the listener of this HorizontalSelector that will be fired when the selection/index changes
	 * @param listener The object that implements the HorizontalSelectorListener interface
	 */
	public void setListener(HorizontalSelectorListener listener)
	{
		this.mListener = listener;
	}

	/**
	 * Returns the listener that is set for this HorizontalSelector
	 * @return The HorizontalSelectorListener or null
	 */
	public HorizontalSelectorListener getListener()
	{
		return this.mListener;
	}

	/**
	 * Sets the adapter used to render data.
	 * @param adapter The adapter
	 */
	public void setAdapter(HorizontalSelectorAdapter adapter) {
		this.mAdapter = adapter;
		invalidateData();
	}

	/**
	 * @return The adapter.
	 */
	public HorizontalSelectorAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Recreates the child views from the adapter data.
	 */
	public void invalidateData() {
		recreateChildViews();
		onLayout(true, 0, 0, 0, 0);
	}

	/**
	 * Selects the view at the specified index.
	 */
	public void setSelection(int newIndex) {
		if (!mChildViewsHaveCorrectWidth)
		{
			this.mIndexAfterLayout = newIndex;
		}
		else
		{
			scrollTo(mElementWidth * newIndex, 0);
			onSelection(newIndex);
		}
	}

	/**
	 * Called to recreate all the child views of this HorizontalSelector.
	 */
	private void recreateChildViews() {
		mViewsUpdated = false;

		if (mElementWrapper != null) {
			mElementWrapper.removeAllViews();
			mPaddingLeft = null;
			mPaddingRight = null;

			if (mAdapter != null) {
				final int numViews = mAdapter.getCount();

				for (int i=0; i<numViews; ++i) {
					mElementWrapper.addView(mAdapter.getView(i, mElementWrapper));
				}
			}

			mViewsUpdated = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int width = getWidth();
		if (width != 0 && (changed || !mChildViewsHaveCorrectWidth)) {
			mComponentWidth = width;
			setFadingEdgeLength(mComponentWidth / 4);

			// Are there any children?
			if (getChildCount() != 0 && mElementWrapper != null) {
				if (!mViewsUpdated) {
					recreateChildViews();
				}

				mElementWidth = mComponentWidth / 2;
				mChildViewsHaveCorrectWidth = true;

				final int viewcount = mElementWrapper.getChildCount();
				for (int i = 0; i < viewcount; i++) {
					View v = mElementWrapper.getChildAt(i);

					if (v != null && !v.equals(mPaddingLeft) && !v.equals(mPaddingRight)) {
						v.setLayoutParams(new LinearLayout.LayoutParams(mElementWidth, LinearLayout.LayoutParams.FILL_PARENT));
						mChildViewsHaveCorrectWidth = mChildViewsHaveCorrectWidth & (mElementWidth == v.getWidth());
					}
				}

				if (mPaddingLeft != null) {
					mElementWrapper.removeView(mPaddingLeft);
				}

				if (mPaddingRight != null) {
					mElementWrapper.removeView(mPaddingRight);
				}

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mElementWidth / 2, LinearLayout.LayoutParams.FILL_PARENT);

				mPaddingLeft = new View(getContext());
				mPaddingLeft.setLayoutParams(params);
				mElementWrapper.addView(mPaddingLeft, 0, params);

				mPaddingRight = new View(getContext());
				mPaddingRight.setLayoutParams(params);
				mElementWrapper.addView(mPaddingRight, params);
			}
		}

		if (!mChildViewsHaveCorrectWidth) {
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (Throwable t) {
					}

					HorizontalSelector.this.post(new Runnable() {
						@Override
						public void run() {
							HorizontalSelector.this.onLayout(true, 0, 0, 0, 0);
						}
					});
				}
			}.start();
		} else {
			scrollTo(mIndexAfterLayout * mElementWidth, 0);
			onSelection(mIndexAfterLayout);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (this.mGestureDetector.onTouchEvent(ev))
		{
			// the gesture detector already handled this event (a tap)
			return true;
		}

		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				mTouchHistoryX = ev.getX();
				mTouchFirstX = mTouchHistoryX;
				break;

			case MotionEvent.ACTION_MOVE:
				// Scroll has been changed
				if (mTouchHistoryX != -1)
				{
					float diff = (ev.getX() - mTouchHistoryX) / 1.5f;

					scrollBy((int)-diff, 0);

					mTouchHistoryX = ev.getX();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				// Finger/interaction is lifted up
				int currentX = getScrollX();
				int mod = currentX % (mComponentWidth / 2);

				if (mod != 0)
				{
					boolean isSwipingRight = mTouchFirstX < mTouchHistoryX;

					if (isSwipingRight)
					{
						if (mod < mElementWidth * 0.75f)
						{
							onSelection((currentX - mod + 5) / (mComponentWidth / 2));
							smoothScrollBy(-mod, 0);
						}
						else
						{
							onSelection((mElementWidth + currentX - mod + 5) / (mComponentWidth / 2));
							smoothScrollBy(mElementWidth - mod, 0);
						}
					}
					else
					{
						if (mod < mElementWidth * 0.25f)
						{
							onSelection((currentX - mod + 5) / (mComponentWidth / 2));
							smoothScrollBy(-mod, 0);
						}
						else
						{
							onSelection((mElementWidth + currentX - mod + 5) / (mComponentWidth / 2));
							smoothScrollBy(mElementWidth - mod, 0);
						}
					}
				}
				else
				{
					onSelection((currentX + 5) / (mComponentWidth / 2));
				}

				mTouchHistoryX = -1;
				break;

			default:
				break;
		}

		return true;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		float x = e.getX();
		boolean retVal = true;

		if (x < ((mComponentWidth*3)/8))
		{
			onSelection(Math.round((getScrollX() - mElementWidth + 5.0f) / (mComponentWidth/2.0f)));
			smoothScrollBy(-mElementWidth, 0);
		}
		else if (x > ((mComponentWidth*5)/8))
		{
			onSelection(Math.round((getScrollX() + mElementWidth + 5.0f) / (mComponentWidth/2.0f)));
			smoothScrollBy(mElementWidth, 0);
		}
		else
		{
			retVal = false;
		}

		return retVal;
	}

	private void onSelection(int index)
	{
		index = Math.min(index, mAdapter == null ? 0 : mAdapter.getCount()-1);

		if (mListener != null && index != mSelectedIndex && index >= 0)
		{
			mSelectedIndex = index;
			this.mIndexAfterLayout = index;
			mListener.onSelectionChanged(mSelectedIndex);
		}
	}
}
