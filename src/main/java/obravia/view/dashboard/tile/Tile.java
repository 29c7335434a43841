/*
 * Base class for dashboard tiles: a RelativeLayout holding an icon, a single-line title and an
 * optional badge, plus flags for dragging and removal. Callers set the properties first and then
 * call constructView, which builds the child views once from the values present at that moment.
 * Later setter calls do not refresh views already built, except that onLayout reapplies the font.
 * Subclasses supply performAction for what activation does and may override the create methods to
 * change how each child looks.
 */
package obravia.view.dashboard.tile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obravia.helper.ScreenHelper;

public abstract class Tile extends RelativeLayout { 
    protected String mId;
    protected Drawable mIcon;
    protected String mTitle;
    protected int mTitleColor = Color.BLACK;
    protected Typeface mFont;
    protected boolean mDraggable;
    protected boolean mRemovable;
    
    protected boolean mHasBadge;
    protected String mBadgeCaption;
    protected Drawable mBadgeDrawable;
    
    protected int mRemoveDrawable;
    
    protected Context mContext;
    
    /**
     * Guards constructView so children are created only on the first call; later calls leave the
     * existing views untouched.
     */
    private boolean mViewConstructed = false;
    private ImageView mImageView;
    private TextView mTextView;
    private TextView mBadgeView;
    
    
	public Tile(Context context) {
		super(context);
		construct(context);
	}

	public Tile(Context context, AttributeSet attrs) {
		super(context,attrs);
		construct(context);
	}
	
	/**
	 * Stores the context that every create method uses to build child views; both constructors
	 * call it.
	 */
	public void construct(Context context) {
		mContext = context;
	}
	
	/**
	 * Each concrete tile defines what activating it does.
	 */
	public abstract void performAction();
	
	public void constructView() {
		if (!mViewConstructed) {
			// Clears any existing children so the layout holds only the views built here.
			removeAllViews();
			mImageView = createImageView();
			mTextView = createTextView();
			addView(mImageView);
			addView(mTextView);
			mViewConstructed = true;
			// The badge is added last, so it is drawn above the centred icon it overlaps.
			if (isHasBadge()) {
				mBadgeView = createBadgeView();
				addView(mBadgeView);
			}
		}
	}
	
	protected ImageView createImageView() {
		ImageView iv = new ImageView(mContext);
		LayoutParams imgParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		iv.setLayoutParams(imgParams);
		iv.setImageDrawable(mIcon);
		return iv;
	}
	
	protected TextView createBadgeView() {
		TextView bv = new TextView(mContext);
		LayoutParams imgParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Uses the same centring rule as the icon, which places the badge over the middle of the
		// tile.
		imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		bv.setLayoutParams(imgParams);
		bv.setBackgroundDrawable(getBadgeDrawable());
		bv.setText(getBadgeCaption());
		bv.setGravity(Gravity.CENTER);
		bv.setTextColor(Color.BLACK);
		return bv;
	}
	
	protected TextView createTextView() {
		TextView tv = new TextView(mContext);
		LayoutParams txtParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		txtParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		txtParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tv.setLayoutParams(txtParams);
		// Title and colour are captured here, so changing them afterwards does not update this
		// view.
		tv.setText(mTitle);
		tv.setTypeface(mFont);
		tv.setSingleLine(true);
		tv.setTextColor(mTitleColor);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		// Padding is 5 units on the left and right and 2 at the bottom, scaled by the density
		// factor and truncated to whole pixels. For example, a factor of 1.5 gives 7, 0, 7 and 3.
		tv.setPadding((int) (5*ScreenHelper.getDensityMultiplier(mContext)), 0, (int) (5*ScreenHelper.getDensityMultiplier(mContext)), (int) (2*ScreenHelper.getDensityMultiplier(mContext)));
		return tv;
	}
	
	
	public String getTileId() {
		return mId;
	}
	public void setTileId(String id) {
		mId = id;
	}
	
	public Drawable getIcon() {
		return mIcon;
	}
	
	public void setIcon(Drawable mIcon) {
		this.mIcon = mIcon;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	
	public boolean isDraggable() {
		return mDraggable;
	}
	
	public void setDraggable(boolean mDraggable) {
		this.mDraggable = mDraggable;
	}
	public boolean isRemovable() {
		return mRemovable;
	}
	public void setRemovable(boolean mRemovable) {
		this.mRemovable = mRemovable;
	}

	public boolean isHasBadge() {
		return mHasBadge;
	}

	public void setHasBadge(boolean mHasBadge) {
		this.mHasBadge = mHasBadge;
	}

	public String getBadgeCaption() {
		return mBadgeCaption;
	}

	public void setBadgeCaption(String mBadgeCaption) {
		this.mBadgeCaption = mBadgeCaption;
	}

	public Drawable getBadgeDrawable() {
		return mBadgeDrawable;
	}

	public void setBadgeDrawable(Drawable mBadgeDrawable) {
		this.mBadgeDrawable = mBadgeDrawable;
	}

	public int getRemoveDrawable() {
		return mRemoveDrawable;
	}

	public void setRemoveDrawable(int mRemoveDrawable) {
		this.mRemoveDrawable = mRemoveDrawable;
	}
	
	public Typeface getTypeface() {
		return mFont;
	}
	
	public void setTypeface(Typeface font) {
		mFont = font;
	}
	
	@Override
	protected void onLayout(boolean changed,int l,int t,int r,int b) {
		// Reapply the typeface to the title before laying out.
		if (mTextView != null && mFont != null) {
			mTextView.setTypeface(mFont);
		}
		super.onLayout(changed, l, t, r, b);
	}
}
