/*
 * Shows a track map with tappable hotspots, plus a horizontal selector for switching between
 * tracks. onCreate reads each track's id and description from TrackDM into two parallel vectors,
 * feeds them to the selector's adapter and loads the first track. Each later selection change
 * calls loadTrack, dims the arrow at an end of the list and logs a page view. loadTrack draws the
 * track from its SVG, adds its TrackInfo hotspots and opens a HotspotDialog when a hotspot is
 * tapped.
 */
package be.obravia.smstiming.ui.track.view;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import obravia.helper.analytics.TrackerHelper;
import obravia.util.Res;
import obravia.view.HorizontalSelector;

import be.obravia.smstiming.data.datamanagers.TrackDM;
import be.obravia.smstiming.data.datamanagers.TrackInfoDM;
import be.obravia.smstiming.data.models.track.Track;
import be.obravia.smstiming.data.models.track.TrackInfo;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.widget.PageHeader;
import be.obravia.smstiming.widget.SVGTrackView;

import java.util.Vector;

public class TrackActivity extends DashboardActivity
{
	private TrackDM mTrackDM;
	private TrackInfoDM mTrackInfoDM;
	private View mHSCTracks;
	private HorizontalSelector mHSTracks;
	private ImageView mBtnTracksSliderLeft;
	private ImageView mBtnTracksSliderRight;
	private SVGTrackView mImgTrack;
	/**
	 * Parallel to mTrackNames: index i of both vectors comes from the same cursor row, and
	 * selector positions index into them directly.
	 */
	private Vector<String> mTrackIds;
	private Vector<String> mTrackNames;
	
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView("track_activity_track");
        setActivityType(false, true);
        
		PageHeader page_header = (PageHeader) findViewById("page_header");
		page_header.setText(getString("SLRESOURCE"));
		
		mTrackDM = ApplicationController.instance().getDatabaseManager().getTrackDM();
		mTrackInfoDM = ApplicationController.instance().getDatabaseManager().getTrackInfoDM();
		
		mHSCTracks = findViewById("hscTracks");
		mHSTracks = (HorizontalSelector)findViewById("hsTracks");
		mBtnTracksSliderLeft = (ImageView)findViewById("btnTracksSliderLeft");
		mBtnTracksSliderRight = (ImageView)findViewById("btnTracksSliderRight");
		mImgTrack = (SVGTrackView)findViewById("imgTrack");
		
		// Both vectors are sized to the row count up front, and the loop runs only if the cursor
		// has a first row, so an empty table leaves both vectors empty.
		Cursor cursor = mTrackDM.cursorGetAll();
		int numTracks = cursor.getCount();
		mTrackIds = new Vector<String>(numTracks);
		mTrackNames = new Vector<String>(numTracks);
		if (cursor.moveToFirst()){
			int colId = cursor.getColumnIndex("_id");
			int colName = cursor.getColumnIndex("F_TR_DESC");
			do {
				mTrackIds.add(cursor.getString(colId));
				mTrackNames.add(cursor.getString(colName));
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		mHSTracks.setAdapter(new HorizontalSelector.HorizontalSelectorAdapter() {
			@Override
			public View getView(int position, ViewGroup parent) {
				TextView v = (TextView)LayoutInflater.from(self).inflate(Res.layout("general_listitem_horizontalselector"), parent, false);
				v.setText(mTrackNames.get(position));
				return v;
			}
			
			@Override
			public int getCount() {
				return mTrackIds.size();
			}
		});
		mHSTracks.setListener(new HorizontalSelector.HorizontalSelectorListener() {
			@Override
			public void onSelectionChanged(int selected) {
				loadTrack(mTrackIds.get(selected));
				// Alpha 100 dims an arrow that has nothing beyond it. With three tracks, position
				// 0 gives left 100 and right 255, and position 2 gives left 255 and right 100.
				mBtnTracksSliderLeft.setAlpha(selected > 0 ? 255 : 100);
				mBtnTracksSliderRight.setAlpha(selected >= mTrackIds.size() - 1 ? 100 : 255);
				TrackerHelper.trackPageView("/track/" + mTrackNames.get(selected));
			}
		});
		// With zero or one track the selector is hidden, and the generic "/track" page is logged
		// instead of a per-track name.
		if (numTracks == 1 || mTrackNames.size() == 0) {
			mHSCTracks.setVisibility(View.GONE);
			TrackerHelper.trackPageView("/track");
		} else {
			TrackerHelper.trackPageView("/track/" + mTrackNames.get(0));
		}
		
		if (mTrackNames.size() != 0) {
			// Applies the arrow dimming and track load for position 0 directly, mirroring the
			// listener; the page view for this track was already logged above.
			int selected = 0;
			mBtnTracksSliderLeft.setAlpha(selected > 0 ? 255 : 100);
			mBtnTracksSliderRight.setAlpha(selected >= mTrackIds.size() - 1 ? 100 : 255);
			if (mTrackIds.size() > selected)
				loadTrack(mTrackIds.get(selected));
		}
    }
    
    private void loadTrack(String trackId) {
    	Track track = mTrackDM.getById(trackId);
    	// Fetches this track's hotspot rows through TrackInfoDM and turns the cursor into
    	// TrackInfo objects for the view.
    	Vector<TrackInfo> arrTrackInfo = mTrackInfoDM.getObjectListFromCursor(mTrackInfoDM.cursorGetByTrackId(trackId, null, false));
    	mImgTrack.loadSVG(track.getImage());
    	mImgTrack.loadTrackInfo(arrTrackInfo);
    	mImgTrack.setOnHotspotTapListener(new SVGTrackView.OnHotspotTapListener() {
			@Override
			public void onTap(TrackInfo info) {
				// Checking the static flag keeps a second tap from stacking another dialog while
				// one is still showing.
				if (HotspotDialog.IsActive()) return;
				Dialog dialog = new HotspotDialog(self, info);
				dialog.show();
			}
		});
    }
}
