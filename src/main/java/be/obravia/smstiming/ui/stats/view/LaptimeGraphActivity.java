/*
 * Loads the lap times of one heat, named by the "id" intent extra, and shows them as a full-screen
 * line graph with one colored line per driver. onCreate starts the load only when NetworkManager2
 * reports a data connection and otherwise shows the no-internet dialog. The AsyncTask's background
 * step fetches the JSON through ApiHandler.getRaceLaps. It then fills the member fields with data
 * lines, legend items, fastest-lap indicator lines, lap labels and the lowest and highest lap
 * time. onPostExecute then hands those fields to fillLineGraph or shows an error. The fields are
 * written only by that background step and read only afterwards on the UI thread.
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
import be.obravia.smstiming.util.ParseUtils;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.ApiExceptionType;
import be.obravia.smstiming.web.api.ApiHandler;
import be.obravia.smstiming.widget.PageHeader;
import be.obravia.smstiming.widget.linegraph.LineGraphView;
import be.obravia.smstiming.widget.linegraph.data.GraphDataLine;
import be.obravia.smstiming.widget.linegraph.data.GraphDataLineLegend;
import be.obravia.smstiming.widget.linegraph.data.GraphDataLineLegendItem;
import be.obravia.smstiming.widget.linegraph.data.GraphIndicatorLine;
import be.obravia.smstiming.widget.linegraph.data.GraphPoint;
import be.obravia.smstiming.widget.linegraph.data.GraphTimeLegendPoint;
import be.obravia.smstiming.widget.linegraph.data.LineGraph;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaptimeGraphActivity extends STActivity {

	private LineGraphView mLineGraphView;
	private ProgressBar mProgressBar;
	
	private String mHeatId;
	
	/**
	 * A value of -1 means no lap time has been seen yet, and the first parsed time replaces it.
	 * highestValue starts at 0, so any positive time raises it. The gap between the two decides
	 * vertical scrolling in fillLineGraph.
	 */
	private double lowestValue = -1;
	private double highestValue = 0;
	
	private Vector<GraphDataLine> mDatalines;
	private GraphDataLineLegendItem[] mDataLineLegendItems;
	private Vector<GraphTimeLegendPoint> mTimepointLegend;
	private Vector<GraphIndicatorLine> mIndicatorLines;

	/**
	 * Filled in onCreate before loadLineGraph runs, because getDriverColor indexes it during
	 * parsing in the background step.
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
		header.setText(this.getString(Res.string("SLLAPTIMES")));
		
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
		TrackerHelper.onStart("/stats/races/details/laptime");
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
					
					// An empty DriversData array counts as a failure: the thrown Exception is
					// caught below and onPostExecute shows the error text.
					if(raceDrivers == 0) {
						throw new Exception();
					}
					
					// The longest lap count over all drivers sizes the lap-number legend, since
					// drivers can have different numbers of laps.
					int maxAmountofLaps = 0;
					
					mDatalines = new Vector<GraphDataLine>(raceDrivers);
					mDataLineLegendItems = new GraphDataLineLegendItem[raceDrivers];
					mIndicatorLines = new Vector<GraphIndicatorLine>(raceDrivers);
					GraphPoint[][] collectedDriverData = new GraphPoint[raceDrivers][];
					
					String nick;
					int color;
					for (int i = 0; i < raceDrivers; i++) {					
						JSONObject driver = driversArray.getJSONObject(i);
						color = getDriverColor(i);
						
						// This driver's fastest lap in whole milliseconds; it stays -1 until a lap
						// with a usable time is found.
						long fastestLap = -1;
						
						JSONArray lapsArray = driver.getJSONArray("Laps");
						
						int raceLaps = lapsArray.length();
						
						if(raceLaps > maxAmountofLaps) {
							maxAmountofLaps = raceLaps;
						}
						
						GraphPoint[] driverDataLine = new GraphPoint[raceLaps];
						
						for (int lap = 0; lap < raceLaps; lap++) {
							JSONObject lapObj = lapsArray.getJSONObject(lap);
							// Laps with no Time, a null Time or "00:00:00" are skipped and leave a
							// null slot at that index of driverDataLine, so later laps keep their
							// positions.
							if (lapObj.has("Time") && !lapObj.isNull("Time")) {
								String lapTimeStr = lapObj.getString("Time"); 

								if (!"00:00:00".equals(lapTimeStr)) {
									// The getMillis result is divided by 1000f, so a return of
									// 65432 is plotted as 65.432.
									double lapTime = ParseUtils.getMillis(lapTimeStr)/1000f;
	
									if (lowestValue == -1 || lapTime < lowestValue)
										lowestValue = lapTime;
	
									if (lapTime > highestValue)
										highestValue = lapTime;
	
									driverDataLine[lap] = new GraphPoint("", lapTime);
	
									// Is it the fastest lap?
									lapTime = lapTime * 1000;
									// The time is scaled back by 1000 and rounded, so 65.432 gives
									// fastestLap 65432. That value is formatted by parseTime for
									// the legend and divided by 1000 again for the indicator line.
									if (fastestLap == -1 || lapTime < fastestLap) {
										fastestLap = Math.round(lapTime);
									}
								}
							}
						}
		
						collectedDriverData[i] = driverDataLine;
						
						mDatalines.add(new GraphDataLine(color, false, collectedDriverData[i]));	
						
						nick = driver.getString("Nickname");
						
						// no lap with a time: no best time to show
						String timeStr = fastestLap == -1 ? "" : " (" + ParseUtils.parseTime(fastestLap) + ")";
						// The label is the 1-based driver order, then the nickname, then the best
						// time in parentheses if there is one; driver index 0 gets a label
						// starting with "1. ".
						mDataLineLegendItems[i] = new GraphDataLineLegendItem(color, (i+1) + ". " + nick + timeStr);
						// Only drivers with at least one timed lap get an indicator line.
						// mIndicatorLines can therefore be shorter than the driver count and is
						// not index-aligned with the legend items.
						if (fastestLap != -1)
							mIndicatorLines.add(new GraphIndicatorLine(color, (float)fastestLap/(float)1000));
					}
					

					mTimepointLegend = new Vector<GraphTimeLegendPoint>();
					

					// Fill the timepoint legend
					for (int l = 0; l < maxAmountofLaps; l++) {
						// Lap index l is labeled l+1, so index 0 reads "1".
						mTimepointLegend.add(new GraphTimeLegendPoint(l, "" + (l + 1), ""));
					}
					
				}
				catch(Exception e) {
					// Any failure, including JSON errors and the empty-driver case, is passed back
					// as the result's error instead of a value.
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
					// This is an exact class comparison: only a plain ApiException can lead to the
					// no-internet dialog, while subclasses and all other exceptions show the error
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
		// Hides the no-internet dialog before the base class tears the activity down.
		this.hideNoInternetDialog();
		super.onDestroy();
	}
	
	private void fillLineGraph () {
		LineGraph data = new LineGraph();
		// Scrolls only when the slowest and fastest plotted laps differ by more than 8.0. For
		// example, 30.1 and 39.5 differ by 9.4 and scroll, while 30.1 and 36.0 do not.
		data.setVerticalScrollable((highestValue-lowestValue)>8.0);
		data.setShowValueLegend(true);
		data.setHighestValueUp(true);
		data.setTwolineTimeLegendDescription(false);
		data.setShowDataLineLegend(true);
		data.setData(mDatalines);
		data.setLegend(mTimepointLegend);
		data.setDataLineLegend(new GraphDataLineLegend (false, mDataLineLegendItems));
		data.setIndicatorlines(mIndicatorLines);
		mLineGraphView.setData(data, 0, 10);
	}
	
	/**
	 * Picks a driver color, cycling through the available colors.
	 */
	private int getDriverColor(int colorId) {
		// The index wraps by modulo, so with eight colors the drivers at index 0 and 8 share a
		// color. An empty color array would make the modulo throw ArithmeticException, which
		// doInBackground catches as a load failure.
		return mColors[colorId % mColors.length];
	}
	
	private void showErrorMessage () {
		// Reveals the txtError view of the shared layout; onPostExecute has already hidden the
		// progress bar.
		findViewById("txtError").setVisibility(View.VISIBLE);
	}
}
