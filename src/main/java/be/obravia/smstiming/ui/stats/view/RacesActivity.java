/*
 * Shows the race statistics screen: a pager of race pages with a dot indicator and a friends
 * toggle, plus tab buttons that switch to the my-stats and ranking screens. onCreate builds the
 * header and the content, then wires the refresh button. A refresh fetches customer data from the
 * server for a logged-in user and then rebuilds the content. initContent runs again after every
 * refresh, so each run makes a new pager adapter and resets the page listeners before adding them
 * again.
 */
package be.obravia.smstiming.ui.stats.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import obravia.helper.analytics.TrackerHelper;
import obravia.util.App;
import obravia.util.NetworkManager2;
import obravia.util.Res;
import obravia.view.CustomViewPager;
import obravia.view.CustomViewPagerCircleIndicator;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.ui.stats.util.RacesPagerAdapter;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.widget.PageHeader;

public class RacesActivity extends DashboardActivity {

	private RacesPagerAdapter mViewPagerAdapter;
	private CustomViewPager mViewPager;
	private ImageButton mBtnRefresh;
	private CustomViewPagerCircleIndicator mViewPagerCircleIndicator;
	/**
	 * Time in milliseconds of the last server reload. Starting at 0 means the first tap always
	 * reloads, since the current time is far past 0 + 60000.
	 */
	private long prevRefresh = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(Res.layout("stats_activity_races"));
		// The fromDashboard extra counts as true when the starting intent does not carry it.
		setActivityType(false, getIntent().getBooleanExtra("fromDashboard", true));
		
		initHeader();
		initContent();
		
		mBtnRefresh = (ImageButton) findViewById("btnRefresh");
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Without a connection neither branch runs: only the dialog is shown and the
				// content is left as it is.
				if (NetworkManager2.hasDataConnection()) {
					
					long now = System.currentTimeMillis();
					// only reload from the server at most once per minute
					if (now > prevRefresh + (60 * 1000)) {
						prevRefresh = now;
						
						// The background work only fetches when a user is logged in. An
						// ApiException is swallowed, and its trace is printed only in debuggable
						// builds. Either way onPostExecute still hides the dialog and rebuilds the
						// content.
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected void onPreExecute() {
								showLoadingDialog();
							}

							@Override
							protected Void doInBackground(Void... params) {

								try {
									User user = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
									if (user != null && user.isLoggedIn()) {
										ApplicationController.instance().getApiService().getAllCustomerData(false);
									}
								} catch (ApiException e) {
									if (App.DEBUGGABLE) {
										e.printStackTrace();
									}
								}

								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								hideLoadingDialog();

								initContent();
							}
						}.execute();
					}
					else {
						// Inside the one-minute window nothing is fetched: the loading dialog
						// shows for about 3 seconds, then the content is rebuilt from what is
						// stored. prevRefresh is not updated here, so a tap 30 s after a reload
						// and another at 70 s still lead to a real reload at 70 s.
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected void onPreExecute() {
								showLoadingDialog();
							}

							@Override
							protected Void doInBackground(Void... params) {

								try {
									// An interrupted sleep is ignored and only shortens the wait.
									Thread.sleep(3000);
								}
								catch (Exception e) {}

								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								hideLoadingDialog();

								initContent();
							}
						}.execute();
					}
				}
				else {
					showNoInternetDialog();
				}
			}
		});
	}

	private void initHeader() {
		PageHeader pageHeader = (PageHeader) findViewById("page_header");
		pageHeader.setText(getString("SLSTATISTICS"));

		// my stats button
		Button playerButton = (Button) findViewById(Res.id("tabbar_btn_mystats"));
		playerButton.setText(playerButton.getText().toString().toUpperCase());
		playerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RacesActivity.this, MyStatsActivity.class);
				// CLEAR_TOP together with finish() and zero transitions makes the tabs replace
				// each other instantly instead of stacking.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(intent);
				overridePendingTransition(0, 0);
				
				finish();
			}
		});
		
		// ranking button
		Button btnRanking = (Button) findViewById(Res.id("tabbar_btn_ranking"));
		btnRanking.setText(btnRanking.getText().toString().toUpperCase());
		btnRanking.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RacesActivity.this, RankingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(intent);
				overridePendingTransition(0, 0);
				
				finish();
			}
		});
		
		// races
		Button btnRaces = (Button) findViewById(Res.id("tabbar_btn_races"));
		// The current tab is only uppercased and gets no click listener.
		btnRaces.setText(btnRaces.getText().toString().toUpperCase());
	}
	
	private void initContent() {
		ToggleButton togglebutton = (ToggleButton) findViewById("togglebutton");
		// This runs before this run's listener is set, so the toggle is reset to checked on every
		// rebuild.
		togglebutton.setChecked(true);
		togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The field is read at tap time, so the toggle always acts on the newest adapter.
				mViewPagerAdapter.showFriends(isChecked);
			}
		});
		
		TrackerHelper.trackPageView("/stats/races");
		mViewPager = (CustomViewPager) findViewById("viewpager");
		
		mViewPagerCircleIndicator = (CustomViewPagerCircleIndicator) findViewById("viewpager_indicator");
		
		// The indicator is also passed to the adapter, besides being a page listener below.
		mViewPagerAdapter = new RacesPagerAdapter(getSupportFragmentManager(), mViewPagerCircleIndicator);
		
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPagerCircleIndicator.setViewPager(mViewPager);
		// one listener each: drop those of an earlier build and the indicator's own, added below
		mViewPager.clearOnPageChangeListeners();
		mViewPager.addOnPageChangeListener(mViewPagerCircleIndicator);
		
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int page) {
				// Page indices start at 0: page 0 logs the base path, and page 1 logs
				// "/stats/races/2".
				if (page == 0) {
					TrackerHelper.trackPageView("/stats/races");
				} else {
					TrackerHelper.trackPageView("/stats/races/" + (page + 1));
				}
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		Button btnAllRaces = (Button) findViewById("btnAllRaces");
		btnAllRaces.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// No CLEAR_TOP or finish() here, so the all-races screen opens on top and Back
				// returns to this one.
				Intent intent = new Intent(RacesActivity.this, AllRacesActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
	}
}
