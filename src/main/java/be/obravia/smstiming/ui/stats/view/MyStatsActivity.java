/*
 * Builds a racing statistics screen for the stored user. It shows the first and last heat dates,
 * the number of finished races and podium places, and best and average times for all drives, a
 * track or a best-times group, with a line graph of those drives. It also shows up to two friends
 * from the Facebook friend table. onCreate wires up the data managers and the refresh button, then
 * calls initContent, which runs loadStats, loadResourcesAndGraph and loadFriends in that order.
 * The loadGraph overloads set the shared mLandscapeEnabled flag, and updateOrientation reads it
 * with mLandscapeMode to decide whether the graph view moves into the full-screen container.
 * Refresh reloads customer data from the server on a background task at most once per five
 * minutes, then rebuilds the content.
 */
package be.obravia.smstiming.ui.stats.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obravia.helper.FacebookHelper;
import obravia.helper.ScreenHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.App;
import obravia.util.Logcat;
import obravia.util.NetworkManager2;
import obravia.util.Res;
import obravia.view.HorizontalSelector;
import obravia.view.NetworkImageView;

import be.obravia.smstiming.data.datamanagers.BestTimesDM;
import be.obravia.smstiming.data.datamanagers.DriverDM;
import be.obravia.smstiming.data.datamanagers.FacebookFriendDM;
import be.obravia.smstiming.data.datamanagers.HeatDM;
import be.obravia.smstiming.data.datamanagers.TrackDM;
import be.obravia.smstiming.data.models.FacebookFriend;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.models.race.Heat;
import be.obravia.smstiming.data.models.track.BestTimes;
import be.obravia.smstiming.data.models.track.BestTimesMode;
import be.obravia.smstiming.data.models.track.Track;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.ui.registration.view.FacebookLoginActivity;
import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.util.ParseUtils;
import be.obravia.smstiming.util.SMSDateFormatter;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.widget.PageHeader;
import be.obravia.smstiming.widget.linegraph.LineGraphView;
import be.obravia.smstiming.widget.linegraph.data.GraphDataLine;
import be.obravia.smstiming.widget.linegraph.data.GraphPoint;
import be.obravia.smstiming.widget.linegraph.data.GraphTimeLegendPoint;
import be.obravia.smstiming.widget.linegraph.data.LineGraph;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Calls made without a qualifier that aren't defined here come from the superclass chain:
 * findViewById with a string name, self, setActivityType, the loading and no-internet dialogs, and
 * the dashboard visibility calls.
 */
public class MyStatsActivity extends DashboardActivity {

	private HeatDM mHeatDM;
	private DriverDM mDriverDM;
	private TrackDM mTrackDM;
	private BestTimesDM mBestTimesDM;
	private FacebookFriendDM mFacebookFriendDM;

	/**
	 * Read again from the settings on each loadResourcesAndGraph call, and it picks which of the
	 * four selector layouts is built.
	 */
	private BestTimesMode mBestTimesMode;

	/**
	 * The selector adapters and listeners index this list by position, so it must hold the same
	 * entries, in the same order, as the selector shows.
	 */
	private Vector<Track> mTracks;
	/**
	 * In the combined mode these groups sit after all tracks in the selector, at position
	 * mTracks.size() + index.
	 */
	private Vector<BestTimes> mBestTimesGroups;

	/**
	 * Null when there is no current user. loadStats and loadResourcesAndGraph dereference it, and
	 * they run only through initContent's non-null branch.
	 */
	private User mUser;

	private LineGraphView mLineGraph;
	
	private ImageButton mBtnRefresh;
	
	/**
	 * Mirrors the current device orientation. checkOrientation sets it, and updateOrientation
	 * reads it.
	 */
	private boolean mLandscapeMode = false;
	/**
	 * Says whether a graph with data is on screen. It is cleared when there is no user or the last
	 * loadGraph call found no drives, and landscape full screen is used only while it is true.
	 */
	private boolean mLandscapeEnabled = true;
	
	/**
	 * Time of the last server reload, in milliseconds. Starting at 0 means the first refresh tap
	 * with a connection always reloads.
	 */
	private long prevRefresh = 0;
	
	/**
	 * mValidLicense and mNoStats only build the analytics path in onStart. A valid licence with no
	 * stats gives "/stats/mystats/no-stats", and an invalid licence gives
	 * "/stats/mystats/invalid-license" whatever mNoStats is.
	 */
	private boolean mValidLicense = true;
	private boolean mNoStats = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.layout("stats_activity_mystats"));
		// A missing "fromDashboard" extra counts as true.
		setActivityType(false, getIntent()
				.getBooleanExtra("fromDashboard", true));

		// Analytics
        TrackerHelper.onCreate(self);
		
		// Sets mLandscapeMode early. The layout isn't switched until onResume calls
		// updateOrientation.
		checkOrientation(null);

		((PageHeader) findViewById("page_header"))
				.setText(getString(Res.string("SLSTATISTICS")));

		// Every data manager comes from the one database manager held by the application
		// controller.
		mHeatDM = ApplicationController.instance().getDatabaseManager()
				.getHeatDM();
		mDriverDM = ApplicationController.instance().getDatabaseManager()
				.getDriverDM();
		mTrackDM = ApplicationController.instance().getDatabaseManager()
				.getTrackDM();
		mBestTimesDM = ApplicationController.instance().getDatabaseManager()
				.getBestTimesDM();
		mFacebookFriendDM = ApplicationController.instance()
				.getDatabaseManager().getFacebookFriendDM();

		// Kept as a field because updateOrientation moves this same view between two parent
		// layouts.
		mLineGraph = (LineGraphView) findViewById("linegraph");

		mBtnRefresh = (ImageButton) findViewById("btnRefresh");
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a data connection only the no-internet dialog is shown, and nothing is
				// reloaded or rebuilt.
				if (NetworkManager2.hasDataConnection()){
					mLineGraph.resetTempData();
					// now is compared with prevRefresh + 300000 ms (60 * 5 * 1000). A tap 120000
					// ms after the last reload fails that test, takes the else branch and leaves
					// prevRefresh unchanged.
					long now = System.currentTimeMillis();
					// reload from the server at most once every 5 minutes
					if(now > (prevRefresh + (60 * 5 * 1000))) {
						// prevRefresh is moved before the task starts, so a second tap while the
						// reload runs falls into the throttled branch.
						prevRefresh = now;
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected void onPreExecute() {
								showLoadingDialog();
							}
							@Override
							protected Void doInBackground(Void... unused) {
								try {
									// Runs off the UI thread. An ApiException is swallowed (its
									// stack trace is printed only in debuggable builds), so
									// onPostExecute still rebuilds from whatever the database
									// holds.
									ApplicationController.instance()
											.getApiService()
											.getAllCustomerData(false);
								} catch (ApiException e) {
									if (App.DEBUGGABLE)
										e.printStackTrace();
								}
								return null;
							}
			
							@Override
							protected void onPostExecute(Void unused) {
								hideLoadingDialog();
								// initContent must run on the UI thread because it touches views.
								// It re-reads heats, drives and friends from the database.
								initContent();
							}
						}.execute();
					} else {
						// Inside the five-minute window there is no server call: the loading
						// dialog stays up for about three seconds, then the content is rebuilt
						// from local data.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected void onPreExecute() {
								showLoadingDialog();
							}
							@Override
							protected Void doInBackground(Void... unused) {
								try {
									// An interrupted sleep is ignored, and the task still ends
									// normally.
									Thread.sleep(3 * 1000);
								} catch(Exception ex){}
								return null;
							}
			
							@Override
							protected void onPostExecute(Void unused) {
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

		loadTranslations();

		// check user
		mUser = ApplicationController.instance().getDatabaseManager()
				.getUserDM().getCurrentUser();

		// When membership is required, the stats need a stored user. Otherwise the content is
		// built even when mUser is null.
		boolean requireValidMembership = ApplicationController.instance()
				.getSettingsHelper().isRequireMemberShip();

		if (requireValidMembership) {
			if (mUser != null) {
				// Order matters: the tab bar and content are set up before the rotate hint is
				// scheduled.
				initTabbar();
				initContent();
				showRotateDialog();
				mBtnRefresh.setVisibility(View.VISIBLE);
			} else {
				// With no user under the membership rule, the stats panel is swapped for the
				// logged-out panel, refresh is hidden, landscape is disabled and the licence is
				// marked invalid for analytics.
				findViewById("loggedin_panel").setVisibility(View.GONE);
				findViewById("notloggedin_panel").setVisibility(View.VISIBLE);
				mBtnRefresh.setVisibility(View.GONE);
				mLandscapeEnabled = false;
				mValidLicense = false;
			}
		} else {
			initTabbar();
			initContent();
			showRotateDialog();
			mBtnRefresh.setVisibility(View.VISIBLE);
		}

	}
    /**
     * Waits one second on a plain thread, then hops to the UI thread to show RotateDeviceDialog.
     * This happens only while the "firstvisit" flag in this activity's private preferences is
     * still true (the default).
     */
    private void showRotateDialog() {
    	new Thread(){
    		public void run() {
    			try {
    				Thread.sleep(1000);
    			}catch(Exception ex){};
    			
    			runOnUiThread(new Runnable() {
					public void run() {
						final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				    	// isFinishing stops the dialog from being shown on an activity the user
				    	// already left during the one-second wait.
				    	if(!isFinishing() && prefs.getBoolean("firstvisit", true)) {
					    	RotateDeviceDialog dialog = new RotateDeviceDialog(MyStatsActivity.this);
					    	dialog.show();
					    	// The flag is cleared right after showing, so the hint appears only
					    	// once. commit writes it synchronously.
					    	prefs.edit().putBoolean("firstvisit", false).commit();
				    	}
	    			}
    			});
    		}
    	}.start();
    }
    
	/**
	 * Runs after onCreate, so the page path reflects the mValidLicense and mNoStats values set
	 * during the first content load.
	 */
	protected void onStart() {
		super.onStart();

		TrackerHelper.onStart("/stats/mystats"+(mValidLicense?(mNoStats?"/no-stats":""):"/invalid-license"));
	}

	protected void onStop() {
		super.onStop();

		TrackerHelper.onStop();
	}
	
	/**
	 * Fills the three message texts from TranslationHelper. loadFriends may later overwrite
	 * txtNoFriends with the connect-to-compare text.
	 */
	private void loadTranslations() {
		TextView txtNoLicense = (TextView) findViewById("txtNoLicense");
		txtNoLicense.setText(TranslationHelper
				.getTranslation("SLMOBILENOLICENSE"));

		TextView txtNoStats = (TextView) findViewById("txtNoStats");
		txtNoStats.setText(TranslationHelper.getTranslation("SLMOBILENOSTATS"));

		TextView txtNoFriends = (TextView) findViewById("txtNoFriends");
		txtNoFriends.setText(TranslationHelper
				.getTranslation("SLMOBILENOFRIENDS"));
	}

	/**
	 * Labels are uppercased. The races and ranking tabs start their activity with CLEAR_TOP and no
	 * transition animation, then finish this one, so tabs replace each other instead of stacking.
	 * The current tab gets no listener.
	 */
	private void initTabbar() {
		// stats
		Button btnStats = (Button) findViewById(Res.id("tabbar_btn_mystats"));
		btnStats.setText(btnStats.getText().toString().toUpperCase());

		// races
		Button btnRaces = (Button) findViewById(Res.id("tabbar_btn_races"));
		btnRaces.setText(btnRaces.getText().toString().toUpperCase());
		btnRaces.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MyStatsActivity.this, RacesActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

				overridePendingTransition(0, 0);
				finish();
			}
		});

		// ranking
		Button btnRanking = (Button) findViewById(Res.id("tabbar_btn_ranking"));
		btnRanking.setText(btnRanking.getText().toString().toUpperCase());
		btnRanking.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MyStatsActivity.this,
						RankingActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);

				overridePendingTransition(0, 0);
				finish();
			}
		});

	}

	// # CONTENT

	private void initContent() {
		// Can run more than once (from onCreate and after each refresh), so every branch sets the
		// visibility of both containers explicitly.
		View nostatsContainer = findViewById("nostats_container");
		View statsContainer = findViewById("stats_container");

		// With no user the stats container stays hidden and landscape is disabled. The friends
		// section below is still filled.
		if (mUser == null) {
			nostatsContainer.setVisibility(View.VISIBLE);
			statsContainer.setVisibility(View.GONE);
			mLandscapeEnabled = false;
		} else {
			nostatsContainer.setVisibility(View.GONE);
			statsContainer.setVisibility(View.VISIBLE);

			loadStats();
			loadResourcesAndGraph();
		}
		
		loadFriends();

		// When there is no user and the no-friends text isn't showing, the no-stats image is
		// switched to its small variant.
		if (mUser == null) {
			if (!(findViewById("txtNoFriends").getVisibility() == View.VISIBLE)) { 
				ImageView nostats = (ImageView) findViewById("img_nostats");
				nostats.setImageResource(Res
						.drawable("ico_statistics_nodata_small"));
			}
		}
	}

	/**
	 * Heats for the user come sorted on _id. The first row is shown as the first heat and the last
	 * row as the last race.
	 */
	private void loadStats() {
		Cursor cursorHeats = mHeatDM.cursorGetHeatsByCustomerId(
				mUser.getId(), "_id", true);

		boolean hasHeats = cursorHeats.getCount() != 0 ? true : false;

		Heat h1 = null;
		Heat h2 = null;

		if (hasHeats) {
			cursorHeats.moveToFirst();
			h1 = mHeatDM.getObjectFromCursor(cursorHeats);

			cursorHeats.moveToLast();
			h2 = mHeatDM.getObjectFromCursor(cursorHeats);

			mNoStats = false;
		} else {
			// With no heats, the stats container is hidden again even though initContent just
			// showed it, and mNoStats is set for analytics.
			View nostatsContainer = findViewById(Res.id("nostats_container"));
			View statsContainer = findViewById(Res.id("stats_container"));

			nostatsContainer.setVisibility(View.VISIBLE);
			statsContainer.setVisibility(View.GONE);

			mNoStats = true;
		}

		// Closed before the UI is filled. h1 and h2 were already built as objects, so they no
		// longer need the cursor.
		cursorHeats.close();

		/*
		 * fill info
		 */
		if (hasHeats) {
			TextView txtFirstRace = (TextView) findViewById("txt_firstrace");
			TextView txtLastRace = (TextView) findViewById("txt_lastrace");

			// format dates
			SimpleDateFormat df1 = new SimpleDateFormat("d");
			// A date is built from three parts: the day from pattern "d", a month name from a
			// resource array indexed by Date.getMonth(), and the year from "yyyy". getMonth counts
			// from 0, so January picks the array's first entry.
			SimpleDateFormat df2 = new SimpleDateFormat("yyyy");

			String[] months = getResources().getStringArray(Res.array("generalmonthnamesshort"));

			String date1 = df1.format(h1.getStartTime()) + " "
					+ months[h1.getStartTime().getMonth()] + " "
					+ df2.format(h1.getStartTime());
			String date2 = df1.format(h2.getStartTime()) + " "
					+ months[h2.getStartTime().getMonth()] + " "
					+ df2.format(h2.getStartTime());

			txtFirstRace.setText(Html.fromHtml(getString(Res
					.string("SLFIRSTHEAT"))
					+ ": <b>" + date1 + "</b>"));
			txtLastRace.setText(Html.fromHtml(getString(Res
					.string("SLLASTRACE"))
					+ ": <b>" + date2 + "</b>"));

			
			// finished counts every drive row for the user, not only podium places.
			Cursor drives = mDriverDM.cursorGetAllByUserId(
					mUser.getId(), null, true);

			int finished = drives.getCount();
			int gold = 0;
			int silver = 0;
			int bronze = 0;

			if (finished != 0) {
				drives.moveToFirst();

				// The column is looked up once by name. Positions other than 1, 2 or 3 add to no
				// medal. For example, positions 1, 3 and 5 give finished 3, gold 1, silver 0 and
				// bronze 1.
				int columnIndex = drives.getColumnIndex("F_DR_POSITION");
				int cursor_length = drives.getCount();
				for (int i = 0; i < cursor_length; i++) {
					int place = drives.getInt(columnIndex);
					switch (place) {
						case 1:
							gold++;
							break;
						case 2:
							silver++;
							break;
						case 3:
							bronze++;
							break;
					}
					drives.moveToNext();
				}
			}
			drives.close();

			// update UI
			// -- finished
			TextView finished_text = (TextView) findViewById("finished_text");
			finished_text.setText("x " + finished + "");

			// -- gold
			TextView gold_text = (TextView) findViewById("gold_text");
			gold_text.setText("x " + gold + "");

			// -- silver
			TextView silver_text = (TextView) findViewById("silver_text");
			silver_text.setText("x " + silver + "");

			// -- bronze
			TextView bronze_text = (TextView) findViewById("bronze_text");
			bronze_text.setText("x " + bronze + "");
		}
	}

	/**
	 * Builds the resource selector for the best-times mode and loads the first graph. In the modes
	 * with lists, the first entry that has drives for the user is preferred.
	 */
	private void loadResourcesAndGraph() {
		final HorizontalSelector selector = (HorizontalSelector) findViewById("resource_selector");
		View selectorContainer = findViewById("resource_selector_container");

		final ImageView mSliderLeftImage = (ImageView) findViewById("btn_slider_left");
		final ImageView mSliderRightImage = (ImageView) findViewById("btn_slider_right");

		mBestTimesMode = ApplicationController.instance().getSettingsHelper()
				.getBestTimesMode();

		// A single resource has no selector, so every drive of the user is graphed.
		if (mBestTimesMode == BestTimesMode.SingleResource) {
			// don't display dropdown for a single resource
			selectorContainer.setVisibility(View.GONE);

			loadGraph();
		} else if (mBestTimesMode == BestTimesMode.MultiResource) {

			// Tracks are read sorted on F_TR_DESC, and that order is the selector order.
			mTracks = mTrackDM.getObjectListFromCursor(mTrackDM.cursorGetAll(
					"F_TR_DESC", true));

			// The adapter and listener are installed only for two or more tracks. With one track
			// the container is hidden, but the scan below still graphs that track.
			if (mTracks.size() > 1) {
				selector
						.setAdapter(new HorizontalSelector.HorizontalSelectorAdapter() {
							public View getView(int position, ViewGroup parent) {
								TextView v = (TextView) LayoutInflater.from(
										MyStatsActivity.this).inflate(
										Res.layout("general_listitem_horizontalselector"),
										parent, false);
								v.setText(mTracks.get(position).getName());
								return (v);
							}

							public int getCount() {
								return (mTracks.size());
							}
						});

				selector
						.setListener(new HorizontalSelector.HorizontalSelectorListener() {
							public void onSelectionChanged(int selection) {
								loadGraph(mTracks.get(selection));

								// Alpha 100 dims an arrow and 255 shows it fully. With 3 tracks,
								// selection 0 dims the left arrow, and selection 2 dims the right
								// arrow.
								mSliderLeftImage
										.setAlpha(selection <= 0 ? 100 : 255);
								mSliderRightImage
										.setAlpha(selection >= mTracks.size() - 1 ? 100
												: 255);
							}
						});

			} else {
				// don't display dropdown, if only 1 track
				selectorContainer.setVisibility(View.GONE);
			}

			// The loop condition stops at the first track with drives. That track is graphed and
			// selected, so the user lands on data when any exists.
			boolean hasData = false;
			int numTracks = mTracks.size();
			for (int i = 0; i < numTracks && !hasData; ++i) {
				Cursor c = mDriverDM.getAllFromUserByTrack(mUser.getId(),
						mTracks.get(i).getId());
				int count = c.getCount();
				c.close();

				if (count != 0) {
					hasData = true;

					loadGraph(mTracks.get(i));
					selector.setSelection(i);

					// Only the arrow at the end reached is dimmed. With a single track, i is 0, so
					// the left arrow is dimmed.
					if (i == 0) {
						mSliderLeftImage.setAlpha(100);
					} else if (i == numTracks - 1) {
						mSliderRightImage.setAlpha(100);
					}
				}
			}
			// No track has drives: the first track is graphed, which shows the empty state. With
			// no tracks at all, every drive of the user is graphed instead.
			if (!hasData) {
				if (mTracks.size() != 0) {
					loadGraph(mTracks.firstElement());
					mSliderLeftImage.setAlpha(100);
				} else {
					selectorContainer.setVisibility(View.GONE);
					loadGraph();
				}
			}

		} else if (mBestTimesMode == BestTimesMode.MultiBestTimesGroups) {

			// The best-times-groups mode follows the same steps as the track mode, using groups
			// sorted on F_BT_DESC.
			mBestTimesGroups = mBestTimesDM
					.getObjectListFromCursor(mBestTimesDM.cursorGetAll(
							"F_BT_DESC", true));

			if (mBestTimesGroups.size() > 1) {
				selector
						.setAdapter(new HorizontalSelector.HorizontalSelectorAdapter() {
							public View getView(int position, ViewGroup parent) {
								TextView v = (TextView) LayoutInflater.from(
										MyStatsActivity.this).inflate(
										Res.layout("general_listitem_horizontalselector"),
										parent, false);
								v.setText(mBestTimesGroups.get(position)
										.getName());
								return (v);
							}

							public int getCount() {
								return (mBestTimesGroups.size());
							}
						});

				selector
						.setListener(new HorizontalSelector.HorizontalSelectorListener() {
							public void onSelectionChanged(int selection) {
								loadGraph(mBestTimesGroups.get(selection));

								mSliderLeftImage
										.setAlpha(selection <= 0 ? 100 : 255);
								mSliderRightImage
										.setAlpha(selection >= mBestTimesGroups
												.size() - 1 ? 100 : 255);
							}
						});
			} else {
				// don't display dropdown, if only 1 group
				selectorContainer.setVisibility(View.GONE);
			}

			boolean hasData = false;
			int numGroups = mBestTimesGroups.size();
			for (int i = 0; i < numGroups && !hasData; ++i) {
				Cursor c = mDriverDM.getAllFromUserByBestTimesGroup(mUser
						.getId(), mBestTimesGroups.get(i).getId());
				int count = c.getCount();
				c.close();

				if (count != 0) {
					hasData = true;

					loadGraph(mBestTimesGroups.get(i));
					selector.setSelection(i);

					if (i == 0) {
						mSliderLeftImage.setAlpha(100);
					} else if (i == numGroups - 1) {
						mSliderRightImage.setAlpha(100);
					}
				}
			}
			if (!hasData) {
				if (mBestTimesGroups.size() != 0) {
					loadGraph(mBestTimesGroups.firstElement());
					mSliderLeftImage.setAlpha(100);
				} else {
					selectorContainer.setVisibility(View.GONE);
					loadGraph();
				}
			}

		} else {
			// The combined mode always installs the adapter and listener, even for zero or one
			// entry. Tracks fill positions 0 to numTracks-1, and groups follow.
			mTracks = mTrackDM.getObjectListFromCursor(mTrackDM.cursorGetAll(
					"F_TR_DESC", true));
			mBestTimesGroups = mBestTimesDM
					.getObjectListFromCursor(mBestTimesDM.cursorGetAll(
							"F_BT_DESC", true));

			// tracks first, then besttimes groups
			selector
					.setAdapter(new HorizontalSelector.HorizontalSelectorAdapter() {
						public View getView(int position, ViewGroup parent) {
							TextView v = (TextView) LayoutInflater.from(
									MyStatsActivity.this).inflate(
									Res.layout("general_listitem_horizontalselector"),
									parent, false);

							// With 2 tracks and 3 groups, getCount is 5, and position 3 maps to
							// group 3 - 2 = 1.
							int numTracks = mTracks.size();
							if (position < numTracks) {
								v.setText(mTracks.get(position).getName());
							} else {
								v
										.setText(mBestTimesGroups.get(
												position - numTracks).getName());
							}

							return (v);
						}

						public int getCount() {
							return (mTracks.size() + mBestTimesGroups.size());
						}
					});

			selector
					.setListener(new HorizontalSelector.HorizontalSelectorListener() {
						public void onSelectionChanged(int selection) {
							// The same position split as the adapter. The listener and adapter
							// must agree, or a click would graph a different entry than the one
							// shown.
							int numTracks = mTracks.size();
							if (selection < numTracks) {
								loadGraph(mTracks.get(selection));
							} else {
								loadGraph(mBestTimesGroups.get(selection
										- numTracks));
							}

							// The right arrow is dimmed at the last combined position,
							// mTracks.size() + mBestTimesGroups.size() - 1.
							mSliderLeftImage.setAlpha(selection <= 0 ? 100
									: 255);
							mSliderRightImage
									.setAlpha(selection >= mTracks.size()
											+ mBestTimesGroups.size() - 1 ? 100
											: 255);
						}
					});

			// Tracks are searched before groups. The first entry with drives, in selector order,
			// wins.
			boolean hasData = false;

			// first try track drives
			int numTracks = mTracks.size();
			for (int i = 0; i < numTracks && !hasData; ++i) {
				Cursor c = mDriverDM.getAllFromUserByTrack(mUser.getId(),
						mTracks.get(i).getId());
				int count = c.getCount();
				c.close();

				if (count != 0) {
					hasData = true;

					loadGraph(mTracks.get(i));
					selector.setSelection(i);

					if (i == 0) {
						mSliderLeftImage.setAlpha(100);
					} else if (i == numTracks - 1) {
						mSliderRightImage.setAlpha(100);
					}
				}
			}

			// then try besttimesgroup drives
			int numGroups = mBestTimesGroups.size();
			// Runs only when no track had drives, because hasData stops the loop otherwise.
			for (int i = 0; i < numGroups && !hasData; ++i) {
				Cursor c = mDriverDM.getAllFromUserByBestTimesGroup(mUser
						.getId(), mBestTimesGroups.get(i).getId());
				int count = c.getCount();
				c.close();

				if (count != 0) {
					hasData = true;

					loadGraph(mBestTimesGroups.get(i));
					// groups come after the tracks in the selector
					selector.setSelection(numTracks + i);

					// The left arrow is dimmed only when there are no tracks and the first group
					// matched. The right arrow is dimmed when the last group matched.
					if (numTracks + i == 0) {
						mSliderLeftImage.setAlpha(100);
					} else if (i == numGroups - 1) {
						mSliderRightImage.setAlpha(100);
					}
				}
			}
			// Fallback order: first track, then first group, then all drives with the selector
			// hidden.
			if (!hasData) {
				if (mTracks.size() != 0) {
					loadGraph(mTracks.firstElement());
					mSliderLeftImage.setAlpha(100);
				} else if (mBestTimesGroups.size() != 0) {
					loadGraph(mBestTimesGroups.firstElement());
					mSliderLeftImage.setAlpha(100);
				} else {
					selectorContainer.setVisibility(View.GONE);
					loadGraph();
				}
			}
		}
	}

	/**
	 * Graphs every drive of the user, with fastest and average times taken over all of them.
	 */
	private void loadGraph() {
		Logcat.d("STATS", "loading all times");
		// load graph
		Vector<Driver> trackDrives = mDriverDM
		.getObjectListFromCursor(mDriverDM.getAllFromUser(
				mUser.getId()));

		View contentContainer = findViewById("resourceselection_contentcontainer");
		View noContentContainer = findViewById("resourceselection_nocontentcontainer");
		View linegraphContainer = findViewById("linegraph_container");

		// Each loadGraph overload sets mLandscapeEnabled, so the most recent call decides whether
		// landscape full screen is allowed.
		if (trackDrives.size() != 0) {
			mLandscapeEnabled = true;
			
			contentContainer.setVisibility(View.VISIBLE);
			noContentContainer.setVisibility(View.GONE);
			linegraphContainer.setVisibility(View.VISIBLE);

			// The times come back as ints and are shown through ParseUtils.parseTime.
			int fastestTime = mDriverDM.getFastestTime(mUser.getId());
			int averageTime = mDriverDM.getAverageTime(mUser.getId());

			// update stats
			TextView txtBestTime = (TextView) findViewById("txt_besttime");
			TextView txtAverageTime = (TextView) findViewById("txt_averagetime");

			txtBestTime.setText(Html.fromHtml(getString(Res
					.string("SLBESTTIME"))
					+ ": <b>" + ParseUtils.parseTime(fastestTime) + "</b>"));
			txtAverageTime.setText(Html.fromHtml(getString(Res
					.string("SLAVERAGE"))
					+ ": <b>" + ParseUtils.parseTime(averageTime) + "</b>"));

			loadGraph(trackDrives);
		} else {
			mLandscapeEnabled = false;
			
			contentContainer.setVisibility(View.GONE);
			noContentContainer.setVisibility(View.VISIBLE);
			linegraphContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Like the all-drives version, but drives, fastest time and average time are all limited to
	 * one best-times group.
	 */
	private void loadGraph(BestTimes besttimesgroup) {
		Logcat.d("STATS", "loading besttimesgroup "+besttimesgroup.getName());
		// load graph
		Vector<Driver> trackDrives = mDriverDM
				.getObjectListFromCursor(mDriverDM.getAllFromUserByBestTimesGroup(mUser.getId(),
						besttimesgroup.getId()));

		View contentContainer = findViewById("resourceselection_contentcontainer");
		View noContentContainer = findViewById("resourceselection_nocontentcontainer");
		View linegraphContainer = findViewById("linegraph_container");

		if (trackDrives.size() != 0) {
			mLandscapeEnabled = true;
			
			contentContainer.setVisibility(View.VISIBLE);
			noContentContainer.setVisibility(View.GONE);
			linegraphContainer.setVisibility(View.VISIBLE);

			int fastestTime = mDriverDM
					.getFastestTimeByBestTimesGroup(mUser.getId(),
							besttimesgroup.getId());
			int averageTime = mDriverDM.getAverageTimeByBestTimesGroup(mUser
					.getId(), besttimesgroup.getId());

			// update stats
			TextView txtBestTime = (TextView) findViewById("txt_besttime");
			TextView txtAverageTime = (TextView) findViewById("txt_averagetime");

			txtBestTime.setText(Html.fromHtml(getString(Res
					.string("SLBESTTIME"))
					+ ": <b>" + ParseUtils.parseTime(fastestTime) + "</b>"));
			txtAverageTime.setText(Html.fromHtml(getString(Res
					.string("SLAVERAGE"))
					+ ": <b>" + ParseUtils.parseTime(averageTime) + "</b>"));

			loadGraph(trackDrives);
		} else {
			mLandscapeEnabled = false;
			
			contentContainer.setVisibility(View.GONE);
			noContentContainer.setVisibility(View.VISIBLE);
			linegraphContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Like the all-drives version, but drives, fastest time and average time are all limited to
	 * one track.
	 */
	private void loadGraph(Track track) {
		Logcat.d("STATS", "loading track "+track.getName());
		// load graph
		Vector<Driver> trackDrives = mDriverDM
				.getObjectListFromCursor(mDriverDM
						.getAllFromUserByTrack(mUser.getId(), track.getId()));

		View contentContainer = findViewById("resourceselection_contentcontainer");
		View noContentContainer = findViewById("resourceselection_nocontentcontainer");
		View linegraphContainer = findViewById("linegraph_container");

		if (trackDrives.size() != 0) {
			mLandscapeEnabled = true;
			
			contentContainer.setVisibility(View.VISIBLE);
			noContentContainer.setVisibility(View.GONE);
			linegraphContainer.setVisibility(View.VISIBLE);

			int fastestTime = mDriverDM.getFastestTimeOnATrack(mUser.getId(),
					track.getId());
			int averageTime = mDriverDM.getAverageTimeOnATrack(mUser.getId(),
					track.getId());

			// update UI
			// -- stats
			TextView txtBestTime = (TextView) findViewById("txt_besttime");
			TextView txtAverageTime = (TextView) findViewById("txt_averagetime");

			txtBestTime.setText(Html.fromHtml(getString(Res
					.string("SLBESTTIME"))
					+ ": <b>" + ParseUtils.parseTime(fastestTime) + "</b>"));
			txtAverageTime.setText(Html.fromHtml(getString(Res
					.string("SLAVERAGE"))
					+ ": <b>" + ParseUtils.parseTime(averageTime) + "</b>"));

			loadGraph(trackDrives);
		} else {
			mLandscapeEnabled = false;
			
			contentContainer.setVisibility(View.GONE);
			noContentContainer.setVisibility(View.VISIBLE);
			linegraphContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one data line with one point per drive, keyed by the drive id, with the value
	 * getLow() / 1000f. A low of 45230 plots as 45.23. Legend entries share the drive's index.
	 */
	private void loadGraph(Vector<Driver> trackDrives) {
		LineGraph lineGraph = new LineGraph();
		lineGraph.setShowDataLineLegend(false);
		lineGraph.setShowValueLegend(true);
		lineGraph.setHighestValueUp(true);
		lineGraph.setTwolineTimeLegendDescription(true);
		lineGraph.setVerticalScrollable(false);

		int numDrives = trackDrives.size();
		GraphPoint[] driveData = new GraphPoint[numDrives];
		Vector<GraphTimeLegendPoint> timeLegend = new Vector<GraphTimeLegendPoint>(numDrives);

		for (int i=0; i < numDrives; ++i) {
			Driver d = trackDrives.get(i);

			driveData[i] = new GraphPoint(d.getId(), d.getLow() / 1000f);

			try {
				// F_HE_STARTTIME is split on a space. A value "A.B C" gives day pieces A and B,
				// which are passed to SMSDateFormatter as (B, A), and C becomes the second legend
				// line.
				String[] pieces = d.otherData.get("F_HE_STARTTIME").split(" ");

				String day = "";
				// If the day can't be parsed, it stays empty and the legend point is still added.
				// An outer failure skips only this legend point, because the data point was
				// already stored.
				try {
					String[] dayPieces = pieces[0].split("\\.");
					day = new SMSDateFormatter(this).toString(dayPieces[1], dayPieces[0]);
				} catch(Exception ex) {
				}

				String hour = "";
				if (pieces.length > 1) {
					hour = pieces[1];
				}

				timeLegend.add(new GraphTimeLegendPoint(i,day,hour));
			} catch(Exception ex) {
			}
		}

		// One line in the app highlight colour.
		Vector<GraphDataLine> dataLines = new Vector<GraphDataLine>(1);
		dataLines.add(new GraphDataLine(getResources().getColor(Res.color("app_highlightcolor")), true, driveData));

		lineGraph.setData(dataLines);
		lineGraph.setLegend(timeLegend);

		mLineGraph.setData(lineGraph, 20 * ScreenHelper.getDensityMultiplier(this), 5);
		// The id passed back is the GraphPoint key, which is the drive id. It is used to load the
		// drive and its heat for HeatDriverDialog.
		mLineGraph.setGraphPointClicklistener(new LineGraphView.GraphPointClickListener() {
			public void onGraphPointClick(String selectedDriverId) {
				Driver driver = mDriverDM.getById(selectedDriverId);
				Heat h = mHeatDM.getById(driver.getHeatId());
				HeatDriverDialog dialog = new HeatDriverDialog(MyStatsActivity.this, h, driver);
				dialog.show();
			}
		});
	}

	// # FRIENDS

	private void loadFriends() {
		// Fills the two friend slots, their detail lines and the friends button. What it shows
		// depends on whether a Facebook token exists and whether any friend has shared a heat with
		// the user.
		View friend1Container = findViewById("friend1_container");
		View friend2Container = findViewById("friend2_container");
		TextView txtNoFriends = (TextView) findViewById("txtNoFriends");
		Button btnFriends = (Button) findViewById("btn_friends");
		Button btnInviteFriends = (Button) findViewById("btn_invite_friends");
		
		// Shared by the invite button and, when no friends are found, the friends button. Every
		// outcome of the request dialog is ignored.
		View.OnClickListener inviteFriendsAction = new View.OnClickListener() {
			public void onClick(View v) {
				Facebook.DialogListener dl = new Facebook.DialogListener() {
					public void onFacebookError(FacebookError e) {}
					public void onError(DialogError e) {}
					public void onComplete(Bundle values) {}
					public void onCancel() {}
				};

				// Analytics
		        TrackerHelper.trackPageView("/stats/mystats/invite");
				
				String message = getString(Res.string("SLMOBILEINVITATIONMESSAGETEXT"));

				FacebookHelper.Dialog.dialogAppRequest(self, null, message, dl);
			}
		};

		btnInviteFriends.setText(Res.string("SLINVITEFRIENDS"));
		btnInviteFriends.setOnClickListener(inviteFriendsAction);

		// A Facebook connection here means a stored token that is non-null and non-empty.
		if (FacebookHelper.getFacebookToken(self) != null
				&& FacebookHelper.getFacebookToken(self).length() != 0) {
			FacebookFriend friend1 = null;
			FacebookFriend friend2 = null;

			String friend1Message = "";
			String friend2Message = "";

			/*
			 * if the user is connected to facebook
			 * - 2 friends i've raced with
			 * - 1 friend i've raced with + 1 random friend
			 * - 1 or 2 random friends
			 */
			Cursor c1 = mFacebookFriendDM.cursorGetRandomWhichIHaveRacedWith();

			// The first random friend who raced with the user becomes friend1, and the detail line
			// gives the date of a heat they shared.
			if (c1.moveToFirst()) {
				// 1st friend i've raced with
				friend1 = mFacebookFriendDM.getObjectFromCursor(c1);

				// Shared heats are sorted on _id with the flag false, and the start time of the
				// first row is used.
				Cursor commonHeatCursor = mHeatDM.cursorGetHeatsWhichShareDrivers(mUser.getId(), friend1.getUserId(), "_id", false);
				if (commonHeatCursor.moveToFirst()) {
					String date = ParseUtils.formatDate(mHeatDM.getObjectFromCursor(commonHeatCursor).getStartTime());
					String[] datepieces = date.split("/");
					// Relies on formatDate giving three "/"-separated parts. When the third part
					// equals the current year (getYear() + 1900), the year is dropped, so
					// "a/b/<this year>" becomes "a/b".
					if (datepieces[2].equals(""+((new Date().getYear())+1900))) {
						date = datepieces[0] + "/" + datepieces[1];
					}
					friend1Message = getString(Res.string("SLRACEDTOGETHERON")).replace("[date]", date);
				}
				commonHeatCursor.close();

				// A second raced-with row gives friend2 with its own shared-heat date.
				if (c1.moveToNext()) {
					// 2nd friend i've raced with
					friend2 = mFacebookFriendDM.getObjectFromCursor(c1);
 
					commonHeatCursor = mHeatDM.cursorGetHeatsWhichShareDrivers(mUser.getId(), friend2.getUserId(), "_id", false);
					if (commonHeatCursor.moveToFirst()) {
						String date = ParseUtils.formatDate(mHeatDM.getObjectFromCursor(commonHeatCursor).getStartTime());
						String[] datepieces = date.split("/");
						if (datepieces[2].equals(""+((new Date().getYear())+1900))) {
							date = datepieces[0] + "/" + datepieces[1];
						}
						friend2Message = getString(Res.string("SLRACEDTOGETHERON")).replace("[date]", date);
					}
					commonHeatCursor.close();
				} else {
					// an additional random friend
					Cursor c2 = mFacebookFriendDM.cursorGetRandom();
					// Only one random draw is made. When it returns friend1 again, friend2 stays
					// null and its slot is hidden later.
					if (c2.moveToFirst() && !friend1.getId().equals(mFacebookFriendDM.getObjectFromCursor(c2).getId())) {
						friend2 = mFacebookFriendDM.getObjectFromCursor(c2);
						
						// A random friend has no shared heat, so the line shows the last race of
						// that friend instead.
						Cursor heatCursor = mHeatDM.cursorGetHeatsByCustomerId(friend2.getUserId(), "_id", false);
						if (heatCursor.moveToFirst()) {
							String date = ParseUtils.formatDate(mHeatDM.getObjectFromCursor(heatCursor).getStartTime());
							String[] datepieces = date.split("/");
							if (datepieces[2].equals(""+((new Date().getYear())+1900))) {
								date = datepieces[0] + "/" + datepieces[1];
							}
							// fromHtml(...).toString() flattens the bold markup to plain text
							// before it is passed to fromHtml again when displayed.
							friend2Message = Html.fromHtml(getString(Res.string("SLLASTRACE")) + ": <b>" + date + "</b>").toString();
						}
						heatCursor.close();
					}
					c2.close();
				}
			} else {
				// only random friends, with their last race date
				Cursor c2 = mFacebookFriendDM.cursorGetRandom();
				// With no raced-with friend, up to two random rows from one cursor fill both
				// slots, each with its own last-race line.
				if (c2.moveToFirst()) {
					friend1 = mFacebookFriendDM.getObjectFromCursor(c2);
				
					// A friend without a user id gets no heat lookup, and the detail line stays
					// empty.
					if (friend1.getUserId() != null && !"".equals(friend1.getUserId())) {
						Cursor heatCursor = mHeatDM.cursorGetHeatsByCustomerId(friend1.getUserId(), "_id", false);
						if (heatCursor.moveToFirst()) {
							String date = ParseUtils.formatDate(mHeatDM.getObjectFromCursor(heatCursor).getStartTime());
							String[] datepieces = date.split("/");
							if (datepieces[2].equals(""+((new Date().getYear())+1900))) {
								date = datepieces[0] + "/" + datepieces[1];
							}
							friend1Message = Html.fromHtml(getString(Res.string("SLLASTRACE")) + ": <b>" + date + "</b>").toString();
						}
						heatCursor.close();
					}

					if (c2.moveToNext()) {
						friend2 = mFacebookFriendDM.getObjectFromCursor(c2);
						
						if (friend2.getUserId() != null && !"".equals(friend2.getUserId())) {
							Cursor heatCursor = mHeatDM.cursorGetHeatsByCustomerId(friend2.getUserId(), "_id", false);
							if (heatCursor.moveToFirst()) {
								String date = ParseUtils.formatDate(mHeatDM.getObjectFromCursor(heatCursor).getStartTime());
								String[] datepieces = date.split("/");
								if (datepieces[2].equals(""+((new Date().getYear())+1900))) {
									date = datepieces[0] + "/" + datepieces[1];
								}
								friend2Message = Html.fromHtml(getString(Res.string("SLLASTRACE")) + ": <b>" + date + "</b>").toString();
							}
							heatCursor.close();
						}
					}
				}
				c2.close();
			}
			// c1 is closed on every path here, after any c2 it led to has been closed.
			c1.close();

			if (friend1 != null) {
				txtNoFriends.setVisibility(View.GONE);
				
				// The text is set from the resource, then read back and uppercased.
				btnFriends.setText(Res.string("SLMOREFRIENDS"));
				btnFriends.setText(btnFriends.getText().toString().toUpperCase());
				btnFriends.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TrackerHelper.trackPageView("/stats/mystats/morefriends");

						Intent i = new Intent(self, FriendsListActivity.class);
						startActivity(i);
					}
				});

				// Friend 1
				NetworkImageView imgFriend1 = (NetworkImageView) findViewById("friend1_img");
				// A profile picture URL is used only for an id that is non-empty and not the
				// literal text "null". Otherwise the default picture is shown.
				if (friend1.getUserId() != null && !"".equals(friend1.getUserId())  && !"null".equals(friend1.getUserId())) {
					imgFriend1.setImageUrl(ImageUtil.getProfilePicUrl(this, friend1.getUserId()), Res.drawable("default_pic"));
				} else {
					imgFriend1.setImageResource(Res.drawable("default_pic"));
				}

				TextView txtFriend1 = (TextView) findViewById("friend1_name");
				txtFriend1.setText(friend1.getFirstname() + " " + friend1.getLastname());

				TextView txtFriend1Details = (TextView) findViewById("friend1_details");
				txtFriend1Details.setText(Html.fromHtml(friend1Message));
				
				friend1Container.setOnClickListener(new OnFriendClickListener(friend1.getUserId()));

				// Friend 2
				if (friend2 != null) {
					NetworkImageView imgFriend2 = (NetworkImageView) findViewById("friend2_img");
					if (friend2.getUserId() != null && !"".equals(friend2.getUserId())  && !"null".equals(friend2.getUserId())) {
						imgFriend2.setImageUrl(ImageUtil.getProfilePicUrl(this, friend2.getUserId()), Res.drawable("default_pic"));
					} else {
						imgFriend2.setImageResource(Res.drawable("default_pic"));
					}

					TextView txtFriend2 = (TextView) findViewById("friend2_name");
					txtFriend2.setText(friend2.getFirstname() + " " + friend2.getLastname());

					TextView txtFriend2Details = (TextView) findViewById("friend2_details");
					txtFriend2Details.setText(Html.fromHtml(friend2Message));
					
					friend2Container.setOnClickListener(new OnFriendClickListener(friend2.getUserId()));
				} else {
					// Only friend1 was found, so the second slot is hidden.
					friend2Container.setVisibility(View.GONE);
				}
				
				btnInviteFriends.setVisibility(View.VISIBLE);
			} else {
				// Connected but no friends: the friends button turns into an invite button, and
				// the no-friends text shows.
				btnFriends.setText(Res.string("SLINVITEFRIENDS"));
				btnFriends.setOnClickListener(inviteFriendsAction);

				friend1Container.setVisibility(View.GONE);
				friend2Container.setVisibility(View.GONE);

				txtNoFriends.setVisibility(View.VISIBLE);
			}
		} else {
			// Not connected: the no-friends text asks to connect, and the button opens
			// FacebookLoginActivity with request code 39, handled in onActivityResult.
			txtNoFriends.setText(TranslationHelper.getTranslation("SLMOBILECONNECTTOCOMPARE"));

			btnFriends.setText(Res.string("SLSIGNINFACEBOOK"));
			btnFriends.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TrackerHelper.trackPageView("/stats/mystats/facebook-connect");
					
					Intent i = new Intent(self, FacebookLoginActivity.class);
					startActivityForResult(i, 39);
				}
			});

			friend1Container.setVisibility(View.GONE);
			friend2Container.setVisibility(View.GONE);

			txtNoFriends.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens FriendProfileActivity with the friend's user id as the "id" extra and no transition
	 * animation. A null or empty id makes the click do nothing.
	 */
	class OnFriendClickListener implements View.OnClickListener  {
		private String friendId;
		public OnFriendClickListener(String friendId) {
			this.friendId = friendId;
		}
		public void onClick(View v) {
			if (friendId != null && friendId.length() != 0) {
				Intent i = new Intent(MyStatsActivity.this, FriendProfileActivity.class);
				i.putExtra("id", friendId);

				startActivity(i);
				overridePendingTransition(0, 0);
			}
		}
	}
	
	/**
	 * For request code 39, result codes 111 and 333 both start a new instance of this activity, so
	 * the content is rebuilt with the new Facebook state. This instance isn't finished here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// result of the facebook login
		if (requestCode == 39) {
			if (resultCode == 111) {
				// restart activity
				Intent i = new Intent(self, self.getClass());
				startActivity(i);
			} else if (resultCode == 333) {
				// restart activity
				Intent i = new Intent(self, self.getClass());
				startActivity(i);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The graph view is paused and resumed along with the activity. Orientation is re-read and
		// applied here, which is also the first time the layout is switched after onCreate.
		mLineGraph.onResume();
		
		checkOrientation(null);
		updateOrientation();
	}

	@Override
	public void onPause() {
		super.onPause();
		mLineGraph.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// When configuration changes are delivered here instead of recreating the activity, the
		// new orientation is applied in place.
		checkOrientation(newConfig);
		updateOrientation();
	}
	
	private void checkOrientation(Configuration c) {
		// A null configuration means the current one from the resources.
		if (c == null) {
			c = getResources().getConfiguration();
		}
		
		mLandscapeMode = c.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * Landscape with a graph hides the tab bar, moves mLineGraph into content_container and goes
	 * full screen. Any other case moves it back into linegraph_container. The parent checks make
	 * repeated calls leave the view where it is instead of adding it twice.
	 */
	private void updateOrientation() {
		View fullTabbarContainer = findViewById("full_tabbar_container");
		RelativeLayout statsContainer = (RelativeLayout) findViewById("linegraph_container");
		RelativeLayout contentContainer = (RelativeLayout) findViewById("content_container");
		
		if (mLandscapeMode && mLandscapeEnabled) {
			fullTabbarContainer.setVisibility(View.GONE);
			
			if (statsContainer.equals(mLineGraph.getParent())) {
				statsContainer.removeView(mLineGraph);
				contentContainer.addView(mLineGraph);
			}

			// While the dashboard isn't visible, it is kept from becoming visible during
			// landscape.
			if (!isDashboardVisible()) {
				disallowDashboardVisible();
			}
			
			ScreenHelper.setFullScreen(this, true);
		} else {
			fullTabbarContainer.setVisibility(View.VISIBLE);

			if (contentContainer.equals(mLineGraph.getParent())) {
				contentContainer.removeView(mLineGraph);
				statsContainer.addView(mLineGraph);
			}
			
			allowDashboardVisible();
			
			ScreenHelper.setFullScreen(this, false);
		}
	}
	
	/**
	 * Only defers to the superclass.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
