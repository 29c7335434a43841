/*
 * Shows another user's racing profile: name, nickname and picture, podium and finish counts, the
 * date of the last race, and a line graph of that user's lap times with a line for the viewer's
 * own best time. onCreate takes the user id from the "id" extra or from a customer_id query
 * parameter, loads the data managers, and then fills in either the stats views or the no-stats
 * view. Which graph is shown depends on the best-times mode in the settings; a horizontal selector
 * can switch between tracks and best-times groups. The graph-loading methods decide whether
 * landscape is allowed, and updateOrientation then moves the graph into a full-screen container
 * when the device is in landscape.
 */
package be.obravia.smstiming.ui.stats.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obravia.helper.ScreenHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.Logcat;
import obravia.util.Res;
import obravia.view.HorizontalSelector;
import obravia.view.NetworkImageView;

import be.obravia.smstiming.data.datamanagers.BestTimesDM;
import be.obravia.smstiming.data.datamanagers.DriverDM;
import be.obravia.smstiming.data.datamanagers.HeatDM;
import be.obravia.smstiming.data.datamanagers.TrackDM;
import be.obravia.smstiming.data.datamanagers.UserDM;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.models.race.Heat;
import be.obravia.smstiming.data.models.track.BestTimes;
import be.obravia.smstiming.data.models.track.BestTimesMode;
import be.obravia.smstiming.data.models.track.Track;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.util.ParseUtils;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.widget.PageHeader;
import be.obravia.smstiming.widget.linegraph.LineGraphView;
import be.obravia.smstiming.widget.linegraph.data.GraphDataLine;
import be.obravia.smstiming.widget.linegraph.data.GraphIndicatorLine;
import be.obravia.smstiming.widget.linegraph.data.GraphPoint;
import be.obravia.smstiming.widget.linegraph.data.GraphTimeLegendPoint;
import be.obravia.smstiming.widget.linegraph.data.LineGraph;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class FriendProfileActivity extends DashboardActivity {

	/**
	 * Read from the settings in loadResourcesAndGraph; it picks whether the selector lists tracks,
	 * best-times groups or both.
	 */
	private BestTimesMode mBestTimesMode;
	/**
	 * Filled only in the modes that use groups. The selector adapter and listener read it by
	 * index, so it must be loaded before they are set.
	 */
	private Vector<BestTimes> mBestTimesGroups;
	/**
	 * Filled only in the modes that use tracks. In combined mode the tracks take the first
	 * selector positions, ahead of the groups.
	 */
	private Vector<Track> mTracks;
	
	/**
	 * The signed-in user. Their drives supply the "me" indicator line on the graph.
	 */
	private User mMe;
	/**
	 * The profile being shown; onCreate finishes the activity early if it cannot be found.
	 */
	private User mUser;
	private UserDM mUserDM;
	private HeatDM mHeatDM;
	private DriverDM mDriverDM;
	private TrackDM mTrackDM;
	private BestTimesDM mBestTimesDM;
	private LineGraphView mLineGraph;

	/**
	 * Set by checkOrientation from the current or newly delivered configuration.
	 */
	private boolean mLandscapeMode = false;
	/**
	 * Starts true. It is cleared when there is nothing to graph (no-stats view or an empty
	 * selection) and set again when a graph has data. updateOrientation needs both flags true
	 * before it goes full screen.
	 */
	private boolean mLandscapeEnabled = true;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set contentview
		setContentView(Res.layout("stats_activity_friendprofile"));
		// Tracking
		TrackerHelper.onCreate(self);
		
		// The id comes from the "id" extra when another screen opens this activity. Without it,
		// the intent data URI is used instead.
		String userId = getIntent().getStringExtra("id");
		// If null, started when clicked on a href
		if (userId == null) {
			// Only the first flag differs between the link case here and the extra case below.
			setActivityType(false, true);
			// The data string holds the customer_id as a query parameter
			String query = getIntent().getDataString();
			// Without an id or a data string there is nothing to show, so the activity closes. The
			// return keeps the rest of onCreate from running.
			if (query == null) {
				finish();
				return;
			}
			// Take the customer_id parameter from the query
			List<NameValuePair> queryList = null;
			try {
				// Every customer_id parameter is checked and none breaks the loop, so when it
				// appears more than once the last value wins. A malformed URI makes URI.create
				// throw, which the catch turns into finish.
				queryList = URLEncodedUtils.parse(URI.create(getIntent().getDataString()), "UTF-8");
				for (NameValuePair param : queryList) {
				    if ("customer_id".equals(param.getName())) {
				        userId = param.getValue();
				    }
				}
			} catch (Exception e) {
				finish();
				return;
			}
			// The URI parsed but had no customer_id parameter.
			if (userId == null) {
				finish();
				return;
	    	}
		}
		else {
			setActivityType(true, true);
		}
		// check orientation
		checkOrientation(null);
		// Get datamanagers
		mUserDM = ApplicationController.instance().getDatabaseManager().getUserDM();
		// All five managers come from the same application-wide database manager. They must be set
		// before the load methods below, which all use them.
		mHeatDM = ApplicationController.instance().getDatabaseManager().getHeatDM();
		mDriverDM = ApplicationController.instance().getDatabaseManager().getDriverDM();
		mTrackDM = ApplicationController.instance().getDatabaseManager().getTrackDM();
		mBestTimesDM = ApplicationController.instance().getDatabaseManager().getBestTimesDM();
		// Get linegraphview
		mLineGraph = (LineGraphView)findViewById("linegraph");
		// Set userdetail
		mUser = mUserDM.getById(userId);
		// An id with no matching local user closes the activity before any view reads mUser.
		if (mUser == null) {
			finish();
			return;
		}
		// Get me
		mMe = mUserDM.getCurrentUser();
		// Set header titles
		initHeader();
		// Load topview
		loadBasicInfo();
		
		// Check if the "friend" has heats
		boolean hasHeats = false;
		// Only the row count matters here; the cursor is closed straight away. This count decides
		// between the stats layout and the no-stats layout.
		Cursor allHeats = mDriverDM.cursorGetAllByUserId(userId, "_id", true);
		hasHeats = (allHeats.getCount() != 0);
		allHeats.close();
		// Has drives
		if (hasHeats) {
			// Load the heat information
			loadContent();
		}
		else {
			// Load the nostats view
			loadNoStatsView();
		}
		// Load the challenge friend buttons
		initChallengeFriendButton();
		
		// Set correct text for no stats in selector
		TextView txtNoData = (TextView)findViewById("txtNoData");
		// This runs in both branches, so the selector's no-data text is always set.
		txtNoData.setText(TranslationHelper.getTranslation("SLMOBILEFRIENDNOSTATS"));
    }

	@Override
	protected void onStart() {
		super.onStart();
		//Start tracking
    	TrackerHelper.onStart("/stats/mystats/friends/detail");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop tracking
    	TrackerHelper.onStop();
	}

	@Override
	public void onResume() {
		// Runs after onCreate has set mLandscapeEnabled through the load methods. A profile opened
		// in landscape therefore gets the right layout straight away.
		super.onResume();
		// Apply the orientation it was opened in
		updateOrientation();
	}

    /**
     * Upper-cases the three tab-bar labels and wires each one to its stats screen.
     */
    private void initHeader() {
    	// Set pageheader text
    	((PageHeader)findViewById("page_header")).setText(getString("SLSTATISTICS"));
    	// Fix tabbar button
    	Button btnStats = (Button)findViewById("tabbar_btn_mystats");
    	btnStats.setText(btnStats.getText().toString().toUpperCase());
    	btnStats.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
    		// CLEAR_TOP brings an existing instance of the target screen forward and drops the
    		// screens above it. overridePendingTransition(0, 0) turns off the switch animation,
    		// and finish removes this profile from the back stack.
    		Intent i = new Intent(self, MyStatsActivity.class);
    		// Makes sure the current list doesn't get added to the history
    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			overridePendingTransition (0, 0);
			finish();
    	}});
    	// Fix tabbar button
    	Button btnRaces = (Button)findViewById("tabbar_btn_races");
    	btnRaces.setText(btnRaces.getText().toString().toUpperCase());
    	btnRaces.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
    		Intent i = new Intent(self, RacesActivity.class);
    		// Makes sure the current list doesn't get added to the history
    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			overridePendingTransition (0, 0);
			finish();
    	}});
    	// Fix tabbar button
    	Button btnRanking = (Button)findViewById("tabbar_btn_ranking");
    	btnRanking.setText(btnRanking.getText().toString().toUpperCase());
    	btnRanking.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
    		Intent i = new Intent(self, RankingActivity.class);
    		// Makes sure the current list doesn't get added to the history
    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			overridePendingTransition (0, 0);
			finish();
    	}});
    }
    
    /**
     * Fills the header from mUser, so it may only run after the null check in onCreate.
     */
    private void loadBasicInfo() {
    	// Get views
    	NetworkImageView imgProfilePic = (NetworkImageView)findViewById("imgProfilePic");
    	TextView txtName = (TextView)findViewById("txtName");
    	TextView txtNickname = (TextView)findViewById("txtNickname");
    	
    	// Set image
    	imgProfilePic.setImageUrl(ImageUtil.getProfilePicUrl(this, mUser.getId()), Res.drawable("default_pic"));
    	// Set text
    	txtName.setText(mUser.getFirstname() + " " + mUser.getLastname());
    	// Set nickname
    	txtNickname.setText(Html.fromHtml("&#8220;" + mUser.getNickname() + "&#8221;"));
    }
 
    /**
     * Hides the stats layout and shows the no-stats layout. It is called from onCreate when the
     * user has no drives and from loadAwards when the user has no heats.
     */
    private void loadNoStatsView() {
    	View nostatscontainer = findViewById("nostats_container");
    	findViewById("stats_container").setVisibility(View.GONE);
    	nostatscontainer.setVisibility(View.VISIBLE);
    	// Disallow landscape because no stats container has no landscape option
    	mLandscapeEnabled = false;
    }
 
    /**
     * Runs only when the user has at least one drive. loadAwards may still switch to the no-stats
     * view if no heats are found.
     */
    private void loadContent() {
    	// Loads awards trophies
    	loadAwards();
    	// Loads the graph and horizontalselector with resources
    	loadResourcesAndGraph();
    }

    /**
     * Both layouts have a challenge button, and both are wired whichever layout is visible. Each
     * opens ChallengeFriendActivity with this profile's user id as the "id" extra.
     */
    private void initChallengeFriendButton() {
    	// View
    	Button btnStatsChallengeFriend = (Button)findViewById("btnStatsChallengeFriend");
    	// View
    	Button btnNostatsChallengeFriend = (Button)findViewById("btnNostatsChallengeFriend");
    	// Same listener for both buttons
    	View.OnClickListener challengefriend = new View.OnClickListener() { public void onClick(View v) {
    		// Redirect to challenge friend activity with userid
    		Intent i = new Intent(self, ChallengeFriendActivity.class);
    		i.putExtra("id", mUser.getId());
    		startActivity(i);
    	}};
    	// Set listener
    	btnStatsChallengeFriend.setOnClickListener(challengefriend);
    	btnNostatsChallengeFriend.setOnClickListener(challengefriend);
    }
    
    /**
     * Shows the last race date and the finished, gold, silver and bronze counts, or the no-stats
     * view when the user has no heats.
     */
    private void loadAwards() {
    	// Localized short month names for the date
    	String[] months;

		// Heats are ordered by _id, and the row the cursor reaches with moveToLast is taken as the
		// last race.
		Cursor cursorHeats = mHeatDM.cursorGetHeatsByCustomerId(mUser.getId(), "_id", true);
		boolean hasHeats = (cursorHeats.getCount() != 0);

		Heat lastHeat = null;
		// Get last heat and total amount of finished races.
		if (hasHeats){
			// getObjectFromCursor reads the row under the cursor, which is why the move comes
			// first. The heat is read before close because the cursor can't be read afterwards.
			cursorHeats.moveToLast();
			lastHeat = mHeatDM.getObjectFromCursor(cursorHeats);
		}
		cursorHeats.close();
		
    	// check load the awards or nostats
    	if (hasHeats) {
	    	TextView txtLastRace = (TextView)findViewById("txt_lastrace");
	    	// Format d MMM yyyy
	    	SimpleDateFormat dayFormatter = new SimpleDateFormat("d");
	    	SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy");
	    	
	    	months = getResources().getStringArray(Res.array("generalmonthnamesshort"));
	    	
	    	// Date.getMonth is zero-based, so it indexes the short month name array directly; for
	    	// example, a start time in March uses entry 2. Day and year come from their own
	    	// formatters, giving a form like "7 Mar 2019".
	    	String lastHeatDate = dayFormatter.format(lastHeat.getStartTime()) + " " + months[lastHeat.getStartTime().getMonth()] + " " + yearFormatter.format(lastHeat.getStartTime());
	    	txtLastRace.setText(Html.fromHtml(getString(Res.string("SLLASTRACE")) + ": <b>" + lastHeatDate + "</b>"));
	    	
	    	// Loops through finished heats and gets the driverdata
    		int goldCount 			= 0,
    			silverCount 		= 0,
    			bronzeCount 		= 0,
    			totalCount 			= 0,
    			position 			= 0;
    		
    		// Each row is one drive by this user. The row count becomes the finished total, and
    		// the F_DR_POSITION column feeds the podium counts.
    		Cursor drives = mDriverDM.cursorGetAllByUserId(mUser.getId(), null, true);

    		totalCount = drives.getCount();
    		// Get the driver of each heat
    		if (totalCount != 0) {
    			drives.moveToFirst();
    			// Get the column
    			int columnIndex = drives.getColumnIndex("F_DR_POSITION");
    			int cursorLength = drives.getCount();
    			// For each, not the most efficient but works fine
    			for (int i = 0; i < cursorLength; i++) {
    				position = drives.getInt(columnIndex);

    				// Only positions 1 to 3 are counted; any other position counts toward the
    				// total only. Positions 1, 4, 2, 1 give gold 2, silver 1, bronze 0 and
    				// finished 4.
    				switch (position) {
    					case 1:
    						goldCount++;
    						break;
    					case 2:
    						silverCount++;
    						break;
    					case 3:
    						bronzeCount++;
    						break;
    				}	
    				drives.moveToNext();
    			}
    		}
        	drives.close();
        	
	    	TextView finishedText = (TextView)findViewById("finished_text");
	    	finishedText.setText("x " + totalCount);

	    	TextView goldText = (TextView)findViewById("gold_text");
	    	goldText.setText("x " + goldCount);
	    	
	    	TextView silverText = (TextView)findViewById("silver_text");
	    	silverText.setText("x " + silverCount);
	    	
	    	TextView bronzeText = (TextView)findViewById("bronze_text");
	    	bronzeText.setText("x " + bronzeCount);
    	}
    	else {
    		loadNoStatsView();
    	}
    }

    /**
     * Chooses what to graph from the best-times mode, sets up the selector, and opens the first
     * entry that has drives for this user. The arrow images are dimmed (alpha 100) at the ends of
     * the list and fully opaque (255) elsewhere.
     */
    private void loadResourcesAndGraph() {
        final HorizontalSelector selector = (HorizontalSelector)findViewById("resource_selector");
        View selectorContainer = findViewById("resource_selector_container");
        // Slider arrows, dimmed at the ends of the selection
        final ImageView mSliderLeftImage = (ImageView)findViewById("btn_slider_left");
        final ImageView mSliderRightImage = (ImageView)findViewById("btn_slider_right");
        // get tracks and besttimesgroups
        // Get from settings
        mBestTimesMode = ApplicationController.instance().getSettingsHelper().getBestTimesMode();
        // Get the correct location
    	if (mBestTimesMode == BestTimesMode.SingleResource) {
    		// Just load the graph
    		selectorContainer.setVisibility(View.GONE);
    		// Single-resource mode has no choices, so the graph covers all of the user's drives.
    		loadGraph();
    	}
    	else if (mBestTimesMode == BestTimesMode.MultiResource) {
    		// Tracks are loaded in F_TR_DESC order, and that order is the selector order.
    		mTracks = mTrackDM.getObjectListFromCursor(mTrackDM.cursorGetAll("F_TR_DESC", true));
    		// With one track or none there is nothing to choose, so the selector is hidden. The
    		// loop below still loads that track's graph.
    		if (mTracks.size() > 1) {
    			// Init selector
    			selector.setAdapter(new HorizontalSelector.HorizontalSelectorAdapter() {
    				public View getView(int position, ViewGroup parent)	{
       					TextView v = (TextView)LayoutInflater.from(self).inflate(Res.layout("general_listitem_horizontalselector"), parent, false);
       					v.setText(mTracks.get(position).getName());
    					return v;
    				}
    				public int getCount() {
    					return mTracks.size();
    				}
    			});
    			// Init listener
    			selector.setListener(new HorizontalSelector.HorizontalSelectorListener() {
    				public void onSelectionChanged(int index) {
        				loadGraph(mTracks.get(index));
     					// The left arrow dims only at index 0, and the right arrow dims at the
     					// last index. With 3 tracks, index 2 gives left 255 and right 100.
     					mSliderLeftImage.setAlpha(index > 0 ? 255 : 100);
     					mSliderRightImage.setAlpha(index >= mTracks.size() - 1 ? 100 : 255);
    				}
    			});
    		}
    		else {
    			selectorContainer.setVisibility(View.GONE);
    		}
    		boolean hasData = false;
    		int numTracks = mTracks.size();
    		// Loop trough the tracks and load the first available
    		for (int i = 0; i < numTracks && hasData == false; i++) {
    			Cursor c = mDriverDM.getAllFromUserByTrack(mUser.getId(), mTracks.get(i).getId());
    			int count = c.getCount();
    			c.close();
    			if (count != 0) {
    				hasData = true;
    				// Not necessarily the first track but the first with data
    				loadGraph(mTracks.get(i));
    				// Change selector
    				selector.setSelection(i);
    				//  Correct image
    				if (i == 0) {
    					mSliderLeftImage.setAlpha(100);
    				}
    				else if (i == numTracks - 1) {
    					mSliderRightImage.setAlpha(100);
    				}
    			}
    		}
    		// No track has drives for this user, so the first track is shown anyway. loadGraph
    		// then shows its no-content view and turns landscape off.
    		if (!hasData && mTracks != null && mTracks.size() > 0) {
    			// load the first track
    			loadGraph(mTracks.firstElement());
    			mSliderLeftImage.setAlpha(100);
    		}
    	}
    	else if (mBestTimesMode == BestTimesMode.MultiBestTimesGroups) {
    		// Groups are loaded in F_BT_DESC order and shown in that order. This branch works the
    		// same way as the track branch above, with groups in place of tracks.
    		mBestTimesGroups = mBestTimesDM.getObjectListFromCursor(mBestTimesDM.cursorGetAll("F_BT_DESC", true));
    		if (mBestTimesGroups.size() > 1) {
    			// Init selector
    			selector.setAdapter(new HorizontalSelector.HorizontalSelectorAdapter() {
    				public View getView(int position, ViewGroup parent)	{
       					TextView v = (TextView)LayoutInflater.from(self).inflate(Res.layout("general_listitem_horizontalselector"), parent, false);
       					v.setText(mBestTimesGroups.get(position).getName());
    					return v;
    				}
					public int getCount() {
						return mBestTimesGroups.size();
					}
    			});
    			// Init listener
    			selector.setListener(new HorizontalSelector.HorizontalSelectorListener() {
    				public void onSelectionChanged(int index) {
	    				loadGraph(mBestTimesGroups.get(index));
    					mSliderLeftImage.setAlpha(index > 0 ? 255 : 100);
    					mSliderRightImage.setAlpha(index >= mBestTimesGroups.size() - 1 ? 100 : 255);
    				}
    			});
    		}
    		else {
    			selectorContainer.setVisibility(View.GONE);
    		}
    		boolean hasData = false;
    		int numGroups = mBestTimesGroups.size();
    		// Loop trough the bestimesgroups and load the first available
    		for (int i = 0; i < numGroups && hasData == false; i++) {
    			// Only the count is needed to find the first group with data; the cursor is closed
    			// right after.
    			Cursor c = mDriverDM.getAllFromUserByBestTimesGroup(mUser.getId(), mBestTimesGroups.get(i).getId());
    			int count = c.getCount();
    			c.close();
    			if (count != 0) {
    				hasData = true;
    				// Not necesarely the first track but the first with data
    				loadGraph(mBestTimesGroups.get(i));
    				// Change selector
    				selector.setSelection(i);
    				//  Correct image
    				if (i == 0) {
    					mSliderLeftImage.setAlpha(100);
    				}
    				else if (i == numGroups - 1) {
    					mSliderRightImage.setAlpha(100);
    				}
    			}
    		}
    		// No group has drives for this user, so the first group is shown with its no-content
    		// view. When no groups exist at all, no graph is loaded.
    		if (!hasData && mBestTimesGroups.size() > 0) {
    			// load the first track
   				loadGraph(mBestTimesGroups.firstElement());
    			mSliderLeftImage.setAlpha(100);
    		}
    	}
    	else {
    		// Load both, first tracks, then besttimesgroups
    		mTracks = mTrackDM.getObjectListFromCursor(mTrackDM.cursorGetAll("F_TR_DESC", true));
    		mBestTimesGroups = mBestTimesDM.getObjectListFromCursor(mBestTimesDM.cursorGetAll("F_BT_DESC", true));
    		// Init selector
			selector.setAdapter(new HorizontalSelector.HorizontalSelectorAdapter() {
				public View getView(int position, ViewGroup parent)	{
   					TextView v = (TextView)LayoutInflater.from(self).inflate(Res.layout("general_listitem_horizontalselector"), parent, false);
   					// Positions below the track count are tracks; the rest map to groups by
   					// subtracting the track count. With 3 tracks and 2 groups, position 4 is group
   					// 1.
   					int numTracks = mTracks.size();
   					if (position < numTracks) {
   						v.setText(mTracks.get(position).getName());
   					}
   					else {
   						v.setText(mBestTimesGroups.get(position - numTracks).getName());
   					}
					return v;
				}
				public int getCount() {
					return mTracks.size() + mBestTimesGroups.size();
				}
			});
			// Init listener
			selector.setListener(new HorizontalSelector.HorizontalSelectorListener() {
				public void onSelectionChanged(int index) {
					// Uses the same split as getView, so a click always graphs the entry whose
					// name is shown.
					int numTracks = mTracks.size();
					if (index < numTracks) {
	    				loadGraph(mTracks.get(index));
					}
					else {
	    				loadGraph(mBestTimesGroups.get(index - numTracks));
					}
					mSliderLeftImage.setAlpha(index > 0 ? 255 : 100);
					// The right arrow dims at the last combined position. With 3 tracks and 2
					// groups, that is index 4.
					mSliderRightImage.setAlpha(index >= mTracks.size() + mBestTimesGroups.size() - 1 ? 100 : 255);
				}
			});
    		boolean hasData = false;
    		int numTracks = mTracks.size();
    		// Loop trough the tracks and load the first available
    		for (int i = 0; i < numTracks && hasData == false; i++) {
    			Cursor c = mDriverDM.getAllFromUserByTrack(mUser.getId(), mTracks.get(i).getId());
    			int count = c.getCount();
    			c.close();
    			if (count != 0) {
    				hasData = true;
    				// Not necesarely the first track but the first with data
    				loadGraph(mTracks.get(i));
    				// Change selector
    				selector.setSelection(i);
    				//  Correct image
    				if (i == 0) {
    					mSliderLeftImage.setAlpha(100);
    				}
    				else if (i == numTracks - 1) {
    					mSliderRightImage.setAlpha(100);
    				}
    				
    			}
    		}
    		// The loop variable is declared outside the loop so that the group index can be offset
    		// by the track count when it is passed to the selector.
    		int i = 0;
    		int numGroups = mBestTimesGroups.size();
    		// Loop trough the bestimesgroups and load the first available
    		for (; i < numGroups && hasData == false; i++) {
    			Cursor c = mDriverDM.getAllFromUserByBestTimesGroup(mUser.getId(), mBestTimesGroups.get(i).getId());
    			int count = c.getCount();
    			c.close();
    			if (count != 0) {
    				hasData = true;
    				// Not necesarely the first track but the first with data
    				loadGraph(mBestTimesGroups.get(i));
    				// Change selector, the groups come after the tracks
    				selector.setSelection(numTracks + i);
    				//  Correct image
    				if (numTracks + i == 0) {
    					mSliderLeftImage.setAlpha(100);
    				}
    				else if (i == numGroups - 1) {
    					mSliderRightImage.setAlpha(100);
    				}
    			}
    		}
    		// Nothing has drives, so the first track is shown, or else the first group. When both
    		// lists are empty, the selector is hidden and the all-drives graph is used.
    		if (!hasData) {
    			// load the first track
    			if (mTracks.size() != 0) {
    				loadGraph(mTracks.firstElement());
    			} else if (mBestTimesGroups.size() != 0) {
    				loadGraph(mBestTimesGroups.firstElement());
    			} else {
    				selectorContainer.setVisibility(View.GONE);
    				loadGraph();
    			}
    			mSliderLeftImage.setAlpha(100);
    		}
    	}
    }

    /**
     * Graphs all of the user's drives with no track or group filter. It is used by single-resource
     * mode and as the last fallback in combined mode.
     */
    private void loadGraph() {
    	Logcat.d("STATS", "loading all times");
    	// Fill vector with driver data
		Vector<Driver> trackDrives = mDriverDM.getObjectListFromCursor(mDriverDM.getAllFromUser(mUser.getId()));
		// Get my fastest drive
		long myFastestTime = -1l;
		Cursor myDrives = mDriverDM.getAllFromUser(mMe.getId());
		if (myDrives.moveToFirst()) {
			int lowIndex = myDrives.getColumnIndex("F_DR_LOW");
			int myDrivesLength = myDrives.getCount();
			// Keeps the smallest F_DR_LOW over all my rows; lows of 62000 and 58000 leave 58000.
			// moveToFirst returns false on an empty cursor, so the value then stays -1.
			for (int i = 0; i < myDrivesLength; i++) {
				myDrives.moveToPosition(i);
				long low = myDrives.getLong(lowIndex);
				if (myFastestTime == -1 || myFastestTime > low) {
					myFastestTime = low;
				}
			}
		}
		myDrives.close();
    	
		View contentContainer = findViewById("resourceselection_contentcontainer");
    	View noContentContainer = findViewById("resourceselection_nocontentcontainer");
    	View linegraphContainer = findViewById("linegraph_container");
		
		// The content, no-content and graph containers are toggled together. Landscape is allowed
		// only when there is a graph to show full screen.
		if (trackDrives.size() != 0) {
	    	mLandscapeEnabled = true;
	    	contentContainer.setVisibility(View.VISIBLE);
			noContentContainer.setVisibility(View.GONE);
			linegraphContainer.setVisibility(View.VISIBLE);
			loadGraph(trackDrives, myFastestTime);
		} else {
	    	mLandscapeEnabled = false;
	    	contentContainer.setVisibility(View.GONE);
			noContentContainer.setVisibility(View.VISIBLE);
			linegraphContainer.setVisibility(View.GONE);
		}
    }

    /**
     * Does the same as loadGraph() but limits both the friend's drives and mine to one best-times
     * group. My fastest time is therefore compared only within that group.
     */
    private void loadGraph(BestTimes bestTimesGroup) {
    	Logcat.d("STATS", "loading besttimesgroup " + bestTimesGroup.getName());
    	// Fill vector with driver data
		Vector<Driver> trackDrives = mDriverDM.getObjectListFromCursor(mDriverDM.getAllFromUserByBestTimesGroup(mUser.getId(), bestTimesGroup.getId()));
		// Get my fastest drive
		long myFastestTime = -1l;
		Cursor myDrives = mDriverDM.getAllFromUserByBestTimesGroup(mMe.getId(), bestTimesGroup.getId());
		if (myDrives.moveToFirst()) {
			int lowIndex = myDrives.getColumnIndex("F_DR_LOW");
			int myDrivesLength = myDrives.getCount();
			for (int i = 0; i < myDrivesLength; i++) {
				myDrives.moveToPosition(i);
				long low = myDrives.getLong(lowIndex);
				if (myFastestTime == -1 || myFastestTime > low) {
					myFastestTime = low;
				}
			}
		}
		myDrives.close();
		
    	View contentContainer = findViewById("resourceselection_contentcontainer");
    	View noContentContainer = findViewById("resourceselection_nocontentcontainer");
    	View linegraphContainer = findViewById("linegraph_container");
    	
		if (trackDrives.size() != 0) {
	    	mLandscapeEnabled = true;
	    	contentContainer.setVisibility(View.VISIBLE);
	    	noContentContainer.setVisibility(View.GONE);
			linegraphContainer.setVisibility(View.VISIBLE);
			loadGraph(trackDrives, myFastestTime);
		} else {
	    	mLandscapeEnabled = false;
	    	contentContainer.setVisibility(View.GONE);
			noContentContainer.setVisibility(View.VISIBLE);
			linegraphContainer.setVisibility(View.GONE);
		}
    }

    /**
     * Does the same as loadGraph() but limits both the friend's drives and mine to one track, so
     * both indicator lines refer to that track.
     */
    private void loadGraph(Track track) {
    	Logcat.d("STATS", "loading track " + track.getName());
    	// Fill vector with driver data
		Vector<Driver> trackDrives = mDriverDM.getObjectListFromCursor(mDriverDM.getAllFromUserByTrack(mUser.getId(), track.getId()));
		// Get my fastest drive
		long myFastestTime = -1l;
		Cursor myDrives = mDriverDM.getAllFromUserByTrack(mMe.getId(), track.getId());
		if (myDrives.moveToFirst()) {
			int lowIndex = myDrives.getColumnIndex("F_DR_LOW");
			int myDrivesLength = myDrives.getCount();
			for (int i = 0; i < myDrivesLength; i++) {
				myDrives.moveToPosition(i);
				long low = myDrives.getLong(lowIndex);
				if (myFastestTime == -1 || myFastestTime > low) {
					myFastestTime = low;
				}
			}
		}
		myDrives.close();
		
    	View contentContainer = findViewById("resourceselection_contentcontainer");
    	View noContentContainer = findViewById("resourceselection_nocontentcontainer");
    	View linegraphContainer = findViewById("linegraph_container");
    	
		if (trackDrives.size() != 0) {
	    	mLandscapeEnabled = true;
	    	contentContainer.setVisibility(View.VISIBLE);
	    	noContentContainer.setVisibility(View.GONE);
			linegraphContainer.setVisibility(View.VISIBLE);
			loadGraph(trackDrives, myFastestTime);
		} else {
	    	mLandscapeEnabled = false;
	    	contentContainer.setVisibility(View.GONE);
			noContentContainer.setVisibility(View.VISIBLE);
			linegraphContainer.setVisibility(View.GONE);
		}
    }

    /**
     * Builds the LineGraph model from the friend's drives and my best time, then passes it to the
     * view. It is only called with a non-empty list, so fastestTime always ends up set.
     */
    private void loadGraph(Vector<Driver> trackDrives, long myFastestTime) {
    	// Create new graph
		LineGraph lineGraph = new LineGraph();
		lineGraph.setShowDataLineLegend(false);
		lineGraph.setShowValueLegend(true);
		lineGraph.setHighestValueUp(true);
		lineGraph.setTwolineTimeLegendDescription(true);
		lineGraph.setVerticalScrollable(false);
		// Init this size
		int numDrives = trackDrives.size();
		// Fastest time of friend
		long fastestTime = -1l;
		// Put the speeds in a vector
		GraphPoint[] driveData = new GraphPoint[numDrives];
		// The legend can end up with fewer entries than there are points, since a drive whose
		// start time can't be read is skipped. Each entry keeps its point index i.
		Vector<GraphTimeLegendPoint> timeLegend = new Vector<GraphTimeLegendPoint>(numDrives);
		for (int i = 0; i < numDrives; i++) {
			Driver d = trackDrives.get(i);
			// DriverId to enable listener, low converted from milli to seconds
			driveData[i] = new GraphPoint(d.getId(), d.getLow() / 1000f);
			// Set the fastest time
			if (fastestTime == -1 || fastestTime > d.getLow()) {
				fastestTime = d.getLow();
			}
			// Put the time into legend
			try {
				// hh:mm DD/MM
				String str = d.otherData.get("F_HE_STARTTIME");
				// 08.08.2011 8:23:00
				String date = "", time = "";
				// The start time is split at the space into a date part and a time part; a value
				// without a space leaves the time empty. The date part is split at the dots, and
				// its first two fields give "day/month".
				String[] split = str.split(" ");
				if (split.length > 1) {
					time = split[1];
				}
				try {
					// Only if date really exists
					String[] datesplit = split[0].split("\\.");
					date = datesplit[0] + "/" + datesplit[1];
				} catch (Exception e) {}
				// Legend data
				timeLegend.add(new GraphTimeLegendPoint(i, date, time));
			} catch (Exception e) {}
		}
		// Create color for datalines
		Vector<GraphDataLine> dataLines = new Vector<GraphDataLine>(1);
		// A single data line in the highlight color. The true flag's effect is handled by
		// GraphDataLine.
		dataLines.add(new GraphDataLine(getResources().getColor(Res.color("app_highlightcolor")), true, driveData));
		
		Vector<GraphIndicatorLine> indicatorLines = new Vector<GraphIndicatorLine>(2);
		
		// Add friend time indicatorline
		GraphIndicatorLine friendLine = new GraphIndicatorLine(getResources().getColor(Res.color("graph_compare_friend")), fastestTime / 1000f);
		indicatorLines.add(friendLine);
		
		// Get textview to indicate me
		TextView txtMyTime = (TextView)findViewById("txt_mytime");
		// Get textview to indicate friend
		TextView txtFriendTime = (TextView)findViewById("txt_friendtime");
		// If enabled, add my time indicatorline
		if(myFastestTime != -1) {
			GraphIndicatorLine myLine = new GraphIndicatorLine(getResources().getColor(Res.color("graph_compare_me")), myFastestTime / 1000f);
			indicatorLines.add(myLine);
			txtMyTime.setText(Html.fromHtml(getResources().getString(Res.string("SLYOU")) + "<br><b>" + ParseUtils.parseTime(myFastestTime) + "</b>"));
            txtMyTime.setVisibility(View.VISIBLE);
		} else {
            txtMyTime.setVisibility(View.GONE);
		}
		// Set the friend time
		txtFriendTime.setText(Html.fromHtml(mUser.getNickname() + "<br><b>" + ParseUtils.parseTime(fastestTime) + "</b>"));
		
		// Set the sets of data
		lineGraph.setData(dataLines);
		// Set the values of the datalines to the linegraph
		lineGraph.setLegend(timeLegend);
		// Set the indicators
		lineGraph.setIndicatorlines(indicatorLines);
		// Add the data to the view
		mLineGraph.setData(lineGraph, 20f * ScreenHelper.getDensityMultiplier(this), 5);
		// Set listener for tab
		mLineGraph.setGraphPointClicklistener(new LineGraphView.GraphPointClickListener() {
			// The id is the driver id stored in the GraphPoint. The heat is looked up through the
			// driver's heat id so the dialog can show both.
			public void onGraphPointClick(String id) {
				// Get the driver
				Driver driver = mDriverDM.getById(id);
				// Get the heat
				Heat heat = mHeatDM.getById(driver.getHeatId());
				// Pass to dialog
				HeatDriverDialog dialog = new HeatDriverDialog(self, heat, driver);
				// Show dialog
				dialog.show();
			}
		});
    }
   
    /* Handles orientation changes */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs when the system delivers an orientation change to this activity instead of
        // recreating it. The flag is read again before the layout is updated.
        super.onConfigurationChanged(newConfig);
        checkOrientation(newConfig);
        updateOrientation();
    }

    private void checkOrientation(Configuration c) {
        // A null argument means "use the current resources configuration", as onCreate does before
        // any change has been delivered.
        mLandscapeMode = (c == null ? getResources().getConfiguration() : c).orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Moves the single LineGraphView between its normal container and the full-screen content
     * container. The parent check makes sure the view is removed from one container before it is
     * added to the other, since a view can have only one parent.
     */
    private void updateOrientation() {
    	View fullTabbarContainer = findViewById("full_tabbar_container");
    	RelativeLayout statsContainer = (RelativeLayout)findViewById("linegraph_container");
    	RelativeLayout contentContainer = (RelativeLayout)findViewById("content_container");
    	// Both conditions are needed: a landscape device with nothing to graph keeps the portrait
    	// layout.
    	if (mLandscapeMode && mLandscapeEnabled) {
    		fullTabbarContainer.setVisibility(View.GONE);
    		if (statsContainer.equals(mLineGraph.getParent())) {
    			statsContainer.removeView(mLineGraph);
    			contentContainer.addView(mLineGraph);
    		}
    		// Disable dashboard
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
    		// Enable dashboard
			allowDashboardVisible();
    		ScreenHelper.setFullScreen(this, false);
    	}
    }

	@Override
	public void onBackPressed() {
		// Only calls the default back handling.
		super.onBackPressed();
	}
    
}
