/*
 * Confirmation screen opened after the contact form is sent. It shows the contact page header and
 * a translated sent message, and its continue button opens the profile screen with fromDashboard
 * set to false.
 */
package be.obravia.smstiming.ui.registration.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import obravia.util.Res;

import be.obravia.smstiming.ui.general.STActivity;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.widget.PageHeader;

public class ContactConfirmActivity extends STActivity {

	public ContactConfirmActivity() {
		super("/signin/contact/sent");
	}

	// lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.layout("general_activity_contactconfirm"));

		PageHeader ph = (PageHeader) findViewById("page_header");
		ph.setText(getString(Res.string("SLCONTACT")));

		// Runs after setContentView, because the view lookups search the inflated layout.
		initializeViews();
	}

	/**
	 * View setup
	 */
	private void initializeViews() {
		TextView txtConfirm = (TextView) findViewById("txtConfirm");
		txtConfirm.setText(TranslationHelper.getTranslation("SLCONTACTFORMSENT"));

		Button continueButton = (Button) findViewById("continue_button");
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gotoDashboard();
			}
		});
	}

	private void gotoDashboard() {
		Intent intent = new Intent(this, ProfileActivity.class);
		// fromDashboard is passed explicitly as false, and the intent carries no flags, so this
		// activity is not finished when the profile opens.
		intent.putExtra("fromDashboard", false);
		startActivity(intent);
	}
}
