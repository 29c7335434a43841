/*
 * Draws one circle per page of the attached pager's adapter and fills the circle of the current
 * page. The current page starts as the pager's item at attach time and afterwards follows
 * onPageSelected. Page events arrive only through a CustomViewPager's listener list, and each one
 * is passed on to the optional mListener. setSplittedAnimated animates mSplitOffset between zero
 * and mSplitDistance, and every animation step triggers a redraw. onMeasure always reserves the
 * full split on both sides, so the measured width stays the same while the halves move.
 */
package obravia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import obravia.anim.ValueAnimator;
import obravia.helper.ScreenHelper;

/**
 * Row of circles under a ViewPager, one per page, the current page's circle filled with the selected colour.
 * While a dashboard tile is dragged the row can split in two halves (setSplittedAnimated) to make room in the middle.
 */
public class CustomViewPagerCircleIndicator extends View implements ViewPager.OnPageChangeListener {

	private static final int SPLIT_DURATION = 200;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * onDraw clamps this into 0..count-1, so a stale index after the adapter shrinks marks the
	 * last circle.
	 */
	private int mCurrentPage = 0;

	private Paint mPaintSelected;
	private Paint mPaintUnselected;
	private float mRadius;
	private float mSpacing;
	private float mSplitDistance;
	/**
	 * Pixels each half is currently shifted by, from 0 up to mSplitDistance.
	 */
	private float mSplitOffset = 0;
	private boolean mSplitted = false;
	private ValueAnimator mSplitAnimator;

	// ---------------------------------------------------------------------------------------------

	public CustomViewPagerCircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The defaults are in dp: at density 2 they give a radius of 8 px, spacing of 12 px and a
		// split of 60 px.
		mRadius = ScreenHelper.dp2px(context, 4);
		mSpacing = ScreenHelper.dp2px(context, 6);
		mSplitDistance = ScreenHelper.dp2px(context, 30);

		mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintSelected.setStyle(Paint.Style.FILL);
		mPaintSelected.setColor(Color.BLACK);
		mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintUnselected.setStyle(Paint.Style.FILL);
		// An alpha of 102 out of 255 makes this black about 40% opaque.
		mPaintUnselected.setColor(Color.argb(102, 0, 0, 0));
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Shows the pages of this pager. A CustomViewPager gets the indicator as one of its page change listeners.
	 */
	public void setViewPager(ViewPager viewPager) {
		// Detaching from the previous pager first stops its events; a plain ViewPager never
		// delivers events to this view.
		if (mViewPager instanceof CustomViewPager) {
			((CustomViewPager) mViewPager).removeOnPageChangeListener(this);
		}
		mViewPager = viewPager;
		mCurrentPage = viewPager.getCurrentItem();
		// Removing before adding keeps a repeated call with the same pager from registering twice.
		if (viewPager instanceof CustomViewPager) {
			((CustomViewPager) viewPager).removeOnPageChangeListener(this);
			((CustomViewPager) viewPager).addOnPageChangeListener(this);
		}
		// The page count sets the measured width, so a new layout pass is needed.
		requestLayout();
		invalidate();
	}

	/**
	 * Listener that gets the page change events this indicator receives.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setSelectedFillColor(int color) {
		mPaintSelected.setColor(color);
		invalidate();
	}

	public void setUnselectedFillColor(int color) {
		mPaintUnselected.setColor(color);
		invalidate();
	}

	/**
	 * These values are used as pixels without dp conversion; mSplitDistance keeps its constructor
	 * value.
	 */
	public void loadConfig(CustomViewPagerCircleIndicatorConfig config) {
		mRadius = config.radius;
		mSpacing = config.spacing;
		mPaintSelected.setColor(config.selectedFillColor);
		mPaintUnselected.setColor(config.unselectedFillColor);
		requestLayout();
		invalidate();
	}

	/**
	 * Moves the left and right half of the circles apart (true) or back together (false), animated.
	 */
	public void setSplittedAnimated(boolean splitted) {
		// A repeated request for the current state returns here without restarting the animation.
		if (splitted == mSplitted)
			return;
		mSplitted = splitted;

		// The new animation starts from the current mSplitOffset (truncated to int), so reversing
		// midway continues from where the circles are.
		if (mSplitAnimator != null)
			mSplitAnimator.forceStop();

		mSplitAnimator = new ValueAnimator((int) mSplitOffset, splitted ? (int) mSplitDistance : 0, SPLIT_DURATION,
				new ValueAnimator.ValueAnimatorListener() {
					@Override
					public void onAnimationStart() {
					}

					@Override
					public void onAnimationProgress(int value) {
						mSplitOffset = value;
						invalidate();
					}

					@Override
					public void onAnimationDone() {
					}
				});
		mSplitAnimator.start();
	}

	// ---------------------------------------------------------------------------------------------

	private int getPageCount() {
		if (mViewPager == null)
			return 0;
		PagerAdapter adapter = mViewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		// With 5 pages, radius 8, spacing 12 and split 60, the width is 80 + 48 + 120 = 248 px
		// plus padding.
		float rowWidth = count * 2 * mRadius + Math.max(count - 1, 0) * mSpacing + 2 * mSplitDistance;
		int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + rowWidth);
		int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int count = getPageCount();
		if (count == 0)
			return;
		int current = Math.min(Math.max(mCurrentPage, 0), count - 1);

		float step = 2 * mRadius + mSpacing;
		float rowWidth = count * 2 * mRadius + (count - 1) * mSpacing;
		float innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// left is the centre of the first circle once the unsplit row is centred. With an inner
		// width of 248 and a row of 128, it is padding + 60 + 8.
		float left = getPaddingLeft() + (innerWidth - rowWidth) / 2 + mRadius;
		float cy = getPaddingTop() + innerHeight / 2;

		for (int i = 0; i < count; i++) {
			// With 5 circles, indices 0–2 satisfy i < 2.5 and shift left while 3–4 shift right, so
			// an odd middle circle goes left.
			float cx = left + i * step;
			// left half moves left, right half moves right
			cx += (i < count / 2f) ? -mSplitOffset : mSplitOffset;
			canvas.drawCircle(cx, cy, mRadius, i == current ? mPaintSelected : mPaintUnselected);
		}
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// mListener hears the selection after the redraw has been requested.
		mCurrentPage = position;
		invalidate();

		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Look of the indicator: circle radius and gap between circles in pixels, fill colours.
	 */
	public static class CustomViewPagerCircleIndicatorConfig {
		/**
		 * Radius and spacing are in pixels.
		 */
		public float radius;
		public float spacing;
		public int selectedFillColor;
		public int unselectedFillColor;
	}
}
