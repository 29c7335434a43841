/*
 * Shows one page of a Dashboard's tiles as a grid inside a RelativeLayout. The page takes the
 * slice of the dashboard's tile list that starts at pageNumber * pageSize. rebuildRootView places
 * each tile by its index within that slice, redraws the grid lines and removes tiles that have
 * left the slice. Tiles already on this page either jump to their new cell or slide there with a
 * TileMoveAnimation kept in the tile's tag. Until onCreateView has run, addTile and
 * rebuildRootView change no views.
 */
package obravia.view.dashboard.core;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import obravia.view.dashboard.Dashboard;
import obravia.view.dashboard.tile.Tile;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.Vector;

public class DashboardPageFragment extends Fragment {

	private Dashboard mDashboard;
	private Vector<Tile> mTiles = new Vector<Tile>();
	private int mPageSize;
	private int mPageNumber;
	private RelativeLayout mRootView;

	/**
	 * With this constructor mDashboard stays null, so onCreateView takes the dashboard from the
	 * container's parent and the page number from the saved state.
	 */
	public DashboardPageFragment() {
	}

	public DashboardPageFragment(Dashboard dashboard, int pagenumber, int pagesize) {
		mDashboard = dashboard;
		mPageNumber = pagenumber;
		mPageSize = pagesize;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mDashboard == null) {
			// This cast holds only if the container sits directly inside the Dashboard.
			mDashboard = (Dashboard) container.getParent();
		}
		mPageSize = mDashboard.getPageSize();
		if (savedInstanceState != null) {
			mPageNumber = savedInstanceState.getInt("pagenumber");
		}

		mTiles = new Vector<Tile>();
		for (int i = 0; i < mPageSize; ++i) {
			// Example: page 2 with page size 6 reads indices 12 to 17. Indices past the end of the
			// list are skipped, so the last page may hold fewer tiles.
			int index = mPageNumber * mPageSize + i;
			if (mDashboard.getTiles().size() > index) {
				mTiles.add(mDashboard.getTiles().get(index));
			}
		}

		mRootView = new RelativeLayout(container.getContext());
		mRootView.setBackgroundDrawable(mDashboard.getPageBackground());

		rebuildRootView();

		return mRootView;
	}

	public void addTile(Tile tile) {
		mTiles.add(tile);
		if (mRootView != null) {

			// A view can have only one parent, so it is detached from any other layout before
			// addView.
			if (tile.getParent() != null) {
				((ViewGroup) tile.getParent()).removeView(tile);
			}
			mRootView.addView(tile);
			mRootView.invalidate();

		}
	}

	public void rebuildRootView() {
		if (mRootView != null) {
			mPageSize = mDashboard.getPageSize();
			// Each tile placed again is struck from previousTiles, and whatever is left at the end
			// is removed from the layout.
			Vector<Tile> previousTiles = mTiles;
			mTiles = new Vector<Tile>();
			int i = 0;
			for (i = 0; i < mPageSize; ++i) {
				int index = mPageNumber * mPageSize + i;
				if (mDashboard.getTiles().size() > index) {
					mTiles.add(mDashboard.getTiles().get(index));
				}
			}

			int mTileWidth = mDashboard.getTileWidth();
			int mTileHeight = mDashboard.getTileHeight();
			int mTilesInRow = mDashboard.getTilesInRow();
			int mTilesInColumn = mDashboard.getTilesInColumns();
			int mLeftMargin = mDashboard.getLeftMargin();
			int mTopMargin = mDashboard.getTopMargin();
			boolean dragAnimationEnabled = mDashboard.isDragAnimationEnabled();
			Drawable horGridLineDrawable = mDashboard.getHorizontalGridLine();
			Drawable verGridLineDrawable = mDashboard.getVerticalGridLine();
			// Walks backwards so removals don't shift the indices still to visit. Only the old
			// grid lines go; they are recreated below.
			for (int c = mRootView.getChildCount() - 1; c >= 0; --c) {
				if (!(mRootView.getChildAt(c) instanceof Tile)) {
					mRootView.removeViewAt(c);
				}
			}
			i = 0;
			for (Tile tile : mTiles) {
				tile.constructView();
				tile.setDrawingCacheEnabled(true);

				// Example: with 3 tiles per row and 2 rows, index 4 gives column 1 and row 1, so x
				// = left margin + tile width and y = top margin + tile height.
				int newX = mLeftMargin + (i % mTilesInRow) * mTileWidth;
				int newY = mTopMargin + ((i / mTilesInRow) % mTilesInColumn) * mTileHeight;

				// Tiles new to this layout get fresh params at the target cell. Tiles already here
				// move from their current margins.
				if (!mRootView.equals(tile.getParent())) {
					if (tile.getParent() != null) {
						((ViewGroup) tile.getParent()).removeView(tile);
					}
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mTileWidth, mTileHeight);
					params.leftMargin = newX;
					params.topMargin = newY;
					tile.setLayoutParams(params);

					mRootView.addView(tile);
				} else {
					if (dragAnimationEnabled) {
						// Ending the earlier animation snaps the tile to that animation's target
						// before the new one reads its margins.
						if (tile.getTag() instanceof TileMoveAnimation) {
							((TileMoveAnimation) tile.getTag()).cancel();
						}
						TileMoveAnimation anim = new TileMoveAnimation(tile, newX, newY);
						anim.start();
						tile.setTag(anim);
					} else {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tile.getLayoutParams();
						params.leftMargin = newX;
						params.topMargin = newY;
						tile.setLayoutParams(params);
					}
				}
				if (previousTiles != null && previousTiles.contains(tile)) {
					previousTiles.remove(tile);
				}

				// Grid lines are drawn only when both drawables are set. A horizontal line goes on
				// the top edge of each cell below the first row, and a vertical line on the left
				// edge of each cell past the first column.
				if (horGridLineDrawable != null && verGridLineDrawable != null) {
					if (((i / mTilesInRow) % mTilesInColumn) != 0) {
						ImageView horGridLine = new ImageView(mDashboard.getContext());
						horGridLine.setBackgroundDrawable(horGridLineDrawable);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mTileWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.leftMargin = newX;
						params.topMargin = newY;
						horGridLine.setLayoutParams(params);
						mRootView.addView(horGridLine);
					}

					if (i % mTilesInRow != 0) {
						ImageView verGridLine = new ImageView(mDashboard.getContext());
						verGridLine.setBackgroundDrawable(verGridLineDrawable);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, mTileHeight);
						params.leftMargin = newX;
						params.topMargin = newY;
						verGridLine.setLayoutParams(params);
						mRootView.addView(verGridLine);
					}
				}

				++i;
			}

			if (previousTiles.size() != 0) {
				for (Tile tile : previousTiles) {
					mRootView.removeView(tile);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("1", "1");
		super.onSaveInstanceState(outState);
		outState.putString("2", "2");
		// Saved so that onCreateView can restore the page number when the fragment is recreated.
		outState.putInt("pagenumber", mPageNumber);
	}

	/**
	 * Runs two linear 200 ms animators, one for the left margin and one for the top margin. Each
	 * update writes both current values into the tile's own layout params, so the tile follows
	 * both axes.
	 */
	public class TileMoveAnimation implements ValueAnimator.AnimatorUpdateListener {
		private Tile mTile;
		private RelativeLayout.LayoutParams mTileParams;
		private ValueAnimator mXAnimator;
		private ValueAnimator mYAnimator;

		public TileMoveAnimation(Tile tile, int newX, int newY) {
			mTile = tile;
			mTileParams = (RelativeLayout.LayoutParams) tile.getLayoutParams();
			int oldX = mTileParams.leftMargin;
			int oldY = mTileParams.topMargin;
			mXAnimator = ValueAnimator.ofInt(oldX, newX);
			mYAnimator = ValueAnimator.ofInt(oldY, newY);
			mXAnimator.setDuration(200);
			mYAnimator.setDuration(200);
			mXAnimator.setInterpolator(new LinearInterpolator());
			mYAnimator.setInterpolator(new LinearInterpolator());
			mXAnimator.addUpdateListener(this);
			mYAnimator.addUpdateListener(this);
		}

		@Override
		public void onAnimationUpdate(ValueAnimator anim) {
			mTileParams.leftMargin = (Integer) mXAnimator.getAnimatedValue();
			mTileParams.topMargin = (Integer) mYAnimator.getAnimatedValue();
			mTile.setLayoutParams(mTileParams);
		}

		public void start() {
			mXAnimator.start();
			mYAnimator.start();
		}

		/**
		 * end() jumps both animators to their final values rather than stopping the tile where it
		 * is.
		 */
		public void cancel() {
			mXAnimator.end();
			mYAnimator.end();
		}
	}
}
