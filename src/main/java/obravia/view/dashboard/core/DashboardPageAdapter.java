/*
 * Supplies the dashboard's pages to a view pager, one DashboardPageFragment per page, and lets
 * pages be rebuilt when tiles change. It keeps the live fragments by position, plus a per-page
 * flag marking pages as invalidated. getItem creates a fragment and clears its flag.
 * getItemPosition returns POSITION_NONE for flagged pages, so the pager recreates them.
 * notifyDataSetChanged flags every page and rebuilds the live fragments before the pager
 * re-queries positions.
 */
package obravia.view.dashboard.core;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.FloatMath;
import android.util.SparseArray;
import android.view.ViewGroup;

import obravia.view.dashboard.Dashboard;

import java.util.HashMap;

public class DashboardPageAdapter extends FragmentStatePagerAdapter {

	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, DashboardPageFragment> fragments = new HashMap<Integer, DashboardPageFragment>();
	private SparseArray<Boolean> mInvalidated = new SparseArray<Boolean>();
	private Dashboard mDashboard;

	public DashboardPageAdapter(FragmentManager fm, Dashboard dashboard) {
		super(fm);
		mDashboard = dashboard;
	}

	@Override
	public int getCount() {
		// Rounds up so a partly filled last page still counts, e.g. 10 tiles with page size 4
		// gives ceil(2.5) = 3 pages; a page size of 0 yields 0 pages instead of dividing by zero.
		return mDashboard.getPageSize() != 0 ? (int) FloatMath.ceil((float) mDashboard.getTiles().size() / (float) mDashboard.getPageSize())
				: 0;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);

		// Keeps the map limited to fragments the pager still holds.
		fragments.remove(position);
	}

	@Override
	public Fragment getItem(int position) {
		DashboardPageFragment f = new DashboardPageFragment(mDashboard, position, mDashboard.getPageSize());
		fragments.put(position, f);

		mInvalidated.put(position, false);

		return f;
	}

	@Override
	public int getItemPosition(Object object) {
		// -1 is PagerAdapter.POSITION_UNCHANGED, so unflagged pages keep their fragment.
		int returnValue = -1;

		if (object instanceof DashboardPageFragment) {
			DashboardPageFragment f = (DashboardPageFragment) object;

			// A page with no recorded flag defaults to invalidated, so it is recreated.
			if (mInvalidated.get(f.getPageNumber(), true)) {
				returnValue = POSITION_NONE;
			}

			// The flag is cleared after one check, so later position queries keep the fragment.
			mInvalidated.put(f.getPageNumber(), false);
		} else {
			returnValue = POSITION_NONE;
		}

		return returnValue;
	}

	@Override
	public void notifyDataSetChanged() {
		int fragmentsCount = getCount();
		// Flags must be set before super.notifyDataSetChanged, because that call triggers the
		// getItemPosition checks.
		for (int i = 0; i < fragmentsCount; ++i) {
			mInvalidated.put(i, true);
		}
		for (Integer key : fragments.keySet()) {
			if (fragments.get(key) != null) {
				try {
					fragments.get(key).rebuildRootView();
				} catch (Exception e) {
				}
			}
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Flags one page and rebuilds its fragment if it is live; rebuild failures are ignored.
	 */
	public void invalidatePage(int pageNumber) {
		mInvalidated.put(pageNumber, true);
		if (fragments.containsKey(pageNumber)) {
			try {
				fragments.get(pageNumber).rebuildRootView();
			} catch (Exception e) {
			}
		}
	}


}
