/*
 * Lists heats from a cursor whose first column is a heat id. Each row loads the heat and its
 * drivers through the data managers, then shows the date, the heat name, a winner line and small
 * profile pictures of drivers who are Facebook friends. newView inflates the row and caches its
 * views in a ViewHolder, and both newView and bindView fill the row through fillData. The current
 * user and the localized winner strings are read once, in the constructor.
 */
package be.obravia.smstiming.ui.stats.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import obravia.helper.ScreenHelper;
import obravia.util.Res;
import obravia.view.NetworkImageView;

import be.obravia.smstiming.data.datamanagers.DriverDM;
import be.obravia.smstiming.data.datamanagers.FacebookFriendDM;
import be.obravia.smstiming.data.datamanagers.HeatDM;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.models.race.Heat;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.util.ImageUtil;

import java.util.Date;
import java.util.Vector;

public class RacesListAdapter extends CursorAdapter {

	private Context mContext;
	private HeatDM mHeatDM;
	private DriverDM mDriverDM;
	private User mMe;
	private FacebookFriendDM mFacebookFriendDM;
	/**
	 * Template with a "[winner]" placeholder that is filled in for each row. mWinnerYouResource is
	 * used instead of the nickname when the current user won.
	 */
	private String mWinnerResource;
	private String mWinnerYouResource;
	
	public RacesListAdapter(Context context, Cursor c) {
		super(context, c, true);
		
		mContext = context;

		// The current user is read once here and then compared with each heat's winner.
		mMe = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
		mHeatDM = ApplicationController.instance().getDatabaseManager().getHeatDM();
		mDriverDM = ApplicationController.instance().getDatabaseManager().getDriverDM();
		mFacebookFriendDM = ApplicationController.instance().getDatabaseManager().getFacebookFriendDM();
		
		mWinnerResource = mContext.getResources().getString(Res.string("SLWINNERWINNER"));
		mWinnerYouResource = mContext.getResources().getString(Res.string("SLYOU"));
	}

	@Override
	public void bindView(View convertView, Context context, Cursor c) {
		ViewHolder holder = (ViewHolder) convertView.getTag();
		fillData(holder, c);
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View row = inflater.inflate(Res.layout("stats_listitem_heat"), parent, false);
		
		ViewHolder holder = new ViewHolder();

		holder.txtTimeMonth = (TextView) row.findViewById(Res.id("time_month"));
		holder.txtTimeDay = (TextView) row.findViewById(Res.id("time_day"));
		holder.txtTimeYear = (TextView) row.findViewById(Res.id("time_year"));
		holder.txtHeatName = (TextView) row.findViewById(Res.id("heatname"));
		holder.txtHeatWinner = (TextView) row.findViewById(Res.id("heatwinner"));
		holder.picturecontainer = (LinearLayout)row.findViewById(Res.id("picturecontainer"));
		
		row.setTag(holder);
		
		this.fillData(holder, cursor);
		
		return row;
		
	}
	
	private void fillData(ViewHolder holder, Cursor cursor){
		// Column 0 holds the heat id, and the full heat is loaded from the data manager rather
		// than read from the cursor.
		String heatId = cursor.getString(0);
		Heat currentHeat = mHeatDM.getById(heatId);
		// Clear the pictures before rebuilding them, because a recycled row still holds the
		// previous row's images.
		holder.picturecontainer.removeAllViews();
		if (currentHeat != null){
			// Drivers are fetched sorted on F_DR_POSITION, and the first driver in this order is
			// treated as the winner below.
			Vector<Driver> drivers = mDriverDM.getObjectListFromCursor(mDriverDM.cursorGetAllByHeat(currentHeat.getId(), "F_DR_POSITION", true));
			int numDrivers = drivers.size();

			String monthString = "";
			String winnerString = "";
			
			Date time = currentHeat.getStartTime();
			// Date.getMonth is zero-based, which fits the month-name array index. Any failure
			// leaves the month text empty.
			try{
				String[] arrayNames = mContext.getResources().getStringArray(Res.array("generalmonthnamesshort"));
				monthString = arrayNames[time.getMonth()].toUpperCase();	
			}catch(Exception e){
			}
			
			if (numDrivers != 0)
			{
				
				Driver winner = drivers.firstElement();

				// The nickname replaces "[winner]" in the template, or the "you" string does when
				// the current user's id equals the winner's user id. The result is later parsed as
				// HTML.
				winnerString = mWinnerResource.replace("[winner]", (mMe.getId().equals(winner.getUserId())) ? mWinnerYouResource : winner.getNickName() );
			}				
			
			holder.txtTimeMonth.setText(monthString);
			holder.txtTimeDay.setText(time.getDate() + "");
			// Date.getYear counts years from 1900, so 1900 is added to give the calendar year.
			holder.txtTimeYear.setText(time.getYear() + 1900 + "");
			// The name is lower-cased before the replace, so a placeholder written in any case
			// matches "[heat]". The inserted text keeps its own case.
			holder.txtHeatName.setText(currentHeat.getName() != null ? currentHeat.getName().toLowerCase().replace("[heat]", mContext.getString(Res.string("SLHEAT"))) : "");
			holder.txtHeatWinner.setText(Html.fromHtml(winnerString));		
			
			// Pictures are 20dp squares. Every picture after the first gets a 5dp left margin, so
			// only the first one sits flush.
			int size = (int)ScreenHelper.dp2px(mContext, 20);
			int marginLeft = (int)ScreenHelper.dp2px(mContext, 5);
			
			LinearLayout.LayoutParams firstImageParams = new LinearLayout.LayoutParams(size, size);
			LinearLayout.LayoutParams secondImageParams = new LinearLayout.LayoutParams(size, size);
			secondImageParams.leftMargin = marginLeft;
			
			int defaultPic = Res.drawable("default_pic");
			int count = 0;
			for(int i = 0; i < numDrivers; i++)
			{
				Driver driver = drivers.get(i);
				
				// Drivers without an app user id, including the literal string "null", get no
				// picture.
				if(driver == null || driver.getUserId() == null || "null".equals(driver.getUserId())){
					continue;
				}
				
				// only show pictures of drivers who are facebook friends
				if(mFacebookFriendDM.getByUserId(driver.getUserId()) != null){
					NetworkImageView niv = new NetworkImageView(mContext);
					niv.setLayoutParams(count == 0 ? firstImageParams : secondImageParams);
					niv.setImageUrl(ImageUtil.getProfilePicUrl(mContext, driver.getUserId()), defaultPic);
					niv.setBackgroundResource(Res.drawable("picture_border"));
					holder.picturecontainer.addView(niv);
					count++;
				}
			}			
		} 
		else
		{
			// The heat was not found: blank the texts. The pictures were already removed above.
			holder.txtTimeMonth.setText("");
			holder.txtTimeDay.setText("");
			holder.txtTimeYear.setText("");
			holder.txtHeatName.setText("");
			holder.txtHeatWinner.setText("");
		}
	}
	
	class ViewHolder {
		TextView txtTimeMonth;
		TextView txtTimeDay;
		TextView txtTimeYear;
		TextView txtHeatName;
		TextView txtHeatWinner;
		LinearLayout picturecontainer;
	}

}
