/*
 * Full-screen translucent dialog without a title that records an analytics page view for an
 * archived race, upper-cases its info text and details button label, and closes when OK is tapped.
 */
package be.obravia.smstiming.ui.stats.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import obravia.helper.analytics.TrackerHelper;
import obravia.util.Res;

public class ArchivedHeatDialog extends Dialog {

	public ArchivedHeatDialog(Context context) {
		super(context, android.R.style.Theme_Translucent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.layout("stats_dialog_archivedheat"));

		TrackerHelper.trackPageView("/stats/races/archived");

		TextView infoTextView = (TextView) findViewById(Res
				.id("archievedInfoTextBox"));

		// The info text and details button are optional in the layout, so each is upper-cased only
		// when found; the OK button is required.
		if (infoTextView != null)
			infoTextView.setText(infoTextView.getText().toString().toUpperCase());

		Button btnRaceDetails = (Button) findViewById(Res
				.id("btnRaceDetails"));

		if (btnRaceDetails != null)
			btnRaceDetails.setText(btnRaceDetails.getText().toString()
					.toUpperCase());

		Button btn = (Button) findViewById(Res.id("btnOk"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
