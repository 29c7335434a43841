/*
 * Supplies the dashboard ViewPager's pages. The page count comes from the DashboardHandler, and
 * each page is a new DashboardFragment built from its position, the activity class and that
 * handler.
 */
package be.obravia.smstiming.ui.dashboard.util;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;

import be.obravia.smstiming.ui.dashboard.view.CoreDashboardActivity;
import be.obravia.smstiming.ui.dashboard.view.DashboardFragment;

/**
 * {@linkplain FragmentPagerAdapter} used for the {@linkplain CoreDashboardActivity}
 *
 */
public class DashboardPagesAdapter extends FragmentPagerAdapter {

	private Class<? extends CoreDashboardActivity> mCurrentClass;
	private DashboardHandler mDashboardHandler;

	public DashboardPagesAdapter(Activity context, FragmentManager fm, Class<? extends CoreDashboardActivity> currentClass, DashboardHandler dashboardHandler) {
		super(fm);

		mCurrentClass = currentClass;
		mDashboardHandler = dashboardHandler;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return mDashboardHandler.getCount();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
	 */
	@Override
	public Fragment getItem(int position) {
		// Returns a fresh fragment on each call; FragmentPagerAdapter calls this only when no
		// fragment is already attached for that position.
		return DashboardFragment.newInstance(position, mCurrentClass, mDashboardHandler);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentPagerAdapter#getItemPosition(java.lang.Object)
	 */
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged, so pages
		// are rebuilt and a changed handler count takes effect.
		return PagerAdapter.POSITION_NONE;
	}
}
