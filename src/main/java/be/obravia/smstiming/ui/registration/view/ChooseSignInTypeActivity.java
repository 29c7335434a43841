/*
 * Sign-in choice screen that offers Facebook or manual sign-in and records a page view for each
 * choice. On create it logs out any Facebook session. On each resume it skips straight to manual
 * sign-in and closes itself when no Facebook app id is configured. The Facebook button starts
 * FacebookLoginActivity for a result. onActivityResult then routes the custom result codes to the
 * profile, QR-code or manual sign-in screens.
 */
package be.obravia.smstiming.ui.registration.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import obravia.helper.FacebookHelper;
import obravia.helper.XMLConfigHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.Res;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.general.STActivity;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.widget.PageHeader;

public class ChooseSignInTypeActivity extends STActivity {

	/**
	 * Request code for the Facebook login screen; OK, CANCEL and NOT_FOUND are the result codes
	 * checked against it.
	 */
	public static final int CODE = 39;
	public static final int CONNECT_FB = 40;
	public static final int OK = 111;
	public static final int CANCEL = 333;
	public static final int NOT_FOUND = 444;

	public ChooseSignInTypeActivity() {
		super("/signin");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.layout("registration_activity_choosesignintype"));
		
		// Ends any Facebook session each time the screen is created, before the user picks a
		// method.
		FacebookHelper.Auth.logout(self);
		
		PageHeader ph = (PageHeader) findViewById("page_header");
		ph.setText(getString("SLSIGNIN"));
		
		initStrings();
		initializeButtons();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		//if no facebook app-id exists, we can't use facebook anyway
		String fbid = XMLConfigHelper.getString("obravia", "facebookappid");
		// A null, empty or "-no-fb-"-prefixed id counts as no Facebook. finish() keeps Back from
		// manual sign-in from returning here.
		if (fbid == null || fbid.length() == 0 || fbid.startsWith("-no-fb-")) {
			TrackerHelper.trackPageView("/signin/notfacebook");
			gotoManualSignin(false);
			finish();
		}
	}
 	
	/**
	 * Set some user interface strings
	 */
	private void initStrings() {
		TextView txtWelcome = (TextView) findViewById("txtWelcome");
		txtWelcome.setText(TranslationHelper.getTranslation("SLMOBILEWELCOME"));
	}

	// Button handlers
	private void initializeButtons() {
		Button mWithFacebookButton = (Button) findViewById("withfacebook_button");
		mWithFacebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackerHelper.trackPageView("/signin/facebook");
				Intent intent = new Intent(ChooseSignInTypeActivity.this, FacebookLoginActivity.class);
				// The outcome comes back through onActivityResult under CODE.
				startActivityForResult(intent, CODE);
			}
		});
		
		Button mWithoutFacebookButton = (Button) findViewById("withoutfacebook_button");
		mWithoutFacebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackerHelper.trackPageView("/signin/notfacebook");
				// This screen is not finished here, so Back from manual sign-in returns to it.
				gotoManualSignin(false);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the three custom codes act. Activity.RESULT_CANCELED (0) or any other code leaves
		// the user on this screen.
		if (requestCode == CODE) {
			if (resultCode == OK) {
				// goto mobile Dashboard
				User user = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
				// A missing user or one not yet registered is sent to the QR code screen instead.
				if (user != null && user.isRegistered()) {
					gotoDashboard();
				} else {
					gotoQrCode();
				}
			} else if (resultCode == CANCEL) {
				gotoDashboard();
			} else if (resultCode == NOT_FOUND) {
				// Passes true only on this path, telling manual sign-in it follows a Facebook
				// lookup that found nothing.
				gotoManualSignin(true);
			}
		}
	}
	
	private void gotoQrCode() {
		Intent intent = new Intent(this, QrCodeActivity.class);
		startActivity(intent);
	}
	
	private void gotoDashboard() {
		Intent intent = new Intent(this, ProfileActivity.class);
		// Starts ProfileActivity with fromDashboard set to false.
		intent.putExtra("fromDashboard", false);
		startActivity(intent);
	}
		
	private void gotoManualSignin(boolean fromFB) {
		Intent intent = new Intent(this, ManualSignInActivity.class);
		intent.putExtra("fb", fromFB);
		startActivity(intent);
	}
}
