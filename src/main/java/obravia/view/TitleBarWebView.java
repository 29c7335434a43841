package obravia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

/**
 * WebView with an embedded title bar: a view shown above the page content that scrolls away with it.
 * The title bar is a child view at the top of the content; the page is drawn below the part of the title bar
 * that is still visible.
 */
public class TitleBarWebView extends WebView {

	private View mTitleBar;

	// ---------------------------------------------------------------------------------------------

	public TitleBarWebView(Context context) {
		super(context);
	}

	// ---------------------------------------------------------------------------------------------

	public static TitleBarWebView getInstance(Context context) {
		return new TitleBarWebView(context);
	}

	/**
	 * Shows the view as title bar above the content (replacing a previous one); null removes it.
	 * The view must not have a parent.
	 */
	public void setEmbeddedTitleBarCompat(View titleBar) {
		if (mTitleBar == titleBar)
			return;
		if (mTitleBar != null)
			removeView(mTitleBar);

		mTitleBar = titleBar;
		if (mTitleBar != null)
			addView(mTitleBar, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
		requestLayout();
		invalidate();
	}

	/**
	 * the height of the part of the title bar that is not scrolled away yet
	 */
	private int getVisibleTitleBarHeight() {
		if (mTitleBar == null || mTitleBar.getVisibility() == GONE)
			return 0;
		return Math.max(mTitleBar.getHeight() - Math.max(getScrollY(), 0), 0);
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mTitleBar != null) {
			mTitleBar.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mTitleBar != null) {
			// top of the content: scrolls away with it
			mTitleBar.layout(0, 0, mTitleBar.getMeasuredWidth(), mTitleBar.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int offset = getVisibleTitleBarHeight();
		canvas.save();
		if (offset > 0) {
			// keep the page out from under the title bar
			canvas.clipRect(getScrollX(), getScrollY() + offset, getScrollX() + getWidth(), getScrollY() + getHeight());
			canvas.translate(0, offset);
		}
		super.onDraw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// the page lies lower by the visible title bar height
		int offset = getVisibleTitleBarHeight();
		if (offset == 0)
			return super.onTouchEvent(event);

		event.offsetLocation(0, -offset);
		boolean handled = super.onTouchEvent(event);
		event.offsetLocation(0, offset);
		return handled;
	}
}
