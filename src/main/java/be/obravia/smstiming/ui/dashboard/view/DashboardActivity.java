/*
 * Shows the dashboard and wires its buttons: the settings icon and its label both open the
 * settings screen, and a second button opens an external link with tracking parameters, plus a
 * background data fetch in debuggable builds. Dashboard navigation events and page views are
 * reported to analytics. From onStart to onStop the activity observes two process keepers. When
 * the synchronization keeper notifies with its own class as data, update opens ProfileActivity and
 * finishes earlier activities. onResume asks both keepers to start pending work and refreshes the
 * Facebook access token.
 */
package be.obravia.smstiming.ui.dashboard.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import obravia.helper.FacebookHelper;
import obravia.helper.XMLConfigHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.App;
import obravia.util.Logcat;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import be.obravia.smstiming.ui.settings.view.SettingsActivity;
import be.obravia.smstiming.util.CustomVariableHelper;
import be.obravia.smstiming.util.TranslationHelper;

import java.util.Observable;
import java.util.Observer;

import telrorio.BackgroundSynchronizationProcessKeeper;
import telrorio.OnlineRegistrationProcessKeeper;

public class DashboardActivity extends CoreDashboardActivity implements Observer {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageButton btnSettings = (ImageButton) findViewById("dashboard_btn_settings");
		ImageButton btnSmsTiming = (ImageButton) findViewById("dashboard_btn_smstiming");

		// The label is uppercased and then made bold over its full length, so a translation of
		// "Settings" becomes "SETTINGS" with the span covering characters 0 to 8.
		SpannableString spanString = new SpannableString(
				getString("SLSETTINGS").toUpperCase());
		spanString.setSpan(new StyleSpan(Typeface.BOLD), 0,
				spanString.length(), 0);
        TextView textSettings = (TextView) findViewById("dashboard_btn_settings_text");
        textSettings.setText(spanString);
        textSettings.setTextColor(Color.WHITE);

		// The label and the icon share one handler, so a tap on either opens settings.
		textSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnSettingsClick();
			}
		});
		
		btnSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnSettingsClick();
			}
		});

        btnSmsTiming.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnSmsTimingClick();
            }
        });
	}

	private void btnSettingsClick() {
		Intent intent = new Intent(DashboardActivity.this,
                SettingsActivity.class);
        openActivity(intent);
	}

    private void btnSmsTimingClick() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String url = TranslationHelper.getTranslation("SMSTIMINGMOBILEAPPLINK");
            // The separator depends on whether the link already has a query: "x?a=1" gets "&" and
            // "x" gets "?", so the utm parameters always form a valid query string.
            url += url.contains("?") ? "&" : "?";
            intent.setData(Uri.parse(url + "utm_source=app&utm_medium=ios&utm_campaign=" + XMLConfigHelper.getString("app", "companyname")));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) { }

        // Debuggable builds only: all app data is fetched, and customer data is fetched only when
        // a logged-in user exists. Exceptions are printed rather than rethrown, so onPostExecute
        // still runs.
        if (App.DEBUGGABLE) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    Logcat.d("SYNC", "onPre");
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        ApplicationController.instance().getApiService().getAllAppData();
                        User user = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
                        if (user != null && user.isLoggedIn()) {
                            ApplicationController.instance().getApiService().getAllCustomerData(false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    Logcat.d("SYNC", "onPost");
                }
            }.execute();
        }
    }

	@Override
	public void onDashboardShownByBack() {
		super.onDashboardShownByBack();
		TrackerHelper.trackEvent("ui", "back", "button", 0);
	}

	@Override
	public void onDashboardShownBySwipe() {
		super.onDashboardShownBySwipe();
		TrackerHelper.trackEvent("ui", "slideup", "button", 0);
	}

	@Override
	public void onDashboardVisible() {
		super.onDashboardVisible();
		TrackerHelper.trackPageView("/home");
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Observers are added here and removed in onStop, so update fires only while the activity
		// is started and the keepers drop their reference once it stops.
		OnlineRegistrationProcessKeeper.instance().subject.addObserver(this);
		BackgroundSynchronizationProcessKeeper.instance().subject.addObserver(this);

		// pendIfNeeds also runs in onResume, so the sync keeper is asked on every start and every
		// resume.
		BackgroundSynchronizationProcessKeeper.instance().pendIfNeeds();
	}

	@Override
	protected void onStop() {
		super.onStop();
		OnlineRegistrationProcessKeeper.instance().subject.deleteObserver(this);
		BackgroundSynchronizationProcessKeeper.instance().subject.deleteObserver(this);
	}

    @Override
    public void onResume() {
        super.onResume();

	    OnlineRegistrationProcessKeeper.instance().pendIfNeeds();
	    BackgroundSynchronizationProcessKeeper.instance().pendIfNeeds();

	    try {
        	// Any failure while extending the token is ignored, so the rest of onResume still
        	// runs.
        	FacebookHelper.facebook.extendAccessToken(getApplicationContext(), null);
		} catch (Exception ex) {}

        CustomVariableHelper.addCustomVariables(this);
        
    }

	@Override
	public void update(Observable observable, Object data) {
		// The data is compared by identity with the keeper's class object. The top activity is
		// checked for null before getClass is called, and nothing happens when ProfileActivity is
		// already on top.
		if (data == BackgroundSynchronizationProcessKeeper.class && ApplicationController.instance().getTopActivity() != null &&
				!ApplicationController.instance().getTopActivity().getClass().equals(ProfileActivity.class)) {
			Intent intent = new Intent(self, ProfileActivity.class);
			intent.putExtra("fromDashboard", false);
			startActivity(intent);
			// Earlier activities are finished after the start call, so ProfileActivity is left as
			// the only screen in history.
			ApplicationController.instance().finishHistoryActivities();
		}
	}
}
