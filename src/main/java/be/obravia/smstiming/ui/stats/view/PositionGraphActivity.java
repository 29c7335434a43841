/*
 * Fetches the same race-laps JSON as the lap time graph for the heat in the "id" intent extra, but
 * plots each driver's race position per lap as a full-screen line graph. onCreate starts loading
 * only when a data connection exists and otherwise shows the no-internet dialog. The AsyncTask's
 * background step builds one colored data line and one legend entry per driver, plus a lap-number
 * legend, and stores them in member fields. onPostExecute then passes these fields to
 * fillLineGraph on success or shows the error text.
 */
package be.obravia.smstiming.ui.stats.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import obravia.helper.ScreenHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.NetworkManager2;
import obravia.util.Res;

import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.general.STActivity;
import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.ApiExceptionType;
import be.obravia.smstiming.web.api.ApiHandler;
import be.obravia.smstiming.widget.PageHeader;
import be.obravia.smstiming.widget.linegraph.LineGraphView;
import be.obravia.smstiming.widget.linegraph.data.GraphDataLine;
import be.obravia.smstiming.widget.linegraph.data.GraphDataLineLegend;
import be.obravia.smstiming.widget.linegraph.data.GraphDataLineLegendItem;
import be.obravia.smstiming.widget.linegraph.data.GraphPoint;
import be.obravia.smstiming.widget.linegraph.data.GraphTimeLegendPoint;
import be.obravia.smstiming.widget.linegraph.data.LineGraph;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PositionGraphActivity extends STActivity {

	private LineGraphView mLineGraphView;
	private ProgressBar mProgressBar;
	
	private String mHeatId;
	
	private Vector<GraphDataLine> mDatalines;
	private GraphDataLineLegendItem[] mDataLineLegendItems;
	private Vector<GraphTimeLegendPoint> mTimepointLegend;

	/**
	 * Loaded in onCreate before loadLineGraph starts, since getDriverColor reads it while parsing
	 * in the background step.
	 */
	private int[] mColors;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.layout("stats_activity_fullscreengraph"));
		ScreenHelper.setFullScreen(this, true);
		TrackerHelper.onCreate(self);
		PageHeader header = (PageHeader)this.findViewById("page_header");
		mLineGraphView = (LineGraphView)this.findViewById("linegraph");
		mProgressBar = (ProgressBar)this.findViewById("progressbar");
		header.setText(this.getString(Res.string("SLLAPPOSITION")));
		
		// Load colors
		mColors = getResources().getIntArray(Res.array("driver_colors"));
		
		mHeatId = this.getIntent().getStringExtra("id");
		
		if(NetworkManager2.hasDataConnection()) {
			loadLineGraph();
		}
		else {
			showNoInternetDialog();
		}
	
	}
	
    @Override
    protected void onStart() {
		super.onStart();
		TrackerHelper.onStart("/stats/races/details/position");
	}

	@Override
	protected void onStop() {
		super.onStop();
		TrackerHelper.onStop();
	}
	
	private void loadLineGraph () {
    	AsyncTask<Void, Void, AsyncTaskResult<Boolean>> task = new AsyncTask <Void, Void, AsyncTaskResult <Boolean>> () {
			@Override
			protected void onPreExecute () {
				mProgressBar.setVisibility(View.VISIBLE);
				mLineGraphView.setVisibility(View.GONE);
			}

			@Override
			protected AsyncTaskResult <Boolean> doInBackground(Void... params) {
				String deviceToken = ApplicationController.instance().getSettingsHelper().getDeviceToken();
				
				try {
					String laptimesStr = ApiHandler.getRaceLaps(deviceToken, mHeatId);
					
					JSONObject laptimes = new JSONObject(laptimesStr);
					JSONArray driversArray = laptimes.getJSONArray("DriversData");
					
					int raceDrivers = driversArray.length();
					
					// No drivers counts as a failure: the Exception is caught below and reported
					// through the task result.
					if(raceDrivers == 0) {
						throw new Exception();
					}
					
					// The longest lap count across drivers sizes the lap-number legend, because
					// drivers may have completed different numbers of laps.
					int maxAmountofLaps = 0;
					
					mDatalines = new Vector<GraphDataLine>(raceDrivers);
					mDataLineLegendItems = new GraphDataLineLegendItem[raceDrivers];
					GraphPoint[][] collectedDriverData = new GraphPoint[raceDrivers][];
					
					for (int i = 0; i < raceDrivers; i++) {					
						JSONObject driver = driversArray.getJSONObject(i);
						String nick = driver.getString("Nickname");
						// The label is the 1-based order plus the nickname, so index 2 gives "3. "
						// and then the nickname. The legend and the data line both use
						// getDriverColor(i), so their colors match.
						mDataLineLegendItems[i] = new GraphDataLineLegendItem(getDriverColor(i), (i+1) + ". " + nick);
						
						JSONArray lapsArray = driver.getJSONArray("Laps");
						
						int raceLaps = lapsArray.length();
						
						if(raceLaps > maxAmountofLaps) {
							maxAmountofLaps = raceLaps;
						}
						
						GraphPoint[] driverDataLine = new GraphPoint[raceLaps];
						
						for(int lap = 0; lap < raceLaps; lap++) {
							JSONObject lapObj = lapsArray.getJSONObject(lap);
							// getInt throws when a lap lacks Position or holds a non-numeric one,
							// which fails the whole load. Unlike the lap time graph, no lap is
							// skipped, so every slot of driverDataLine gets a point.
							int position = lapObj.getInt("Position");	
							
							driverDataLine[lap] = new GraphPoint("", position);
						}
		
						collectedDriverData[i] = driverDataLine;
						
						mDatalines.add(new GraphDataLine(getDriverColor(i), false, collectedDriverData[i]));						
					}
					

					mTimepointLegend = new Vector<GraphTimeLegendPoint>();
					

					// Fill the timepoint legend
					for (int l = 0; l < maxAmountofLaps; l++) {
						// Lap index l is labeled l+1, so the first lap reads "1".
						mTimepointLegend.add(new GraphTimeLegendPoint(l, "" + (l + 1), ""));
					}
					
				}
				catch(Exception e) {
					// Any exception, including JSON errors and the empty-driver case, becomes the
					// result's error instead of a value.
					return new AsyncTaskResult <Boolean> (e);
				}
				
				return new AsyncTaskResult <Boolean> (true);
			}
			
			@Override
			protected void onPostExecute(AsyncTaskResult <Boolean> result) {
				mProgressBar.setVisibility(View.GONE);
				if(result.getError() == null) {
					// No API error
					if(result.getResult().booleanValue()) {
						// The data was loaded successfully.
						mLineGraphView.setVisibility(View.VISIBLE);
						fillLineGraph();
					} else {
						// doInBackground never returns false; kept as a fallback.
						showNoInternetDialog();
					}
				} else {
					// This is an exact class match: only a plain ApiException can reach the
					// no-internet dialog, while subclasses and other exceptions show the error
					// text.
					if(result.getError().getClass() == ApiException.class) {
						// ApiException
						ApiException ex = (ApiException) result.getError();
						
						if(ex.getExceptionType() == ApiExceptionType.NoInternetConnection) {
							// Just to be sure.
							showNoInternetDialog();
						} else {
							// Something went wrong.
							showErrorMessage();	
						}
					} else {
						showErrorMessage();	
					}
				}
			}
		};

    	task.execute();
	}
	
	@Override
	public void onDestroy () {
		// Hides the no-internet dialog before the base class destroys the activity.
		this.hideNoInternetDialog();
		super.onDestroy();
	}
	
	private void fillLineGraph () {
        LineGraph data = new LineGraph();
        // Unlike the lap time graph, vertical scrolling is always on, the value legend is hidden,
        // setHighestValueUp is false and no indicator lines are set.
        data.setVerticalScrollable(true);
        data.setShowValueLegend(false);
        data.setHighestValueUp(false);
        data.setTwolineTimeLegendDescription(false);
        data.setShowDataLineLegend(true);
        data.setData(mDatalines);
        data.setLegend(mTimepointLegend);
        data.setDataLineLegend(new GraphDataLineLegend (true, mDataLineLegendItems));
        
        mLineGraphView.setData(data, 0, 10);
	}
	
	/**
	 * Picks a driver color, cycling through the available colors.
	 */
	private int getDriverColor(int colorId) {
		// Wraps by modulo, so with eight colors drivers 0 and 8 share a color. An empty color
		// array makes the modulo throw ArithmeticException, which the background step turns into a
		// load failure.
		return mColors[colorId % mColors.length];
	}
	
	private void showErrorMessage () {
		// Shows the txtError view of the shared layout after onPostExecute has hidden the progress
		// bar.
		findViewById("txtError").setVisibility(View.VISIBLE);
	}
}
