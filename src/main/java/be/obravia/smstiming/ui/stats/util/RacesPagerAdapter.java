/*
 * Pages through up to five heats as HeatFragments and loads the heat cursor on a background
 * thread. Until the cursor arrives it shows a spinner page, and when there are no heats it shows
 * an empty-message page. showFriends chooses between the heats of the user and friends or the
 * user's heats only, drops any loaded cursor and starts a reload. getItemPosition returns
 * POSITION_NONE, so each notifyDataSetChanged rebuilds every page, which replaces the loading page
 * with the real ones. mLoadingCursor allows only one load at a time.
 */
package be.obravia.smstiming.ui.stats.util;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import obravia.helper.ScreenHelper;
import obravia.util.Res;
import obravia.view.CustomViewPagerCircleIndicator;

import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.stats.view.HeatFragment;
import be.obravia.smstiming.util.TranslationHelper;

public class RacesPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Placeholder page built in code: a 30dp indeterminate progress bar centred in a frame.
	 */
	public static class LoadingFragment extends Fragment{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			FrameLayout frameLayout = new FrameLayout(getActivity());

			int thirtyDp = (int) ScreenHelper.dp2px(getActivity(), 30);
			
			FrameLayout.LayoutParams progressbarParams = new FrameLayout.LayoutParams(thirtyDp, thirtyDp);
			progressbarParams.gravity = Gravity.CENTER;
			
			ProgressBar pb = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleInverse);
			pb.setIndeterminate(true);
			pb.setLayoutParams(progressbarParams);
			frameLayout.addView(pb);
			
			return frameLayout;
		}
	}
	
	private boolean mShowFriends = true;
	private Cursor mCursor = null;
	private boolean mLoadingCursor = false;
	private CustomViewPagerCircleIndicator mCircleIndicator;
	
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public RacesPagerAdapter(FragmentManager fm, CustomViewPagerCircleIndicator customViewPagerCircleIndicator) {
		super(fm);
		mCircleIndicator = customViewPagerCircleIndicator;
	}
	
	public void showFriends(boolean showFriends){
		mShowFriends = showFriends;
		
		// Dropping the loaded cursor and notifying first makes the pager show the loading page
		// while the new query runs.
		if(mCursor != null){
			mCursor.close();
			mCursor = null;
			notifyDataSetChanged();
			mCircleIndicator.invalidate();
		}
		
		loadCursor();
	}
	
	private void loadCursor(){
		// getCount and getItem both call this while mCursor is null, and the flag keeps those
		// calls from starting more threads. It is cleared only after the new cursor is swapped in.
		if(mLoadingCursor == false){
			mLoadingCursor = true;
			// The Handler is tied to the calling thread's looper, so the new cursor is delivered
			// back on that thread.
			final Handler handler = new Handler();
			
			final Thread cursorLoaderThread = new Thread(){
				@Override
				public void run() {
					try {
						// Waits half a second before querying, and an interrupted sleep is
						// ignored.
						sleep(500);
					} catch (Exception e) {
					}
					final Cursor cursor;
					if(mShowFriends){
						cursor = ApplicationController.instance().getDatabaseManager().getHeatDM().cursorGetHeatsFromMeAndFriends();
					}else{
						cursor = ApplicationController.instance().getDatabaseManager().getHeatDM().cursorGetHeatsFromMe();
					}
					
					// the pages read the cursor on the UI thread: swap it there
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(mCursor != null){
								mCursor.close();
							}
							mCursor = cursor;
							mLoadingCursor = false;
							try {
								notifyDataSetChanged();
								mCircleIndicator.invalidate();
							} catch (Exception e) {
							}
						}
					});
				}
			};
			// Gives the loader thread the lowest priority and raises the calling thread to the
			// highest.
			cursorLoaderThread.setPriority(Thread.MIN_PRIORITY);
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			cursorLoaderThread.start();
		}
	}

	@Override
    public Fragment getItem(int position) {
		// No cursor yet: start loading and show the spinner page meanwhile.
		if(mCursor == null){
			loadCursor();
			return new LoadingFragment();
		}else{
			if(mCursor.getCount() == 0){
				return getEmptyItem();
			}else{
				// The page position maps straight to a cursor row. getCount caps the count at
				// five, so only the first five rows become pages.
				mCursor.moveToPosition(position);
				return HeatFragment.newInstance(mCursor.getString(0));
			}
		}
    }

    @Override
    public int getCount() {
    	if(mCursor == null){
    		loadCursor();
    		return 1;
    	}else{
    		// Examples: 0 heats gives 1 page (the empty page), 3 heats give 3 pages, and 12 heats
    		// give 5 pages.
    		return Math.max(1, Math.min(mCursor.getCount(), 5));
    	}
    }
    
    /**
     * Page shown when the cursor has no rows, with the translated "no stats" message.
     */
    private Fragment getEmptyItem(){
    	return new Fragment(){
    		@Override
    		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    			View view = inflater.inflate(Res.layout("stats_include_racepager_empty"), container, false);
    			TextView txtNoStats = (TextView)view.findViewById(Res.id("txtNoStats"));
    			txtNoStats.setText(TranslationHelper.getTranslation("SLMOBILENOSTATS"));
    			return view;
    		};
    	};
    }
}
