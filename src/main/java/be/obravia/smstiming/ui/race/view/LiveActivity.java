/*
 * Shows live race timing for one track at a time. It opens a LiveClient connection for the
 * selected track, asks it to start that track's heat feed, and redraws the heat header,
 * remaining-time area and driver rows from each Heat message. Driver rows are kept as
 * DriverController objects that are reused across messages by driver id, refreshed in place,
 * sorted by the heat's sorting mode and re-added to the layouts. A LiveLoop timer advances the
 * shown clock every half second between messages, and the clock is reset from the server when they
 * drift more than two seconds apart. The socket is opened in onResume and torn down in onPause,
 * and the portrait or landscape layout is chosen at creation, with a configuration change
 * restarting the activity on larger screens.
 */
package be.obravia.smstiming.ui.race.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import obravia.helper.ScreenHelper;
import obravia.helper.XMLConfigHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.Logcat;
import obravia.util.NetworkManager;
import obravia.util.Res;
import obravia.view.HorizontalSelector;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.models.race.EndCondition;
import be.obravia.smstiming.data.models.race.Heat;
import be.obravia.smstiming.data.models.race.HeatState;
import be.obravia.smstiming.data.models.race.SortingMode;
import be.obravia.smstiming.data.models.track.Track;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.ui.race.util.DriverController;
import be.obravia.smstiming.ui.race.util.LandscapeDriverController;
import be.obravia.smstiming.ui.race.util.PortraitDriverController;
import be.obravia.smstiming.ui.race.util.RecordDialog;
import be.obravia.smstiming.ui.race.util.sort.SortByAverage;
import be.obravia.smstiming.ui.race.util.sort.SortByBestTime;
import be.obravia.smstiming.ui.race.util.sort.SortByPosition;
import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.util.ParseUtils;
import be.obravia.smstiming.web.live.LiveClient;
import be.obravia.smstiming.widget.PageHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class LiveActivity extends DashboardActivity {

	/**
	 * Socket client for the current track. disconnectLiveSocket sets it back to null, so the next
	 * initializeLiveSocket builds a fresh one bound to the new track index.
	 */
	private LiveClient client;
	
	private ImageButton mBtnRefresh;
	private View mConnectionLostContainer;

	/**
	 * Row controllers in display order. After populateDriversList sorts them, index i is shown as
	 * position i + 1. resetHeat empties the list.
	 */
	private ArrayList<DriverController> driverControllers = new ArrayList<DriverController>();
	/**
	 * Index into mTracks. It comes from the "track" extra on launch or restart, and from saved
	 * state under "trackIndex".
	 */
	private int currentTrackIndex = 0;
	/**
	 * A value of 0 allows one reconnect after a disconnect, and that reconnect sets it to -1.
	 * Another disconnect before the next message or reconnect request gives up.
	 */
	private int retryCount = 0;
	
	private LinearLayout driversLayout;
	private LinearLayout timesLayout;
	private ImageView flagImage;
	private TextView heatNameText;
	private TextView differenceLabelText;
	private TextView remainingText;
	private TextView remainingLabelText;
	private TextView gapLabelText;
	private TextView startTimeText;
	
	private ProgressBar loadingBar;
	private View heatView;
	private View noHeatView;

	private TextView noHeatText;
	private ImageView noHeatImage;
		
	private Vector<Track> mTracks;
	private View timeStatusPanel;
	private View driverStatusPanel;
	
	private HorizontalSelector selector;
	
	/**
	 * Created with the activity. Its Timer is reused by every start and stop until onDestroy
	 * cancels it.
	 */
	private LiveLoop liveLoop = new LiveLoop();
	/**
	 * True while the no-heat or error panel replaces the heat layout. resetNoHeatError uses it to
	 * switch back once.
	 */
	private boolean noHeatVisible;
		
	/**
	 * Set in onCreate and decides which layout and controller type are used. timesLayout,
	 * gapLabelText and the status panels exist only in landscape, and the selector and
	 * startTimeText only in portrait.
	 */
	private int screenOrientation;
		
	/**
	 * -1 means no connection error is pending. Otherwise it holds the time of the first error in
	 * the current streak, which onError compares against liveRetryMillis.
	 */
	private long mNoInternetDetectionTime = -1;
	/**
	 * Heat from the latest message, or null after resetHeat. Read by LiveLoop.onTick and
	 * setFlagImage.
	 */
	private Heat currentHeat;

    private Handler mHandler;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        // Created in onCreate, so startTimer's checks are posted to the thread running the
        // activity.
        mHandler = new Handler();
        
        screenOrientation = ScreenHelper.getScreenOrientation(this);

    	// The tracked path is /livetiming/portrait or /livetiming/landscape, taken from the
    	// orientation before the small-screen override below.
    	StringBuilder sb = new StringBuilder();
        sb.append("/livetiming/");
        sb.append((screenOrientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape");
        
        TrackerHelper.trackPageView(sb.toString());
    	
        //forcing to portrait mode
    	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
    	{
    		// Small screens are locked to portrait, so the portrait layout and controllers are
    		// used there however the device is held.
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    	}
        
    	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
    	{
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    	}
    	
    	setContentView(Res.layout(screenOrientation == Configuration.ORIENTATION_PORTRAIT ? "race_activity_live" : "race_activity_live_landscape"));
		// A launch without the fromDashboard extra is treated as coming from the dashboard.
		setActivityType(false, getIntent().getBooleanExtra("fromDashboard", true));
		
        PageHeader header = (PageHeader)findViewById("page_header");
        header.setText(getString(Res.string("SLLIVETIMING")));
        // Keeps the display awake while this header is shown.
        header.setKeepScreenOn(true);  
        
        mTracks = ApplicationController.instance().getDatabaseManager()
			.getTrackDM().getAll();
        
        // The slider arrow alpha set here uses the track index held at this point; the intent
        // extra is read just after.
        initializeViews();
        
        // onConfigurationChanged relaunches with this extra, so the restarted screen stays on the
        // same track.
        if (getIntent().hasExtra("track"))
        {
        	currentTrackIndex = getIntent().getIntExtra("track", 0);
        }
        
        startTimer();
	}
    
    /**
     * Checks every 600000 ms. If the window has focus and the dashboard is not shown, a NagDialog
     * is shown and the chain continues only through its callback; otherwise the check is simply
     * scheduled again.
     */
    private void startTimer() {
        if(mHandler != null)
        	mHandler.postDelayed(new Runnable() {
    			public void run() {
    				if(LiveActivity.this.hasWindowFocus() && !isDashboardVisible()) {
    					try {
    						NagDialog dialog = new NagDialog(self, new Runnable(){
    							public void run() {
    								startTimer();
    							}
    						});
    						dialog.show();
    					} catch (Exception e) {
    					}
    				} else
    					startTimer();
    			}
    		}, 600000);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        	newConfig.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        else
        {
        	//changing layout
    		Intent intent = new Intent(self, LiveActivity.class);
    		intent.putExtra("track", LiveActivity.this.currentTrackIndex);
    		startActivity(intent);
    		finish();
        }
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// With anonymous live timing off, a current user is required. If membership is also
		// required, that user must be registered or have an expire date. Users who fail either
		// test get the no-license panel, and no socket is opened.
		User cUser = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
		if (cUser==null && !ApplicationController.instance().getSettingsHelper().isAnonymousLiveTiming()) {
			this.showForbidden();
			TrackerHelper.trackPageView("/livetiming/not-allowed");
			return;
		} else if (cUser != null && cUser.getExpireDate()==null && !cUser.isRegistered() && !ApplicationController.instance().getSettingsHelper().isAnonymousLiveTiming() && ApplicationController.instance().getSettingsHelper().isRequireMemberShip()) {
			this.showForbidden();
			TrackerHelper.trackPageView("/livetiming/not-allowed");
			return;
		}
		initializeLiveSocket(currentTrackIndex);
		// Only the portrait layout has the track selector.
		if (screenOrientation == Configuration.ORIENTATION_PORTRAIT)
		{
			selector.setSelection(currentTrackIndex);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Closing the socket here also clears the heat view and stops the clock; onResume
		// reconnects.
		disconnectLiveSocket();
	}
	
	@Override
	public void onDestroy() {
		// the live loop's timer thread ends with the screen
		liveLoop.timer.cancel();
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("trackIndex", currentTrackIndex);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle aState) {
		super.onRestoreInstanceState(aState);

		currentTrackIndex = aState.getInt("trackIndex");
	}
		
	/**
	 * Binds views for the chosen layout. Views present in only one layout stay null in the other,
	 * which is why setText checks for null and landscape-only fields are used only under an
	 * orientation check.
	 */
	private void initializeViews() {
		
		mConnectionLostContainer = findViewById("connectionLostContainer");
		
		mBtnRefresh = (ImageButton)findViewById("btnRefresh");
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button hides itself until the next error, and initializeLiveSocket resets
				// both retry counters before connecting.
				mBtnRefresh.setVisibility(View.GONE);
				initializeLiveSocket(currentTrackIndex);				
			}
		});
		
		if (screenOrientation == Configuration.ORIENTATION_PORTRAIT)
		{		
			final ImageView sliderLeftImage = (ImageView)findViewById("sliderleft_image");
			// Arrows are dimmed to alpha 100 at the ends and shown at 255 otherwise. With 3
			// tracks, index 0 dims the left arrow and index 2 dims the right one.
			sliderLeftImage.setAlpha(currentTrackIndex > 0 ? 255 : 100);
			final ImageView sliderRightImage = (ImageView)findViewById("sliderright_image");
			sliderRightImage.setAlpha(currentTrackIndex >= mTracks.size()-1 ? 100 : 255);
			
			selector = (HorizontalSelector)findViewById("resource_selector");
			selector.setAdapter(new HorizontalSelector.HorizontalSelectorAdapter() {
				
				@Override
				public int getCount(){
					return mTracks.size();
				}

				@Override
				public View getView(int position, ViewGroup parent) {
					TextView v = (TextView) LayoutInflater.from(LiveActivity.this).inflate(
							Res.layout("general_listitem_horizontalselector"), parent, false);
					v.setText(mTracks.get(position).getName());
					return v;
				}
			});
			selector.setListener(new HorizontalSelector.HorizontalSelectorListener() {
				@Override
				public void onSelectionChanged(int selectedIndex) {

					sliderLeftImage.setAlpha(selectedIndex > 0 ? 255 : 100);
					sliderRightImage.setAlpha(selectedIndex >= mTracks.size()-1 ? 100 : 255);
					
					currentTrackIndex = selectedIndex;
					// The old socket must go first: initializeLiveSocket reuses an existing
					// client, and that client's handler keeps the index it was created with.
					disconnectLiveSocket();
					initializeLiveSocket(selectedIndex);
				}
			});
			// The selector and its divider are hidden when there are no tracks or only one.
			findViewById("resource_selector_container").setVisibility(
					(mTracks != null && mTracks.size() > 1) ? View.VISIBLE : View.GONE);
			findViewById("selector_line").setVisibility(
					(mTracks != null && mTracks.size() > 1) ? View.VISIBLE : View.GONE);
			
			this.startTimeText = (TextView)findViewById("starttime_text");
		}
		else
		{
			this.timesLayout = (LinearLayout)findViewById("times_layout");
			this.gapLabelText = (TextView)findViewById("gaplabel_text");
			this.driverStatusPanel = findViewById("driverstatus_panel");
			this.timeStatusPanel = findViewById("timestatus_panel");
		}
		this.remainingLabelText = (TextView)findViewById("remaininglabel_text");
		this.driversLayout = (LinearLayout)findViewById("drivers_layout");
		this.heatView = findViewById("heat_layout");
		this.noHeatView = findViewById("noheat_layout");
		
		this.noHeatText = (TextView)findViewById("noheat_text");
		this.noHeatImage = (ImageView)findViewById("noheat_image");
		
		this.loadingBar = (ProgressBar)findViewById("loading_bar");
		
		this.heatNameText = (TextView)findViewById("heatname_text");
		this.remainingText = (TextView)findViewById("remaining_text");
		this.differenceLabelText = (TextView)findViewById("differencelabel_text");
		this.flagImage = (ImageView)findViewById("flag_image");		
	}
	
	/**
	 * Skips views that do not exist in the current orientation's layout.
	 */
	private void setText(TextView textView, String text) {
		if (textView != null)
			textView.setText(text);
	}
	
	/**
	 * Local clock for the remaining or elapsed time between server messages. start schedules a
	 * task every INTERVAL ms on the shared Timer, and each tick moves to the UI thread to add or
	 * subtract INTERVAL. isRunning reports whether a task is scheduled, while the running flag,
	 * set from heat.isClockEnabled, decides whether ticks change anything.
	 */
	public class LiveLoop {
		private static final int INTERVAL = 500;
		private Timer timer = new Timer();
		private TimerTask task;
		private long counter;
		private boolean down;
		private boolean running = false;
		
		
		/**
		 * A tick does nothing unless a task exists, a heat is present and Running, and the clock
		 * is enabled. Counting down from 60000 ms, one tick shows 59500 ms.
		 */
		private void onTick() {
			if (task == null || currentHeat == null 
					|| currentHeat.getHeatState() != HeatState.Running || !running) {
				return; 
			}
			if (down){
				counter -= INTERVAL;
			}
			else {
				counter += INTERVAL;
			}
			remainingText.setText(ParseUtils.makeTimeString(counter, false, true));
		}
		
		public void setCounter(long counter) {
			this.counter = counter;
		}
		
		public void running(boolean running) {
			this.running = running;
		}
		
		public void checkNewTime(long newCounter) {
			// Takes the server time only when it differs from the local counter by more than 2000
			// ms, so small drift does not make the display jump. With a counter of 60000, a server
			// value of 61500 is ignored and 63000 replaces it. A fresh loop starts at 0, so any
			// race time above 2000 is taken.
			if (Math.abs(counter - newCounter) > 2000l) {
				counter = newCounter;
			}
		}
		
		public void setDown(boolean down) {
			this.down = down;
		}
		
		public boolean isRunning() {
			return task != null;
		}
		
		public void start() {
			// Repeated calls do not stack tasks. The first tick comes INTERVAL ms after
			// scheduling.
			if (task == null) {
				try{
					task = new TimerTask() {
					
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									onTick();
								}
							});
						}
					};
					timer.scheduleAtFixedRate(task, INTERVAL, INTERVAL);
				} catch ( Exception ex) {
					Logcat.e("LIVE", ex.toString());
				}
			}
		}
		
		/**
		 * Cancels only the task. The Timer stays usable for a later start, and counter keeps its
		 * value.
		 */
		public void stop() {
			if (task != null) {
				task.cancel();
				task = null;
			}
		}
	}
	
	private void disconnectLiveSocket() {
		// Clears the heat display and stops the clock before closing. Errors from disconnect are
		// ignored, and client is set to null either way.
		resetHeat();
		liveLoop.stop();

		if (client != null) {
			try {
				client.disconnect();
			} catch (Exception ex) {

			}
			client = null;
		}
	}

	private void initializeLiveSocket(final int selectedIndex)
	{
		// A client is built only when none exists. Callers switching tracks disconnect first so
		// the handler sees the new index.
		if(client == null)
		{
			client = new LiveClient(new LiveClient.LiveHandler(){
	
				@Override
				public void onConnect() {
					
					// An index past the end of mTracks, as with an empty track list, starts no
					// heat and shows no error.
					if (selectedIndex < mTracks.size())
					{
						boolean success = false;
						
						if (client != null)
						{
							// Requests the feed for the track by name and the configured website
							// id. A false result, or no client, shows the error panel.
							success = client.startHeat(
									mTracks.get(selectedIndex).getName(),
									XMLConfigHelper.getString("app", "websiteid"));
						}
						
						if (!success)
						{
							showError();
						}	
					}
				}
	
				
				@Override
				public void onMessage(final Heat heat)
				{
					// Any message ends a connection-error streak: the banner and loading bar are
					// hidden and both retry counters reset.
					if (mConnectionLostContainer != null)
						mConnectionLostContainer.setVisibility(View.GONE);
					
					hideLoadingDialog();
					heatView.setVisibility(View.VISIBLE);
					mNoInternetDetectionTime = -1;
					retryCount = 0;
					
					if (heat != null)
					{
						// A heat with a different name clears the old driver rows, so no rows of
						// the previous heat carry over. A null name never triggers this.
						if(heat.getName() != null && currentHeat != null && !heat.getName().equals(currentHeat.getName()))
						{
							resetHeat();
						}
						
						resetNoHeatError();
						currentHeat = heat;
								
						setText(differenceLabelText, getDifferenceLabel(heat.getSortingMode()));
						
						// Lower-cases the name, then swaps the "[heat]" token for the localized
						// heat word. For example, "[HEAT] 3" becomes "[heat] 3" before the swap.
						heatNameText.setText(heat.getName() != null ? heat.getName().toLowerCase().replace("[heat]", getString("SLHEAT")) : heat.getName());
						setText(startTimeText, ParseUtils.formatFullDateTime(heat.getStartTime()));
						
						// currentHeat is already this heat, which getRemaining reads for the race
						// time.
						getRemaining(heat);
						
						setFlagImage();
						
						populateDriversList(heat.getDrivers(), heat.getSortingMode());
						
						liveLoop.running(heat.isClockEnabled());


					}
					else
					{
						// A null heat means no race, so the no-heat panel replaces the heat
						// layout.
						showNoHeat();
					}
				}
	
				@Override
				public void onError(Exception ex)
				{	
					// The first error of a streak records its time, shows the connection-lost
					// banner and reconnects. Later errors keep reconnecting until liveRetryMillis
					// has passed since that first error; then the banner gives way to the error
					// panel and refresh button. With 30000 configured, an error 10 s in reconnects
					// and one at 31 s gives up.
					if (mNoInternetDetectionTime == -1) {
						mNoInternetDetectionTime = System.currentTimeMillis();
						try {
							client.connect();
						} catch (Exception e) { }
						if (mConnectionLostContainer != null) {
							mConnectionLostContainer.setVisibility(View.VISIBLE);
						}
					} else {
						if (System.currentTimeMillis() - mNoInternetDetectionTime > Integer.parseInt(XMLConfigHelper.getString("app", "liveRetryMillis"))) {
							if (mConnectionLostContainer != null)
								mConnectionLostContainer.setVisibility(View.GONE);
							showError();
							mBtnRefresh.setVisibility(View.VISIBLE);
						} else {
							try {
								client.connect();
							} catch (Exception e) { }
						}
					}
				}
				
				@Override
				public void onDisconnect(int aCode, String aReason)
				{
					Logcat.d("TEST", "onDisconnect");
					// With retryCount 0, one reconnect is tried and retryCount becomes -1. Another
					// disconnect before a message or a new initializeLiveSocket call, both of
					// which reset it to 0, tears down the socket and shows the error.
					if (retryCount == 0)
					{
						retryCount--;
						connectClient();
					}
					else
					{		
						disconnectLiveSocket();
						showError();
					}
				}
	
			});
		}

		retryCount = 0;
		mNoInternetDetectionTime = -1;
		connectClient();
	}

	/**
	 * Stopped, Paused and Finished get a flag icon and hide the remaining label. Any other state,
	 * Running included, shows no flag and keeps the label. currentHeat must be non-null.
	 */
	private void setFlagImage() {
		switch (currentHeat.getHeatState()) {
		default:
			flagImage.setImageBitmap(null);
			remainingLabelText.setVisibility(View.VISIBLE);
			break;
		case Stopped:
			flagImage.setImageResource(Res.drawable("ico_timing_stopped"));
			remainingLabelText.setVisibility(View.GONE);
			break;
		case Paused:
			flagImage.setImageResource(Res.drawable("ico_timing_paused"));
			remainingLabelText.setVisibility(View.GONE);
			break;
		case Finished:
			flagImage.setImageResource(Res.drawable("ico_timing_finished"));
			remainingLabelText.setVisibility(View.GONE);
			break;
		}
	}
	
	private void connectClient()
	{
		// Does nothing without a client. With a data connection it shows the loading bar and hides
		// the heat view until onMessage shows it again; without one it shows the error panel and
		// the no-internet dialog instead.
		if(client != null)
		{		
			if (NetworkManager.hasDataConnection(this))
			{
				showLoadingDialog();
				heatView.setVisibility(View.GONE);
				try {
					client.connect();
				} catch (Exception e) {
					hideLoadingDialog();
					showError();				
				}
			}
			else
			{
				showError();
				showNoInternetDialog();
			}
		}
	}
	
	/**
	 * Empties driver rows and header texts and sets currentHeat to null. It leaves the no-heat
	 * panel and the clock task alone, though ticks do nothing while currentHeat is null.
	 */
	private void resetHeat() {
		driverControllers.clear();
		
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			this.timesLayout.removeAllViews();
		}
		
		driversLayout.removeAllViews();
		
		heatNameText.setText("");
		setText(startTimeText, "");
		remainingText.setText("");
		setText(remainingLabelText, "");
		setText(differenceLabelText, "");
		
		flagImage.setImageBitmap(null);
		currentHeat = null;
	}
	
	/**
	 * Average and Laps modes have their own column label; any other mode, null included, uses the
	 * best-time label.
	 */
	private String getDifferenceLabel(SortingMode sortingMode) {
		if (sortingMode == SortingMode.Average) {
			return getString("SLAVERAGE");
		}
		else if (sortingMode == SortingMode.Laps) {
			return getString("SLGAP");
		}
		return getString("SLBESTTIME");
	}

	/**
	 * Running heats that end on time, time-or-laps or manually feed the local clock. It counts
	 * down, or up for Manual, and ticks only when the heat's clock is enabled. Laps-ended heats
	 * show laps left. Stopped, Finished and Paused show a state word. These last cases stop the
	 * clock. A Running heat with any other end condition leaves the area as it was.
	 */
	private void getRemaining(Heat heat) {
		HeatState heatState = heat.getHeatState();
		if (heatState == HeatState.Running) {
			
			EndCondition endCondition = heat.getEndCondition();
			
			if (endCondition == EndCondition.Time || endCondition == EndCondition.TimeOrLaps || endCondition == EndCondition.Manual) {
				liveLoop.checkNewTime(currentHeat.getRaceTime());
				liveLoop.setDown(endCondition != EndCondition.Manual);
				
				if (heat.isClockEnabled())
				{
					setText(remainingLabelText, getString(endCondition == EndCondition.Manual ? "SLHEATSTATERUNNING" : "SLTIMEREMAINING"));
					
					if (!liveLoop.isRunning()) {
						liveLoop.start();
					}
				}
				else
				{
					if(liveLoop.isRunning()) {
						liveLoop.stop();
					}
					setText(remainingLabelText, "");
				}
			}
			else if (endCondition == EndCondition.Laps) {
				if(liveLoop.isRunning()) {
					liveLoop.stop();
				}
				
				remainingText.setText(Integer.toString(heat.getLapsLeft()));
				setText(remainingLabelText, getString("SLLAPSREMAINING"));
			}
		} 
		else {
			
			setText(remainingLabelText, "");
			
			if (heatState == HeatState.Stopped || heatState == HeatState.Finished) {
				if(liveLoop.isRunning()) {
					liveLoop.stop();
				}
				remainingText.setText(getString(heatState == HeatState.Finished ? "SLHEATSTATEFINISHED" : "SLHEATSTATESTOPPED"));
			}
			else if (heatState == HeatState.Paused) {
				if (liveLoop.isRunning()) {
					liveLoop.stop();
				}
				remainingText.setText(getString("SLHEATSTATEPAUSED"));
			}
		}
	}

	/**
	 * Order matters: drop controllers whose driver is missing from the message, refresh or add the
	 * rest, sort, then rebuild the layouts so rows appear sorted and numbered from 1. A null
	 * driver list leaves the current rows untouched.
	 */
	private void populateDriversList(ArrayList<Driver> drivers, SortingMode sortingMode) {
		if (drivers == null) {
			return;
		}
		
		removeOldDrivers(drivers);
		updateDrivers(drivers);
		sortDrivers(sortingMode);
		
		driversLayout.removeAllViews();
		
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			this.timesLayout.removeAllViews();
			
			// The gap column label appears only in laps mode.
			this.gapLabelText.setVisibility(
					(sortingMode == SortingMode.Laps) ? View.VISIBLE : View.GONE);
		}
		
		for (int i = 0; i < driverControllers.size(); i++) {
			DriverController controller = driverControllers.get(i);
			controller.populate(i + 1, sortingMode);
			driversLayout.addView(controller.driverView);
			
			if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				// In landscape every controller is a LandscapeDriverController, since
				// updateDrivers picks the type from the same orientation.
				this.timesLayout.addView(((LandscapeDriverController) controller).timeView);
			}
		}
	}

	/**
	 * Matches each incoming driver by id to an existing controller and copies the new values into
	 * its Driver, or adds a controller. A null or empty id never matches, so such a driver gets a
	 * new controller on each message after removeOldDrivers drops the previous one.
	 */
	private void updateDrivers(ArrayList<Driver> drivers) {
		for (Driver d : drivers) {
			Driver previousDriver = getDriverFromControllers(d.getId());
			if (previousDriver == null) {
					
					DriverController controller = (screenOrientation == Configuration.ORIENTATION_PORTRAIT 
						? new PortraitDriverController(d, this) 
						: new LandscapeDriverController(d, this));
					
					driverControllers.add(controller);
			}
			else {
				updateDriver(previousDriver, d);
			}
			
			// Record types other than 5 and -1 lead to a record dialog. showRecordDialog skips any
			// already shown for the same name and time.
			if (d.getRecordType() != 5 && d.getRecordType() != -1)
				{						
					
					String profilePicUrl = "";
					String userId = d.getUserId();
					// A profile picture URL is built only for a user id that is not null, empty,
					// "0" or the text "null"; otherwise an empty URL is passed.
					if (userId != null && !"null".equals(userId) && !"0".equals(userId) && userId.length() > 0)
					{
						profilePicUrl = ImageUtil.getProfilePicUrl(this, userId);
					}
					else
					{
						profilePicUrl = "";
					}
					
					showRecordDialog(profilePicUrl, 
							d.getNickName(),
							d.getLow(), d.getRecordType());
			}			
		}
	}

	/**
	 * Collects first and removes afterwards, since removing from driverControllers while iterating
	 * it would throw ConcurrentModificationException.
	 */
	private void removeOldDrivers(ArrayList<Driver> drivers) {
		ArrayList<DriverController> toRemove = null;
		for (DriverController dc : driverControllers) {
			Driver driver = findDriver(dc.getDriver().getId(), drivers);
			if (driver == null) {
				if (toRemove == null) {
					toRemove = new ArrayList<DriverController>();
				}
				toRemove.add(dc);
			}
		}
		if (toRemove != null) {
			for (DriverController dc : toRemove) {
				driverControllers.remove(dc);
			}
		}
	}
	
	private Driver findDriver(String driverId, ArrayList<Driver> drivers) {
		Driver driver = null;
		// A null or empty id matches nothing and yields null.
		if (driverId != null && driverId.length() > 0) {
			for (Driver d : drivers) {
				if (driverId.equals(d.getId())) {
					driver = d;
					break;
				}
			}
		}
		return driver;
	}
	
	private void sortDrivers(SortingMode sortingMode) {
		// Average mode sorts by SortByAverage and Laps by SortByPosition; every other mode sorts
		// by best time.
		if (sortingMode == SortingMode.Average) {
			Collections.sort(driverControllers, new SortByAverage());
		}
		else if (sortingMode == SortingMode.Laps) {
			Collections.sort(driverControllers, new SortByPosition());
		}
		else {
			Collections.sort(driverControllers, new SortByBestTime());
		}
	}
	
	/**
	 * Copies only the timing fields. Id, names and user id keep the values from the first message,
	 * so the controller keeps its identity.
	 */
	private void updateDriver(Driver existingDriver, Driver newDriver) {
		existingDriver.setAverage(newDriver.getAverage());
		existingDriver.setGap(newDriver.getGap());
		existingDriver.setKart(newDriver.getKart());
		existingDriver.setPosition(newDriver.getPosition());
		existingDriver.setLaps(newDriver.getLaps());
		existingDriver.setLastTime(newDriver.getLastTime());
		existingDriver.setLastPassing(newDriver.isLastPassing());
		existingDriver.setLow(newDriver.getLow());
		existingDriver.setRecordType(newDriver.getRecordType());
	}
	
	private Driver getDriverFromControllers(String driverId) {
		Driver driver = null;
		if (driverId != null && driverId.length() > 0) {
			for (DriverController dc : driverControllers) {
				if (driverId.equals(dc.getDriver().getId())) {
					driver = dc.getDriver();
					break;
				}
			}
		}
		return driver;
	}

	private void showError()
	{
		// Shows the error image and text in place of the heat layout, clears the heat and shows
		// the refresh button. noHeatVisible makes the next message restore the heat layout.
		loadingBar.setVisibility(View.GONE);
		setVisibilityLayouts(View.GONE);
		resetHeat();
		this.noHeatImage.setImageResource(Res.drawable("bg_timing_error"));
		this.noHeatText.setText(Res.string("SLLIVETIMINGUNAVAILABLE"));
		mBtnRefresh.setVisibility(View.VISIBLE);
		TrackerHelper.trackPageView("/livetiming/unavailable");
		noHeatVisible = true;
	}
	
	private void showForbidden() {
		// Hides the tab bar and shows the no-license message instead of live timing.
		findViewById("tabbar_container").setVisibility(View.GONE);
		findViewById("nolive_container").setVisibility(View.VISIBLE);
		TextView tv = (TextView) findViewById("txtInvalidLicense");
		tv.setText(Res.string("SLNOLICENSENOLIVETIMING"));
	}
	
	/**
	 * heatView takes the given visibility and noHeatView the opposite: GONE shows the no-heat
	 * panel, and any other value hides it. In landscape the status panels follow heatView.
	 */
	private void setVisibilityLayouts(int value) {
		heatView.setVisibility(value);
		noHeatView.setVisibility(value == View.GONE ? View.VISIBLE : View.GONE);
		
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			this.driverStatusPanel.setVisibility(value);
			this.timeStatusPanel.setVisibility(value);
		}		
	}
	
	@Override
	protected void showLoadingDialog()
	{
		// Uses the inline progress bar for the loading state.
		loadingBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void hideLoadingDialog()
	{
		loadingBar.setVisibility(View.GONE);
	}

	private void showNoHeat() {
		// Clears the heat and swaps in the no-race image and text. noHeatVisible lets the next
		// heat restore the layout.
		TrackerHelper.trackPageView("/livetiming/no-races");
		setVisibilityLayouts(View.GONE);
		resetHeat();
		
		this.noHeatImage.setImageResource(Res.drawable("bg_timing_norace"));
		this.noHeatText.setText(Res.string("SLNOHEATSRUNNING"));
		
		noHeatVisible = true;
	}

	private void resetNoHeatError() {
		// Switches back to the heat layout only when a no-heat or error panel is shown.
		if (noHeatVisible) {
			setVisibilityLayouts(View.VISIBLE);
			noHeatVisible = false;
		}
	}
	
	protected RecordDialog recordDialog;
	/**
	 * Last record time shown per driver name. It stops a record dialog from reappearing on each
	 * message while the record is unchanged, and lives as long as the activity.
	 */
	private HashMap<String, Long> oldrecords;
	
	protected void showRecordDialog(final String imageUrl, final String driverName, final long time, final int recordtype)
	{
		if (oldrecords == null) oldrecords = new HashMap<String, Long>();
		
		// Shows a dialog only when the name is new or its time changed. The same name and time in
		// consecutive messages shows the dialog once.
		if (!oldrecords.containsKey(driverName) 
				|| oldrecords.get(driverName).longValue() != time)
		{
		
			oldrecords.put(driverName, time);
			
			// Closes any open record dialog first, so one at most is on screen.
			hideRecordDialog();
	
			recordDialog = new RecordDialog(LiveActivity.this, imageUrl, driverName, time, recordtype, new RecordDialog.RecordDialogListener() {
				
				@Override
				public void OnClose() {
					hideRecordDialog();
				}
			});
			recordDialog.show();
		}
	}
	
	protected void hideRecordDialog()
	{
		// Does nothing when no dialog is open. Otherwise it clears the listener, dismisses the
		// dialog and drops the reference.
		if (recordDialog != null)
		{
			recordDialog.listener = null;
			recordDialog.dismiss();
			recordDialog = null;
		}
	}
}
