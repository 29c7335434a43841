/*
 * Shows a paged grid of tiles that the user can drag to reorder, move between pages or drop on a
 * trash can. It stacks three children: a CustomViewPager that fills the view, with bottom padding
 * for a controls bar; the bar itself, holding a circle page indicator and a hidden trash-can
 * image; and an overlay ImageView that serves as the drag ghost. All tiles live in one flat
 * vector, and page p covers indices mPageSize*p up to mPageSize*(p+1). onLayout derives the grid
 * geometry and creates the page adapter, so setTileDimensions must be called before the first
 * layout, and setDataManager supplies the vector. Touches on the pager flow down, then move, then
 * up: a still hold on a draggable tile starts a drag that reorders the vector live, and releasing
 * ends it and reports the list to the data manager.
 */
package obravia.view.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import obravia.app.ImprovedFragmentActivity;
import obravia.view.CustomViewPager;
import obravia.view.CustomViewPagerCircleIndicator;
import obravia.view.dashboard.core.DashboardPageAdapter;
import obravia.view.dashboard.data.AbstractDataManager;
import obravia.view.dashboard.tile.Tile;

import java.util.List;
import java.util.Vector;

/**
 *
 * Dashboard object - It manages tiles through the specified DataManager class.
 * It support Drag and drop gestures for tiles editing (tile removing,swapping,move between pages)
 *
 * This class parse touch and manage the tiles itself, for open an activity when
 * a tile is pushed, you can add an onClickListener to your tiles.
 *
 */
public class Dashboard extends RelativeLayout {

    /**
     * Kept from construction; onLayout casts it to ImprovedFragmentActivity to get the fragment
     * manager, so the dashboard must be hosted in one.
     */
    private Context mContext;

    /**
     * Drag ghost: an overlay ImageView showing a bitmap copy of the dragged tile, so the real tile
     * can be hidden while the finger moves.
     */
    private ImageView mDragImage;
    /**
     * Replaced at the start of each drag, and the previous bitmap is recycled first.
     */
    private Bitmap mDragImageBitmap;
    /**
     * Shared params of the ghost; the margins track the finger, and on drop they are snapped and
     * copied to the tile.
     */
    private RelativeLayout.LayoutParams mDragImageLayoutParams;

    /**
     * Fixed view ids given to the pager and to the controls bar.
     */
    private static final int VIEWPAGER_ID = 1;
    private static final int CONTROLSBAR_ID = 2;

    /**
     * Created in the first changed onLayout; the touch handlers use it for page counts and page
     * invalidation.
     */
    private DashboardPageAdapter mAdapter;

    // Tiles and DataManager
    private Vector<Tile> mTiles = new Vector<Tile>();
    /**
     * Supplies the tile vector and receives the final order through onDragStop.
     */
    private AbstractDataManager mDataManager;

    // Layout elements
    private CustomViewPager mDashboardViewPager;
    /**
     * Bottom-aligned bar of height mControlsBarHeight; the indicator and the trash can are both
     * centred in it.
     */
    private RelativeLayout mControlsBar;
    private CustomViewPagerCircleIndicator mDashboardViewPagerCircleIndicator;
    private ImageView mTrashCan;
    private Drawable mPageBackground;
    private Drawable mHorizontalGridLine;
    private Drawable mVerticalGridLine;

    // Tiles size and layout informations
	private int mTileWidth;
	private int mTileHeight;
    /**
     * Grid geometry, recomputed on every onLayout and read back by the adapter through the
     * getters.
     */
    private int mTilesInRow = 0;
    private int mTilesInColumn = 0;
    private int mLeftMargin = 0;
    private int mTopMargin = 0;

    /**
     * Height in pixels, default 20, used for the pager padding, the bar height and the trash drop
     * zone.
     */
    private float mControlsBarHeight = 20;

    /**
     * Tiles per page, equal to mTilesInRow * mTilesInColumn; for example, 4 columns by 5 rows
     * gives 20, so page 2 starts at index 40.
     */
    private int mPageSize = 0;

    // Drag and Drop related elements
    private Tile mSelectedTile = null;

    /**
     * mDragTryEdit stays true while a press on a draggable tile can still turn into a drag, and
     * mDragInEdit is true while the ghost is being dragged.
     */
    private boolean mDragTryEdit = false;
    private boolean mDragInEdit = false;
    /**
     * Down position in pager-local pixels, used for the 10 px slop test in both the move and up
     * handlers.
     */
    private float mDragStartX = -1;
    private float mDragStartY = -1;

    /**
     * Last target index computed in this drag; -1 means none yet, so the first computed position
     * does not trigger a page redraw.
     */
    private int mDragPosition = -1;

    /**
     * Edge-hover timer: set when the finger first enters a side strip during a drag, and checked
     * against a 500 ms delay before the page flips.
     */
    private boolean mDragTryChangePage = false;
    private long mDragTryChangePageStart = 0;

    /**
     * Grab point inside the tile, taken from raw screen coordinates, so the ghost keeps the same
     * spot under the finger.
     */
    private float mDragIntileOffsetX = 0;
    private float mDragIntileOffsetY = 0;

    /**
     * Set by every real move and by up, so the delayed 200 ms callback from onTouchActionDown can
     * tell that it is stale and do nothing.
     */
    private boolean mTouchMoved = false;

    private boolean mDragAnimationEnabled = true;

    /**
     * Multiplies the 10 px and 25 px thresholds used by the touch handlers.
     */
    private float mDensityMultiplier = 1;

    /**
     * Tile touch area padding.
     * This indicate how much pixels are approximated when
     * checking when the tile is touched.
     */
    private float mTouchareaPadding = 0;
    
    /**
     * Dashboard creating in xml layout.
     */
    public Dashboard(Context context, AttributeSet attrs) {
        // Both constructors build the same child views.
        super(context, attrs);
        construct(context);
    }
    
    /**
     * Dashboard creating in code.
     */
    public Dashboard(Context context) {
        super(context);
        construct(context);
    }
    
    /**
     * Dashboard foundation method.
     */
    private void construct(Context context) {
        mContext = context;

        //ViewPager
        mDashboardViewPager = new CustomViewPager(mContext,null);
        mDashboardViewPager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        mDashboardViewPager.setId(VIEWPAGER_ID);
        //Set the bottom padding for the controls bar
        mDashboardViewPager.setPadding(0, 0, 0, (int)mControlsBarHeight);
        
        //Controls bar
        mControlsBar = new RelativeLayout(mContext,null);
        mControlsBar.setId(CONTROLSBAR_ID);
        LayoutParams controlsbarParams = new LayoutParams(LayoutParams.MATCH_PARENT,(int)mControlsBarHeight);
        controlsbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mControlsBar.setLayoutParams(controlsbarParams);
        
        //ViewPager circle indicator
        mDashboardViewPagerCircleIndicator = new CustomViewPagerCircleIndicator(mContext,null);
        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mDashboardViewPagerCircleIndicator.setLayoutParams(indicatorParams);

        //Trash Can image
        mTrashCan = new ImageView(mContext,null);
        RelativeLayout.LayoutParams trashParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        trashParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mTrashCan.setLayoutParams(trashParams);
        mTrashCan.setVisibility(View.GONE);
        
        //ViewPager setup
        mDashboardViewPager.setCurrentItem(0);
        
        //ViewPager add
        addView(mDashboardViewPager);
        //Controls bar add
        mControlsBar.addView(mDashboardViewPagerCircleIndicator);
        mControlsBar.addView(mTrashCan);
        addView(mControlsBar);
        
        //Drag image
        mDragImage = new ImageView(getContext());
        mDragImageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        mDragImage.setVisibility(View.GONE);
        mDragImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mDragImage.setLayoutParams(mDragImageLayoutParams);
        addView(mDragImage);

        //set the onTouchListener on the ViewPager
        mDashboardViewPager.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                boolean returnvalue = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        returnvalue = onTouchActionDown(event);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        returnvalue = onTouchActionUp(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        returnvalue = onTouchActionMove(event);
                        break;
                    default:
                        break;
                }
                // Returning false lets the pager's own touch handling run, so swipes between pages
                // still work; true is returned only while a drag is live.
                return returnvalue;
            }
        });
    }

    /**
     * MotionEvent.ACTION_DOWN event handler.
     */
    private boolean onTouchActionDown(MotionEvent event) {
        // Pager-local coordinates position the ghost, while raw coordinates are compared with
        // getLocationOnScreen for the hit test.
        final float eventX = event.getX();
        final float eventY = event.getY();
        final float eventRawX = event.getRawX();
        final float eventRawY = event.getRawY();
        final long eventDownTime = event.getDownTime();

        mDragStartX = eventX;
        mDragStartY = eventY;
        
        mSelectedTile = null;
        
        //check if the currentPage is not more than the actual pages count
        int page = mDashboardViewPager.getCurrentItem();
        // When tiles have been removed and the current page no longer exists, the press only moves
        // the pager back to the last page and selects nothing.
        if(page >= mAdapter.getCount()) {
        	mDashboardViewPager.setCurrentItem(mAdapter.getCount()-1);
        } else {
        
	        // Only the current page's tiles are hit-tested; Math.min caps a partial last page, so
	        // with 45 tiles, 20 per page and page 2 it takes indices 40 to 44.
	        List<Tile> tiles =
	            mTiles.subList(
	                mPageSize * page,
	                Math.min(mTiles.size(), (page + 1)* mPageSize));
	
	        int[] tileLocation = new int[2];
	        // The loop does not break, so if padded boxes overlap, the last matching tile in the
	        // list is selected.
	        for (Tile tile : tiles) {
	            tile.getLocationOnScreen(tileLocation);
	
	            // Padding to allow touch.
	            if (tileLocation[0] - mTouchareaPadding <= eventRawX
	                    && tileLocation[1] - mTouchareaPadding <= eventRawY
	                    && tileLocation[0] + mTileWidth + mTouchareaPadding >= eventRawX
	                    && tileLocation[1] + mTileHeight + mTouchareaPadding >= eventRawY) {
	                mSelectedTile = tile;
	
	                mDragIntileOffsetX = eventRawX - tileLocation[0];
	                mDragIntileOffsetY = eventRawY - tileLocation[1];
	            }
	        }
	
	        mDragTryEdit = (
	            (mSelectedTile != null) 
	            && (mSelectedTile.isDraggable())
	        );
	
	        mDragInEdit = false;
	
	        // After some time of press on a tile,
	        // set it to move.
	        if (mDragTryEdit) {
	            mTouchMoved = false;
	            // If the finger is held still, no move event may arrive, so this runs the move
	            // logic with the down values after 200 ms; fromEvent=false lets it quit if a real
	            // move or up came first.
	            postDelayed(
	                new Runnable() {
	                    public void run() {
	                        onTouchActionMove(eventX, eventY, eventDownTime, false);
	                    }
	                },
	                200);
	        }
        }
        // Down is never consumed, so the pager can still begin a swipe from it.
        return false;
    }

    /**
     * MotionEvent.ACTION_MOVE event handler.
     */
    private boolean onTouchActionMove(MotionEvent event) {
        // Marks the gesture as moved before delegating, which disables any pending delayed call.
        mTouchMoved = true;

        return onTouchActionMove(
            event.getX(),
            event.getY(),
            event.getDownTime(),
            true);
    }
    
    /**
     * MotionEvent.ACTION_MOVE event handler body.
     */
    private boolean onTouchActionMove(
        float eventX, float eventY, long eventDownTime, boolean fromEvent)
    {
        boolean returnvalue = false;

        // Handle not currently moved
        if ((!fromEvent) && (mTouchMoved)) {
            returnvalue = false;
            return returnvalue;
        }

        // Moving over 10 px on either axis before the drag begins cancels it for this gesture, and
        // later moves return false so the pager scrolls instead.
        if (Math.abs(eventX - mDragStartX) > 10 * mDensityMultiplier) {
            mDragTryEdit = false;
        }

        if (Math.abs(eventY - mDragStartY) > 10 * mDensityMultiplier) {
            mDragTryEdit = false;
        }

        if (mDragTryEdit) {
            if (!mDragInEdit) {
                // A drag starts only after more than 150 ms since down; the 200 ms delayed call
                // always meets this for a still press.
                if ( (mSelectedTile != null) && 
                     (SystemClock.uptimeMillis() - eventDownTime > 150) )
                {
                    // Vibration is best effort; any exception, such as a SecurityException when
                    // the permission is missing, is ignored and the drag still starts.
                    try {
                        Vibrator vibrator =
                            (Vibrator) getContext().getSystemService(
                                Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(50);
                    } catch (Exception e) { }

                    // mDragPosition is reset so the first target of this drag does not cause a
                    // redraw.
                    mDragInEdit = true;
                    mDragPosition = -1;

                    //show and setup the drag container
                    onDragStart();
                    // The ghost is sized to exactly one tile.
                    mDragImageLayoutParams.width = mTileWidth;
                    mDragImageLayoutParams.height = mTileHeight;
                    
                    //check if a bitmap exists ... if this is true clean it up
                    if(mDragImageBitmap != null) {
                    	try {
                    		mDragImageBitmap.recycle();
                    		mDragImageBitmap = null;
                    	} catch(Exception e) {}
                    }
                    
                    // Copies the tile's drawing cache so the ghost keeps its image while the tile
                    // itself is hidden.
                    mDragImageBitmap = 
                        Bitmap.createBitmap(mSelectedTile.getDrawingCache());
                    
                    mDragImage.setImageBitmap(mDragImageBitmap);
                    // Places the ghost so the grab point stays under the finger.
                    mDragImageLayoutParams.leftMargin =
                        (int)(eventX - mDragIntileOffsetX);
                    mDragImageLayoutParams.topMargin =
                        (int)(eventY - mDragIntileOffsetY);
                    
                    mDragImage.setLayoutParams(mDragImageLayoutParams);
                    mDragImage.setVisibility(View.VISIBLE);

                    // INVISIBLE keeps the tile's slot in the layout while the ghost stands in for
                    // it.
                    mSelectedTile.setVisibility(View.INVISIBLE);
                }
            }

            // Consumes the event, so the pager does not scroll while a press is still becoming a
            // drag.
            returnvalue = true;
        } else if (mDragInEdit) {
        	

            // During a drag the ghost follows the finger on every move.
            mDragImageLayoutParams.leftMargin
                = (int)(eventX - mDragIntileOffsetX);
            mDragImageLayoutParams.topMargin
                = (int)(eventY - mDragIntileOffsetY);
            mDragImage.setLayoutParams(mDragImageLayoutParams);

            // Rounds the ghost's top-left corner to the nearest cell; for example, with leftMargin
            // 130, mLeftMargin 10 and width 100, 120/100 = 1.2 rounds to column 1.
            int x =
                Math.round(
                    ((float) (mDragImageLayoutParams.leftMargin - mLeftMargin))
                        / mTileWidth);
            int y =
                Math.round(
                    ((float) (mDragImageLayoutParams.topMargin - mTopMargin))
                        / mTileHeight);

            int pagenumber = mDashboardViewPager.getCurrentItem();

            // Flat index, clamped to 0..size-1; on page 1 with 20 per page, 4 per row, y=2 and
            // x=1, it is 20+8+1=29.
            int position =
                Math.max(
                    0,
                    Math.min(
                        mPageSize * pagenumber + mTilesInRow * y + x,
                        mTiles.size() - 1));
            
            //move the draggable tile
            if(position != mTiles.size()-1) {
	            mTiles.remove(mSelectedTile);
	            mTiles.add(
	                Math.max(
	                    0,
	                    Math.min(position, mTiles.size() - 1)),
	                mSelectedTile);
            }
            else {
	            mTiles.remove(mSelectedTile);
	            mTiles.add(mSelectedTile);
            }

            // The page is redrawn only when the target index changes, not on each pixel of
            // movement.
            if (mDragPosition == -1) {
                mDragPosition = position;
            } else {
                if (mDragPosition != position) {
                    mAdapter.invalidatePage(pagenumber);
                    mDragPosition = position;
                }
            }

            // Holding within 25 px of the left edge for over 500 ms flips back one page, with a
            // floor of page 0. The flag is cleared so each further flip needs a fresh 500 ms, and
            // both the old and new pages are invalidated so the tile shows in its new place.
            if (eventX < 25 * mDensityMultiplier) {
                if (!mDragTryChangePage) {
                    mDragTryChangePage = true;
                    mDragTryChangePageStart = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() >
                        mDragTryChangePageStart + 500) {
                        mDragTryChangePage = false;
                        mAdapter.invalidatePage(mDashboardViewPager.getCurrentItem());
                        mDashboardViewPager.setCurrentItem(
                            Math.max(0,(mDashboardViewPager.getCurrentItem() - 1)),
                            true);
                        mAdapter.invalidatePage(mDashboardViewPager.getCurrentItem());
                    }
                }
            }
            else if (eventX > getWidth() - 25 * mDensityMultiplier) {
                if (!mDragTryChangePage) {
                    mDragTryChangePage = true;
                    mDragTryChangePageStart = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() >
                        mDragTryChangePageStart + 500) {
                        mDragTryChangePage = false;
                        mAdapter.invalidatePage(mDashboardViewPager.getCurrentItem());
                        mDashboardViewPager.setCurrentItem(
                            Math.min(
                                (mDashboardViewPager.getAdapter().getCount() - 1),
                                mDashboardViewPager.getCurrentItem() + 1),
                            true);
                        mAdapter.invalidatePage(mDashboardViewPager.getCurrentItem());
                    }
                }
            }

            returnvalue = true;
        }
        return returnvalue;
    }

    /**
     * MotionEvent.ACTION_UP event handler.
     */
    private boolean onTouchActionUp(MotionEvent event) {
        boolean returnvalue = false;

        // Ends the gesture for the delayed 200 ms callback as well.
        mTouchMoved = true;
        long uptimeMillis = SystemClock.uptimeMillis();

        // Handle whether simple press of a tile.
        // If so, handle actions.
        if ( (event.getDownTime() + 250 > uptimeMillis) && 
             (mSelectedTile != null) )
        {
            try {
                if ( Math.abs(mDragStartX - event.getX()) < 10 * mDensityMultiplier &&
                     Math.abs(mDragStartY - event.getY()) < 10 * mDensityMultiplier )
                {
                    mSelectedTile.performAction();
                    mSelectedTile.performClick();
                }
            } catch (Throwable t) { }
        }

        if (mDragInEdit) {
            mDragInEdit = false;

            // Check if the tile is over the trash can
            if ((event.getY() > (getHeight() - mControlsBarHeight-25 * mDensityMultiplier)) &&
                (mSelectedTile != null) && mSelectedTile.isRemovable())
            {
            	// Removes the tile from the vector and refreshes the pages; if the current page
            	// index is no longer below the adapter's count, the pager scrolls back to the last
            	// page.
            	mTiles.remove(mSelectedTile);
                mAdapter.notifyDataSetChanged();
                mDragImage.setVisibility(View.GONE);
                mSelectedTile.setVisibility(View.GONE);
                mSelectedTile = null;
                if (mDashboardViewPager.getCurrentItem()+1>mAdapter.getCount()) {
                    mDashboardViewPager.setCurrentItem(mAdapter.getCount()-1, true);
                }
            } else {
                // Uses the same cell rounding as the move handler, so the drop lands where the
                // last hover placed it.
                int x =
                    Math.round(
                        ((float)(mDragImageLayoutParams.leftMargin - mLeftMargin))
                            / mTileWidth);
                int y =
                    Math.round(
                        ((float)(mDragImageLayoutParams.topMargin - mTopMargin))
                            / mTileHeight);

                int pagenumber = mDashboardViewPager.getCurrentItem();
                int position =
                    Math.max(
                        0, 
                        Math.min(
                            mPageSize * pagenumber + mTilesInRow * y + x,
                            mTiles.size() - 1));

                // Converts the flat index back to a cell in the page, so the ghost snaps to the
                // grid; for example, 29 with 20 per page and 4 per row gives 9, so x=1 and y=2.
                x = (position % mPageSize) % mTilesInRow;
                y = (position % mPageSize) / mTilesInRow;
                
                //snap the selected tile to its grid cell
                mDragImageLayoutParams.leftMargin = mLeftMargin + mTileWidth * x;
                mDragImageLayoutParams.topMargin = mTopMargin + mTileHeight * y;
                //move the draggable tile
                if(position+1!=mTiles.size()) {
	                mTiles.remove(mSelectedTile);
	                mTiles.add(
	                    Math.max(0,Math.min(position, mTiles.size() - 1)),
	                    mSelectedTile);
                } else {
                    mTiles.remove(mSelectedTile);
                    mTiles.add(mSelectedTile);
                }

                //set the tile position
                mSelectedTile.setLayoutParams(
                    new RelativeLayout.LayoutParams(
                        (MarginLayoutParams)mDragImageLayoutParams));

                mAdapter.notifyDataSetChanged();
                mDragImage.setVisibility(View.GONE);
                mSelectedTile.setVisibility(View.VISIBLE);
                mSelectedTile = null;
            }

            // Runs for both drop outcomes, so the data manager sees every completed drag.
            onDragStop();

            // The up event is consumed only when it ends a drag.
            returnvalue = true;
        } else {
            returnvalue = false;
        }

        return returnvalue;
    }

    /**
     * Splits the circle indicator and shows the trash can on drag start.
     */
    private void onDragStart() {
        // The trash can appears only when the dragged tile is removable.
        mDashboardViewPagerCircleIndicator.setSplittedAnimated(true);
        if (mSelectedTile != null && mSelectedTile.isRemovable()) this.mTrashCan.setVisibility(VISIBLE);
    }

    /**
     * Restores the circle indicator, hides the trash can and
     * notifies the DataManager on drag stop.
     */
    private void onDragStop() {
        mDashboardViewPagerCircleIndicator.setSplittedAnimated(false);
        this.mTrashCan.setVisibility(GONE);

        if (mDataManager != null) {
            // The same vector object the dashboard edits is passed on, after a reorder or a
            // removal.
            mDataManager.onTilesChanged(mTiles);
        }
    }

    /** 
     * View layouting handler. 
     */
    @Override
    protected void onLayout(
        boolean changed, int left, int top, int right, int bottom)
    {
        // Example: width 480 with tiles 100 wide gives 4 per row and a left margin of 40; height
        // 820, bar 20 and tiles 150 high give 5 rows and a top margin of 25. The left margin uses
        // integer division, while the top margin is a float rounded by the +0.5f.
        super.onLayout(changed, left, top, right, bottom);

        mTilesInRow = getWidth() / mTileWidth;
        mTilesInColumn = (int) ((getHeight() - mControlsBarHeight) / mTileHeight);
        mLeftMargin =
            (int)(((getWidth() - mTilesInRow * mTileWidth) / 2) + 0.5f);
        mTopMargin =
            (int)(((getHeight() - mControlsBarHeight - 
                mTilesInColumn * mTileHeight) / 2) + 0.5f);
        mPageSize = mTilesInRow * mTilesInColumn;

        // The adapter is built only once; later changed layouts only refresh it.
        if (changed) {
            if (mAdapter ==null) {
                mAdapter = new DashboardPageAdapter(((ImprovedFragmentActivity)mContext).getSupportFragmentManager(),this);
                mDashboardViewPager.setAdapter(mAdapter);
                mDashboardViewPagerCircleIndicator.setViewPager(
                    mDashboardViewPager);
            }
            
            // Posted so the refresh runs after this layout pass, once the new page size is in
            // place; the current page is then clamped to the new count.
            mDashboardViewPager.post(
                new Runnable() {
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        
                        int page = mDashboardViewPager.getCurrentItem();
                        if(page >= mAdapter.getCount()) {
                        	mDashboardViewPager.setCurrentItem(mAdapter.getCount()-1);
                        }
                    }
                });
        }
    }

    //<editor-fold desc="Public Setters/Getters">
    //Public Setters/Getters
    /**
     * Set the DataManager for this dashboard.
     * 
     * @param datamanager - DataManager.
     */
    public void setDataManager(AbstractDataManager datamanager) {
        mDataManager = datamanager;

        // Keeps the returned vector as the tile list; all later drags reorder or remove on that
        // object.
        mTiles = mDataManager.getTiles();

        // Before the first layout no adapter exists yet, and onLayout refreshes the pages when it
        // creates one.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();

    }

    /**
     * Set the tiles dimension.
     */
    public void setTileDimensions(int width, int height) {
        // Does not request a layout; the values take effect at the next onLayout.
        mTileWidth = width;
        mTileHeight = height;
    }

    /**
     * Set the trash drawable.
     */
    public void setTrashCanDrawable(Drawable trashcan){
        mTrashCan.setImageDrawable(trashcan);
    }

    /**
     * Set the controls bar height.
     */
    public void setControlsBarHeight(float height){
        // Also moves the trash drop-zone threshold used by the up handler.
        mControlsBarHeight = height;
        mDashboardViewPager.setPadding(0, 0, 0, (int)mControlsBarHeight);
        // The bar's RelativeLayout params are always set in construct, so this cast holds.
        RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams)mControlsBar.getLayoutParams();
        indicatorParams.height = (int)mControlsBarHeight;
        mControlsBar.setLayoutParams(indicatorParams);
    }

    /**
     * Load a new config
     */
    public void loadCircleIndicatorConfig(CustomViewPagerCircleIndicator.CustomViewPagerCircleIndicatorConfig config){
        mDashboardViewPagerCircleIndicator.loadConfig(config);
    }

    /**
     * Set the selected tile background Drawable.
     * To set a stroke effect, a drawable with a transparent 
     * center and a colored border should be specified.
     */
    public void setSelectedBackgroundDrawable(Drawable background){
        // Applied only to the ghost, so the effect shows just while a tile is being dragged.
        mDragImage.setBackgroundDrawable(background);
    }

    /**
     * Enable or disable the drag animation for mDragImage 
     * in tiles editing mode.
     */
    public void setDragAnimationEnabled(boolean enabled){
        mDragAnimationEnabled = enabled;
    }

    /**
     * Return the mDragAnimationEnabled value
     */
    public boolean isDragAnimationEnabled() {
            return mDragAnimationEnabled;
    }

    /**
     * Returns the live vector itself, so changes by a caller alter the dashboard's tiles.
     */
    public Vector<Tile> getTiles() {
    	return mTiles;
    }
    /**
     * Zero until the first layout.
     */
    public int getPageSize() {
        return mPageSize;
    }
    public int getTileWidth () {
        return mTileWidth;
    }
    public int getTileHeight () {
        return mTileHeight;
    }
    /**
     * Each returns the value from the last onLayout.
     */
    public int getTilesInRow () { return mTilesInRow; }
    public int getTilesInColumns () { return mTilesInColumn; }
    public int getTopMargin () { return mTopMargin; }
    public int getLeftMargin () { return mLeftMargin; }

    // </editor-fold>

    public void setPageBackground(Drawable mPageBackground) {
        // The dashboard only stores these drawables and hands them back through the getters.
        this.mPageBackground = mPageBackground;
    }

    public Drawable getPageBackground() {
    return mPageBackground;
    }

    public void setHorizontalGridLine(Drawable mHorizontalGridLine) {
        this.mHorizontalGridLine = mHorizontalGridLine;
    }

    public Drawable getHorizontalGridLine() {
        return mHorizontalGridLine;
    }

    public void setVerticalGridLine(Drawable mVerticalGridLine) {
        this.mVerticalGridLine = mVerticalGridLine;
    }

    public Drawable getVerticalGridLine() {
        return mVerticalGridLine;
    }
}
