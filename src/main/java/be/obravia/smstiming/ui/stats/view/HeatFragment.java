/*
 * Shows one heat and its podium: the heat name, the start date, and for positions 1 to 3 a
 * picture, a nickname and a time. newInstance stores the heat id in the arguments. onCreate loads
 * the heat and its drivers ordered by the F_DR_POSITION column and fills three podium fields from
 * each driver's reported position. onCreateView depends on those fields and fills only the slots
 * that were found. When no heat matches the id, both methods skip their work and the bare layout
 * is shown.
 */
package be.obravia.smstiming.ui.stats.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import obravia.util.Res;
import obravia.view.NetworkImageView;

import be.obravia.smstiming.data.datamanagers.DriverDM;
import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.models.race.Heat;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.util.ParseUtils;

/**
 * Fragment showing a heat and its first three drivers.
 * 
 */
public class HeatFragment extends Fragment {
	
	private Heat mCurrentHeat;
	private Driver mDriver1;
	private Driver mDriver2;
	private Driver mDriver3;
	
	/**
	 * The id goes into the arguments bundle rather than a field, so it is still available when the
	 * system recreates the fragment with its no-argument constructor.
	 */
	public static HeatFragment newInstance(String heatId) {
        HeatFragment hFragment = new HeatFragment();

        Bundle args = new Bundle();
        args.putString("id", heatId);

        hFragment.setArguments(args);

        return hFragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getById can return null, and every later step checks mCurrentHeat before using it.
		mCurrentHeat = ApplicationController.instance().getDatabaseManager().getHeatDM().getById(getArguments().getString("id"));
		
		if (mCurrentHeat != null) {
			DriverDM driverDM = ApplicationController.instance().getDatabaseManager().getDriverDM();
			Cursor drivers = driverDM.cursorGetAllByHeat(mCurrentHeat.getId(), "F_DR_POSITION", true);
			// An empty result makes moveToFirst return false, so all three podium fields stay
			// null.
			if (drivers.moveToFirst()) {
				int drivers_count = drivers.getCount();
				for (int i = 0; i < drivers_count; i++ ) {
					// Stops once all three slots are filled. Slots are chosen by each driver's
					// getPosition value, not by row index, so if a position such as 2 never
					// appears, its slot stays null and every row is read.
					if (mDriver1 != null && mDriver2 != null && mDriver3 != null) {
						break;
					}
					// Each row is reached by moving to the loop index, so the earlier moveToFirst
					// serves only as the empty check.
					drivers.moveToPosition(i);
					Driver driver = driverDM.getObjectFromCursor(drivers);
					switch (driver.getPosition()) {
					case 1:
						mDriver1 = driver;
						break;
					case 2:
						mDriver2 = driver;
						break;
					case 3:
						mDriver3 = driver;
						break;
					// Drivers placed 4th or lower are read but not kept.
					default:
						break;
					}
				}
			}
			
			// Closed on both paths, including when the query returned no rows.
			drivers.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(Res.layout("stats_fragment_heat"), container, false);
        
        if (mCurrentHeat != null) {
	        TextView heatName = (TextView) view.findViewById(Res.id("txt_heatname"));
	        TextView heatDate = (TextView) view.findViewById(Res.id("txt_heatdate"));
	        
	        // Same handling as a heat title elsewhere: the lowercased name has "[heat]" replaced
	        // by the localized SLHEAT string, and a null name gives an empty label.
	        heatName.setText(mCurrentHeat.getName() != null ? mCurrentHeat.getName().toLowerCase().replace("[heat]", getString(Res.string("SLHEAT"))) : "");
	        heatDate.setText(ParseUtils.formatFullDateTime(mCurrentHeat.getStartTime()));
	        
	        NetworkImageView position1Image = (NetworkImageView) view.findViewById(Res.id("position1_img"));
	        NetworkImageView position2Image = (NetworkImageView) view.findViewById(Res.id("position2_img"));
	        NetworkImageView position3Image = (NetworkImageView) view.findViewById(Res.id("position3_img"));
	
	        TextView position1Name = (TextView) view.findViewById(Res.id("position1_name"));
	        TextView position2Name = (TextView) view.findViewById(Res.id("position2_name"));
	        TextView position3Name = (TextView) view.findViewById(Res.id("position3_name"));
	        
	        TextView position1Time = (TextView) view.findViewById(Res.id("position1_time"));
	        TextView position2Time = (TextView) view.findViewById(Res.id("position2_time"));
	        TextView position3Time = (TextView) view.findViewById(Res.id("position3_time"));
	        
	        if (mDriver1 != null) {
	        	// The user id is checked against null, the empty string and the literal text
	        	// "null". Only a real id loads the remote profile picture, with default_pic passed
	        	// along; any other value shows default_pic directly.
	        	if (mDriver1.getUserId() != null && !"".equals(mDriver1.getUserId()) && ! "null".equals(mDriver1.getUserId())) {
	        		position1Image.setImageUrl(ImageUtil.getProfilePicUrl(getActivity(), mDriver1.getUserId()), Res.drawable("default_pic"));
	        	} else {
	        		position1Image.setImageResource(Res.drawable("default_pic"));
	        	}
	        	position1Name.setText(mDriver1.getNickName());
	        	String gap;
	        	// The value shown depends on how the heat is ranked. Average shows the average
	        	// time, Laps shows the stored gap string unchanged, and any other mode shows the
	        	// driver's best time.
	        	switch (mCurrentHeat.getSortingMode()) {
	        		case Average:
	        			gap = ParseUtils.parseTime(mDriver1.getAverage());
	        			break;
	        		case Laps:
	        			gap = mDriver1.getGap();
	        			break;
	        		default:
	        			gap = ParseUtils.parseTime(mDriver1.getLow());
	        			break;
	        	}
	        	// A result equal to the text "null" is shown as an empty label.
	        	if ("null".equals(gap)){
	        		gap = "";
	        	}
	        	position1Time.setText(gap);
	        }
	        // Same steps as position 1, applied to the second-place driver.
	        if (mDriver2 != null) {
	        	if (mDriver2.getUserId() != null && !"".equals(mDriver2.getUserId()) && ! "null".equals(mDriver2.getUserId())){
	        		position2Image.setImageUrl(ImageUtil.getProfilePicUrl(getActivity(), mDriver2.getUserId()), Res.drawable("default_pic"));
	        	} else {
	        		position2Image.setImageResource(Res.drawable("default_pic"));
	        	}
	        	position2Name.setText(mDriver2.getNickName());
	        	String gap;
	        	switch (mCurrentHeat.getSortingMode()) {
	        		case Average:
	        			gap = ParseUtils.parseTime(mDriver2.getAverage());
	        			break;
	        		case Laps:
	        			gap = mDriver2.getGap();
	        			break;
	        		default:
	        			gap = ParseUtils.parseTime(mDriver2.getLow());
	        			break;
	        	}
	        	if ("null".equals(gap)){
	        		gap = "";
	        	}
	        	position2Time.setText(gap);
	        }
	        // Same steps again for the third-place driver.
	        if (mDriver3 != null) {
	        	if (mDriver3.getUserId() != null && !"".equals(mDriver3.getUserId()) && ! "null".equals(mDriver3.getUserId())){
	        		position3Image.setImageUrl(ImageUtil.getProfilePicUrl(getActivity(), mDriver3.getUserId()), Res.drawable("default_pic"));
	        	} else {
	        		position3Image.setImageResource(Res.drawable("default_pic"));
	        	}
	        	position3Name.setText(mDriver3.getNickName());
	        	String gap;
	        	switch (mCurrentHeat.getSortingMode()) {
	        		case Average:
	        			gap = ParseUtils.parseTime(mDriver3.getAverage());
	        			break;
	        		case Laps:
	        			gap = mDriver3.getGap();
	        			break;
	        		default:
	        			gap = ParseUtils.parseTime(mDriver3.getLow());
	        			break;
	        	}
	        	if ("null".equals(gap)){
	        		gap = "";
	        	}
	        	position3Time.setText(gap);
	        }
	        
	        Button btnRaceDetails = (Button) view.findViewById(Res.id("btnRaceDetails"));
	        // The layout's label is uppercased at runtime.
	        btnRaceDetails.setText(btnRaceDetails.getText().toString().toUpperCase());
	        btnRaceDetails.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), RaceDetailActivity.class);
					// The detail screen gets the heat id under the "id" key, the same key that
					// newInstance uses.
					intent.putExtra("id", mCurrentHeat.getId());
					startActivity(intent);
					// No transition animation. Unlike the dialog, the fragment stays in place
					// under the detail screen.
					getActivity().overridePendingTransition(0,0);
				}
			});
        }

        // Returned even when no heat was found, in which case it shows the layout's default
        // content.
        return view;
	}
	
}
