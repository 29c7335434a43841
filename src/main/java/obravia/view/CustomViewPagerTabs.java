/*
 * Draws a horizontal strip of tab labels over a background drawable, with a highlight rectangle
 * and an optional indicator bitmap that slide along as a ViewPager scrolls. setAdapter inflates
 * one TextView per adapter title; onMeasure sizes the strip and splits its width equally between
 * tabs; onDraw paints the background, the highlight, the children and then the indicator. Page
 * callbacks move the highlight by position plus fractional offset and mark the selected label,
 * while a touch release turns its x coordinate into a tab index and asks the adapter's
 * CustomViewPager to switch. setAdapter must run, and the adapter must hold its pager, before page
 * or touch events arrive, since both dereference them.
 */
package obravia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import obravia.helper.FontsHelper;

/**
 * Receives page callbacks only if the caller adds it as the pager's OnPageChangeListener; touch
 * handling is registered on itself in construct().
 */
public class CustomViewPagerTabs extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnTouchListener {

	private CustomViewPagerTabsAdapter mAdapter;
	/**
	 * One label per adapter position, in the same order as the child views.
	 */
	private TextView[] mTextViews;
	private int mCurrentTab = 0;
	private int mNumTabs = 0;
	/**
	 * Last position and fractional offset reported by the pager, kept so onDraw can rebuild the
	 * highlight at the same place.
	 */
	private int mCurrentTabPosition = 0;
	private float mCurrentTabOffset = 0;
	private Drawable mHighlightDrawable;
	private Drawable mBackgroundDrawable;
	private Bitmap mIndicatorBitmap;
	private Rect mRectHighlight;
	private Rect mRectBackground;
	/**
	 * Preferred width per tab, used only when the width spec is not EXACTLY.
	 */
	private static final int TAB_WIDTH = 100;
	/**
	 * Default label height, replaced in setAdapter by the last tab layout that declares an
	 * explicit height.
	 */
	private int TAB_HEIGHT = 30;
	/**
	 * Cleared after each measure so the next onDraw rebuilds the background rectangle once.
	 */
	private boolean mDrawingPrepared = false;

	private int mTabWidth = 1;
	private int mTabHeight = 1;
	private int mAvailableWidth = 1;
	private int mAvailableHeight = 1;

	// ---------------------------------------------------------------------------------------------

	public CustomViewPagerTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct();
	}

	// ---------------------------------------------------------------------------------------------

	public CustomViewPagerTabs(Context context) {
		super(context);
		construct();
	}

	// ---------------------------------------------------------------------------------------------

	private void construct() {
		setOrientation(HORIZONTAL);
		setOnTouchListener(this);
		// At this point mTabWidth and mTabHeight are still 1 and no indicator is set, so the
		// highlight starts as Rect(0,0,1,1) until the first draw.
		updateHighlightPosition(0, 0);
		setWillNotDraw(false);
	}

	// ---------------------------------------------------------------------------------------------

	public void setBackgroundDrawable(int resId) {
		// A failed lookup is ignored and the previous drawable stays in place.
		try {
			mBackgroundDrawable = getResources().getDrawable(resId);
		} catch(Exception ex){/*Do nothing*/}
	}

	// ---------------------------------------------------------------------------------------------

	public void setHighlightDrawable(int resId) {
		try {
			mHighlightDrawable = getResources().getDrawable(resId);
		} catch(Exception ex){/*Do nothing*/}
	}

	// ---------------------------------------------------------------------------------------------

	public void setIndicatorDrawable(int resId) {
		try {
			// A resource that is not a BitmapDrawable throws ClassCastException here, which is
			// caught, leaving the old bitmap unchanged.
			mIndicatorBitmap = ((BitmapDrawable)getResources().getDrawable(resId)).getBitmap();
		} catch(Exception ex){/*Do nothing*/}
	}

	// ---------------------------------------------------------------------------------------------

	public void setAdapter(CustomViewPagerTabsAdapter adapter, int tabLayoutId) {
		mAdapter = adapter;
		mNumTabs = mAdapter.getCount();

		mTextViews = new TextView[mNumTabs];

		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i=0; i<mNumTabs; i++) {
			mTextViews[i] = (TextView)inflater.inflate(tabLayoutId, this, false);
			// Only the first label starts selected, matching page 0.
			mTextViews[i].setSelected(i == 0);
			mTextViews[i].setText(adapter.getTitle(i));
			mTextViews[i].setTypeface(FontsHelper.get(0));
			addView(mTextViews[i]);
			// An explicit pixel height is non-negative; MATCH_PARENT and WRAP_CONTENT are negative
			// constants and are skipped.
			if (mTextViews[i].getLayoutParams().height >= 0) {
				TAB_HEIGHT = mTextViews[i].getLayoutParams().height;
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	private void updateHighlightPosition(int position, float positionOffset) {
		mCurrentTabPosition = position;
		mCurrentTabOffset = positionOffset;
		// Example: tab width 120, position 1, offset 0.25 gives x = 120 + 30 = 150, so the
		// highlight spans 150 to 270.
		float x = mTabWidth * mCurrentTabPosition + mTabWidth*mCurrentTabOffset;
		mRectHighlight = new Rect(
				(int)x,
				0,
				mTabWidth + (int)x,
				mTabHeight - (mIndicatorBitmap != null ? mIndicatorBitmap.getHeight() : 0));
	}


	// ---------------------------------------------------------------------------------------------

	private void prepareDraw() {
		// Integer division, so leftover pixels stay uncovered: 100 pixels over 3 tabs gives 33
		// each and a background 99 wide.
		mTabWidth = mNumTabs == 0 ? 0 : mAvailableWidth / mNumTabs;
		mTabHeight = mAvailableHeight;
		int width = mTabWidth * mNumTabs;
		// The background stops above the bottom band reserved for the indicator bitmap.
		int height = mTabHeight - (mIndicatorBitmap != null ? mIndicatorBitmap.getHeight() : 0);
		mRectBackground = new Rect(0,0,width,height);
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mTabHeight = TAB_HEIGHT;
		for (int i=0; i<mNumTabs; i++) {
			mTabHeight = Math.max(mTabHeight, mTextViews[i].getLayoutParams().height);
		}

		setMeasuredDimension(
				measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec)
				);

		mTabWidth = mNumTabs == 0 ? 0 : getWidth() / mNumTabs;
		mTabHeight = getHeight();

		// prepareDraw recomputes the tab width from mAvailableWidth, set by measureWidth above, so
		// tabs follow the new measurement rather than getWidth() from the previous layout.
		prepareDraw();

		// Assign this width to all tabs
		for (int i=0; i<mNumTabs; i++) {
			// Fixed-width params give every label the same width while keeping its declared
			// height.
			mTextViews[i].setLayoutParams(new LinearLayout.LayoutParams(mTabWidth, mTextViews[i].getLayoutParams().height));
		}

		// Makes the next onDraw call prepareDraw again with the new sizes.
		mDrawingPrepared = false;
		invalidate();
	}

	// ---------------------------------------------------------------------------------------------

	private int measureWidth(int measureSpec) {
		// Example: 4 tabs prefer 4 * 100 = 400 pixels.
		int preferred = (mAdapter != null ? mAdapter.getCount() : 0)*TAB_WIDTH;
		int result = getMeasurement(measureSpec, preferred);
		mAvailableWidth = result;
		return result;
	}

	// ---------------------------------------------------------------------------------------------

	private int measureHeight(int measureSpec) {
		// Room for the label plus the indicator drawn beneath it.
		int preferred = TAB_HEIGHT+(mIndicatorBitmap != null ? mIndicatorBitmap.getHeight() : 0);
		int result = getMeasurement(measureSpec, preferred);
		mAvailableHeight = result;
		return result;
	}

	// ---------------------------------------------------------------------------------------------

	private int getMeasurement(int measureSpec, int preferred) {
		int specSize = MeasureSpec.getSize(measureSpec);
		int measurement = 0;

		switch(MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			// This means the width of this view has been given.
			measurement = specSize;
			break;
		case MeasureSpec.AT_MOST:
			// Take the minimum of the preferred size and what
			// we were told to be.
			measurement = Math.min(preferred, specSize);
			break;
		// Reached for UNSPECIFIED, where the view may take its preferred size.
		default:
			measurement = preferred;
			break;
		}

		return measurement;
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	protected void onDraw(Canvas canvas) {
		// Prepares the drawing according to sizes and drawables
		updateHighlightPosition(mCurrentTabPosition, mCurrentTabOffset);
		// Preparation runs once per measure pass, not on every frame.
		if (!mDrawingPrepared) {
			prepareDraw();
			mDrawingPrepared = true;
		}

		if (mBackgroundDrawable != null) {
			mBackgroundDrawable.setBounds(mRectBackground);			
			mBackgroundDrawable.draw(canvas);
		}
		if (mHighlightDrawable != null) {
			mHighlightDrawable.setBounds(mRectHighlight);
			mHighlightDrawable.draw(canvas);
		}

		// Children are drawn after the highlight, so labels appear on top of it.
		super.onDraw(canvas);

		if (mIndicatorBitmap != null) {
			int imgWidth = mIndicatorBitmap.getWidth();
			int imgHeight = mIndicatorBitmap.getHeight();
			// Centers the indicator under the moving highlight; width 120, position 1, offset 0.5
			// gives 120 + 60 + 60 = 240.
			int imgCenterX = (int)(mCurrentTabPosition*mTabWidth + mCurrentTabOffset*mTabWidth + mTabWidth/2);
			// Bottom-aligned in the band that prepareDraw and updateHighlightPosition leave free.
			canvas.drawBitmap(mIndicatorBitmap, imgCenterX - (imgWidth/2), mTabHeight - imgHeight, new Paint());
		} 
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The offset is the fraction of the next page shown, so the highlight tracks the finger
		// between tabs.
		updateHighlightPosition(position, positionOffset);
		invalidate();
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void onPageSelected(int position) {		
		mCurrentTab = position;
		for (int i=0; i<mNumTabs; i++) {
			mTextViews[i].setSelected(mCurrentTab == i);
		}
		// With paging disabled the highlight snaps to the selected tab with zero offset; the
		// adapter must already hold a pager here.
		if (!mAdapter.getViewPager().isPagingEnabled()) {
			updateHighlightPosition(position, 0);
		}
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		switch(event.getAction()) {
		case MotionEvent.ACTION_UP:
			CustomViewPager vp = mAdapter.getViewPager();
			if (vp != null) {
				float x = event.getX();
				// Subtracting the remainder and dividing gives floor(x / width): x 250 and width
				// 120 give remainder 10, left edge 240, index 2. A zero tab width yields NaN,
				// which casts to index 0.
				float tabLeftOffset = x % mTabWidth;
				float leftLimitOfThisTab = x - tabLeftOffset;
				int index = (int)(leftLimitOfThisTab / mTabWidth);
				// Animates the switch only when paging is enabled.
				vp.setCurrentItem(index,mAdapter.getViewPager().isPagingEnabled());

			}
		// ACTION_UP falls through to here, so both up and down return true; consuming the down
		// event is what lets this listener receive the later up.
		case MotionEvent.ACTION_DOWN:
			result = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves are not consumed.
			result = false;
		}
		return result;
	}

	// =============================================================================================

	public static abstract class CustomViewPagerTabsAdapter extends FragmentPagerAdapter {

		// ---------------------------------------------------------------------------------------------

		private CustomViewPager mViewPager;

		// ---------------------------------------------------------------------------------------------

		public CustomViewPagerTabsAdapter(FragmentManager fm) {
			super(fm);
		}

		// ---------------------------------------------------------------------------------------------

		public void setViewPager(CustomViewPager viewPager) {
			// Needed by onTouch and onPageSelected, which ask this pager to change pages or report
			// whether paging is enabled.
			mViewPager = viewPager;
		}

		// ---------------------------------------------------------------------------------------------

		public CustomViewPager getViewPager() {
			return mViewPager;
		}

		// ---------------------------------------------------------------------------------------------

		public abstract String getTitle(int position);

		// ---------------------------------------------------------------------------------------------

	}

}
