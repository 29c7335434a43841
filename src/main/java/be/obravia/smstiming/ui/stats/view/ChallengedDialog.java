/*
 * Full-screen translucent dialog reporting whether a challenge succeeded, with an OK button that
 * closes it and then runs a caller-supplied action.
 */
package be.obravia.smstiming.ui.stats.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import obravia.util.Res;

public class ChallengedDialog extends Dialog {

	/**
	 * Run after dismissal; must not be null, since OK runs it without a check.
	 */
	private Runnable mOnOkClicked;
	private boolean mIsSuccess;

	public ChallengedDialog(Context context, Runnable onOkClick,
			boolean isSuccess) {

		super(context, android.R.style.Theme_Translucent);
		mOnOkClicked = onOkClick;
		mIsSuccess = isSuccess;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.layout("stats_dialog_challengefriend"));

		TextView message = (TextView) findViewById(Res.id("txtMessage"));

		if (mIsSuccess)
			message.setText(Res.string("SLCHALLENGESUCCESSFUL"));
		else
			message.setText(Res.string("SLCHALLENGEFAILED"));

		// Upper-cases whichever message was just set, so this has to come after the choice above.
		message.setText(message.getText().toString().toUpperCase());

		Button btnRaceDetails = (Button) findViewById(Res
				.id("btnRaceDetails"));
		if (btnRaceDetails != null)
			btnRaceDetails.setText(btnRaceDetails.getText().toString()
					.toUpperCase());

		Button btn = (Button) findViewById(Res.id("btnOk"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first means the callback, such as finishing the calling activity,
				// runs with the dialog already gone.
				dismiss();
				mOnOkClicked.run();
			}
		});
	}

}
