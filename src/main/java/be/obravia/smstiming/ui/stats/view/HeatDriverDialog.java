/*
 * Shows one driver's result in a heat as a translucent, untitled dialog over the calling activity.
 * The constructor reads the heat's drivers from the database once, ordered by the F_DR_POSITION
 * column, and keeps the first row as the winner. onCreate then fills the title, start time, the
 * driver's best time and position, and the winner line. The button opens RaceDetailActivity for
 * the heat and closes the dialog.
 */
package be.obravia.smstiming.ui.stats.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import obravia.util.Res;

import be.obravia.smstiming.data.datamanagers.DriverDM;
import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.models.race.Heat;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.util.ParseUtils;
import be.obravia.smstiming.util.SMSDateTimeFormatter;

public class HeatDriverDialog extends Dialog {

	/**
	 * Kept separately from the dialog context because it supplies localized strings, date
	 * formatting and the startActivity call for the detail screen.
	 */
	private Activity mParentActivity;
	private Heat mHeat;
	private Driver mDriver;
	/**
	 * Stays null when the heat has no driver rows; onCreate then leaves the winner text as the
	 * layout defines it.
	 */
	private Driver mWinner;
	
	public HeatDriverDialog(Activity activity, Heat heat, Driver driver) {
		super(activity, android.R.style.Theme_Translucent);
		mParentActivity = activity;
		mHeat = heat;
		mDriver = driver;
		
		// Calculate the winner of the session, just the first of the list
		DriverDM driverDM = ApplicationController.instance().getDatabaseManager().getDriverDM();
		Cursor c = driverDM.cursorGetAllByHeat(mHeat.getId(), "F_DR_POSITION", true);
		if (c.moveToFirst()) {
			mWinner = driverDM.getObjectFromCursor(c);
		}
		// Closed whether or not a row was found, so the cursor does not stay open for the dialog's
		// lifetime.
		c.close();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.layout("stats_dialog_heat"));
        
        TextView txtTitle = (TextView) findViewById(Res.id("txtTitle"));
        TextView txtTime = (TextView) findViewById(Res.id("txtTime"));
        TextView txtFastestTime = (TextView) findViewById(Res.id("txtFastestTime"));
        TextView txtPosition = (TextView) findViewById(Res.id("txtPosition"));
        TextView txtWinner = (TextView) findViewById(Res.id("txtWinner"));
        Button btnRaceDetails = (Button) findViewById(Res.id("btnRaceDetails"));
        
        // The name is lowercased before the replace, so a placeholder written in any case matches:
        // "Race [HEAT] 2" becomes "race [heat] 2" and then "race " + SLHEAT + " 2". A null name
        // gives an empty title.
        txtTitle.setText(mHeat.getName() != null ? mHeat.getName().toLowerCase().replace("[heat]", mParentActivity.getString(Res.string("SLHEAT"))) : "");
        
        txtTime.setText(new SMSDateTimeFormatter(mParentActivity).toString(mHeat.getStartTime()));
        txtFastestTime.setText(Html.fromHtml(getContext().getString(Res.string("SLBESTTIME")) + " <b>" + ParseUtils.makeTimeString(mDriver.getLow(), true) + "</b>"));
        txtPosition.setText(Html.fromHtml(getContext().getString(Res.string("SLPOSITIONPOSITION")) + " <b>" + mDriver.getPosition()+ "</b>"));
        if (mWinner != null) {
        	// The localized string carries a "[winner]" placeholder that takes the winner's
        	// nickname; the result is parsed as HTML so markup in the resource is rendered.
        	txtWinner.setText(Html.fromHtml(getContext().getString(Res.string("SLWINNERWINNER")).replace("[winner]", mWinner.getNickName())));
        }
        
        btnRaceDetails.setText(btnRaceDetails.getText().toString().toUpperCase());
        btnRaceDetails.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mParentActivity, RaceDetailActivity.class);
				intent.putExtra("id", mHeat.getId());
				mParentActivity.startActivity(intent);
				// Passing 0 for both animations makes the switch to the detail screen instant.
				mParentActivity.overridePendingTransition(0, 0);
				// Dismissed so the dialog is not still showing over the parent when the user comes
				// back.
				dismiss();
			}
		});
	}

}
