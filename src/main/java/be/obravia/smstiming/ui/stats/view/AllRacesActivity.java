/*
 * Shows the heats stored locally for the current user and their friends in a list, read as a
 * cursor from HeatDM and shown through RacesListAdapter. A toggle in the list header and a
 * matching one in the empty view switch between that query and the user's own heats, and the two
 * are kept in step. A refresh button re-downloads all customer data for a logged-in user at most
 * once a minute, then rebuilds the list with initContent. Tab buttons replace this screen with the
 * other statistics screens, and tapping a row opens its race details.
 */
package be.obravia.smstiming.ui.stats.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import obravia.helper.analytics.TrackerHelper;
import obravia.util.App;
import obravia.util.NetworkManager2;
import obravia.util.Res;

import be.obravia.smstiming.data.datamanagers.HeatDM;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.ui.stats.util.RacesListAdapter;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.widget.PageHeader;

public class AllRacesActivity extends DashboardActivity {

	private ImageButton mBtnRefresh;
	private View mListEmptyView;
	private ListView mListView;
	private HeatDM mHeatDM;

	private RacesListAdapter mAdapter;
	/**
	 * Time in milliseconds of the last real refresh; 0 means none yet, so the first tap always
	 * passes the one-minute check.
	 */
	private long prevRefresh = 0; // prevent constant click

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Res.layout("stats_activity_allraces"));
		// The second flag comes from the launching intent and defaults to true when the extra is
		// absent.
		setActivityType(true,
				getIntent().getBooleanExtra("fromDashboard", true));

		// Initiate the tracker which provide statistics for the app
		TrackerHelper.onCreate(self);

		// Kept for the whole activity: initContent and both toggle listeners query heats through
		// it.
		mHeatDM = ApplicationController.instance().getDatabaseManager()
				.getHeatDM();

		initHeader();
		initContent();

		mBtnRefresh = (ImageButton) findViewById("btnRefresh");
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Without a data connection neither a real nor a simulated refresh runs; only the
				// no-internet dialog is shown.
				if (NetworkManager2.hasDataConnection()) {

					long now = System.currentTimeMillis();
					// Throttle: with prevRefresh at 100000, a tap at 150000 fails 150000 > 160000
					// and gets the simulated refresh, while a tap at 170000 passes and starts a
					// real one.
					if (now > (prevRefresh + 60000)) {

						// Stamped before the task runs, so taps during the download already count
						// as too soon.
						prevRefresh = now;

						new AsyncTask<Void, Void, Void>() {

							@Override
							protected void onPreExecute() {
								showLoadingDialog();
							}

							@Override
							protected Void doInBackground(Void... params) {

								try {

									// Only a logged-in user's data is fetched; otherwise the task
									// does nothing and the list is rebuilt from what is already
									// stored.
									User currentUser = ApplicationController
											.instance().getDatabaseManager()
											.getUserDM().getCurrentUser();

									if (currentUser != null
											&& currentUser.isLoggedIn()) {
										ApplicationController
												.instance()
												.getApiService()
												.getAllCustomerData(false);
									}

								} catch (ApiException e) {
									// An API failure is not reported to the user: onPostExecute
									// still runs and the list shows whatever the database holds.
									if (App.DEBUGGABLE)
										e.printStackTrace();
								}

								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								hideLoadingDialog();
								// Rebuilds the adapter with a fresh cursor so downloaded heats
								// appear.
								initContent();
							}

						}.execute();
					}

					else { // 60 seconds didn't pass yet since last refresh

						// Simulate refresh
						new AsyncTask<Void, Void, Void>() {

							@Override
							protected void onPreExecute() {
								showLoadingDialog();
							}

							@Override
							protected Void doInBackground(Void... params) {

								try {
									// Keeps the loading dialog up for three seconds so a throttled
									// tap looks like a refresh; an interruption just ends the wait
									// early.
									Thread.sleep(3000);
								} catch (Exception e) {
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
				} else {
					showNoInternetDialog();
				}

			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		TrackerHelper.onStart("/stats/races/all-races");
	}

	@Override
	protected void onStop() {
		super.onStop();
		TrackerHelper.onStop();
	}

	private void initHeader() {
		PageHeader header = (PageHeader) findViewById("page_header");
		header.setText(getString(Res.string("SLSTATISTICS")));

		// set tab bar text
		Button btn = ((Button) findViewById(Res.id("tabbar_btn_mystats")));
		// Upper-cases the tab label read from the layout; each tab below repeats this.
		btn.setText(btn.getText().toString().toUpperCase());

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AllRacesActivity.this,
						MyStatsActivity.class);
				startActivity(i);
				// No transition animation plus finish makes the tab switch look like an in-place
				// swap rather than a new screen.
				overridePendingTransition(0, 0);
				finish();
			}
		});

		btn = ((Button) findViewById(Res.id("tabbar_btn_races")));
		btn.setText(btn.getText().toString().toUpperCase());

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AllRacesActivity.this,
						RacesActivity.class);
				// CLEAR_TOP brings an existing RacesActivity to the front, closing the activities
				// above it, instead of stacking a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		btn = ((Button) findViewById(Res.id("tabbar_btn_ranking")));
		btn.setText(btn.getText().toString().toUpperCase());

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AllRacesActivity.this,
						RankingActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		});
	}

	/**
	 * Runs from onCreate and again after each refresh, so it looks up the views again and creates
	 * a new adapter and new listeners each time.
	 */
	private void initContent() {

		mListView = (ListView) findViewById("list_races");

		// header & footer
		View listheader = LayoutInflater.from(this).inflate(
				Res.layout("stats_include_racelist_header"), mListView, false);
		View listfooter = LayoutInflater.from(this).inflate(
				Res.layout("stats_include_racelist_footer"), mListView, false);

		mListEmptyView = findViewById("emptyview");
		// Hidden until updateListVisibility, at the end of this method, decides whether the list
		// has rows.
		mListEmptyView.setVisibility(View.GONE);

		// notify that the list is empty
		TextView txtNoStats = (TextView) mListEmptyView
				.findViewById(Res.id("txtNoStats"));
		txtNoStats.setText(TranslationHelper.getTranslation("SLMOBILENOSTATS"));

		// These guards keep a repeated call from adding a second header or footer.
		if (mListView.getHeaderViewsCount() == 0)
			mListView.addHeaderView(listheader);
		if (mListView.getFooterViewsCount() == 0)
			mListView.addFooterView(listfooter);

		// Starts with the me-and-friends query, matching the toggles being set to checked below.
		mAdapter = new RacesListAdapter(this,
				mHeatDM.cursorGetHeatsFromMeAndFriends());
		mListView.setAdapter(mAdapter);

		// listen for clicks
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent(AllRacesActivity.this,
						RaceDetailActivity.class);
				// The row id from the cursor is passed as a string extra.
				i.putExtra("id", "" + id);
				startActivity(i);
				overridePendingTransition(0, 0);
			}
		});

		// add listener to toggle button
		final ToggleButton headerToggleButton = (ToggleButton) listheader
				.findViewById(Res.id("togglebutton"));
		final ToggleButton emptyToggleButton = (ToggleButton) mListEmptyView
				.findViewById(Res.id("togglebutton"));

		// On the first call no listener is attached yet, so checking these does not swap cursors.
		headerToggleButton.setChecked(true);
		emptyToggleButton.setChecked(true);

		// Checked means me and friends, unchecked means only me; swapCursor replaces the adapter's
		// data in place.
		headerToggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mAdapter.swapCursor(mHeatDM
									.cursorGetHeatsFromMeAndFriends());
						} else {
							mAdapter.swapCursor(mHeatDM.cursorGetHeatsFromMe());
						}
						// Mirrors the state to the other toggle; its listener then sets this one
						// to the value it already has, which setChecked ignores, so the echo stops
						// after one round.
						emptyToggleButton.setChecked(isChecked);
						updateListVisibility();
					}
				});
		emptyToggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mAdapter.swapCursor(mHeatDM
									.cursorGetHeatsFromMeAndFriends());
						} else {
							mAdapter.swapCursor(mHeatDM.cursorGetHeatsFromMe());
						}
						headerToggleButton.setChecked(isChecked);
						updateListVisibility();
					}
				});

		updateListVisibility();

	}

	/**
	 * Shows exactly one of the list and the empty view; the empty view holds its own toggle, so
	 * the filter can be switched back when no heats match.
	 */
	private void updateListVisibility() {
		if (mAdapter.getCount() == 0) {
			mListEmptyView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mListEmptyView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

}
