/*
 * Builds the settings screen, where the buttons shown and their click actions depend on whether a
 * Facebook token is stored and whether a current user exists in the local database. Resync clears
 * two preference files and the cached profile picture, then downloads app data and, for a
 * logged-in user, customer data on a background task behind a loading dialog. Link starts the
 * Facebook login for a result tagged with CODE, and onActivityResult either reopens this screen or
 * sends the user to registration, depending on the result code.
 */
package be.obravia.smstiming.ui.settings.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import obravia.helper.FacebookHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.App;
import obravia.util.NetworkManager2;
import obravia.util.imageloader.ImageLoader;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.ui.registration.view.ChooseSignInTypeActivity;
import be.obravia.smstiming.ui.registration.view.FacebookLoginActivity;
import be.obravia.smstiming.ui.registration.view.RegisterActivity;
import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.widget.PageHeader;

public class SettingsActivity extends DashboardActivity {

	/**
	 * Request code for the Facebook login; the launched activity must return one of OK, CANCEL or
	 * NOT_FOUND as its result code, because onActivityResult ignores any other value.
	 */
	public final static int CODE = 39;
	public final static int OK = 111;
	public final static int CANCEL = 333;
	public final static int NOT_FOUND = 444;

	private Button _btnEditRaceprofile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView("settings_activity_settings");
		setActivityType(false, true);
		TrackerHelper.onCreate(self);

		((PageHeader) findViewById("page_header")).setText(getString("SLSETTINGS"));

		_btnEditRaceprofile = (Button) findViewById("btnEditRaceprofile");
		Button btnResync = (Button) findViewById("btnResync");
		Button btnUnlink = (Button) findViewById("btnUnlink");
		Button btnLink = (Button) findViewById("btnLink");

		// The link button is shown only when no non-empty token exists; a null or zero-length
		// token counts as not linked.
		if (FacebookHelper.getFacebookToken(self) != null && FacebookHelper.getFacebookToken(self).length() != 0)
			btnLink.setVisibility(View.GONE);
		else
			btnLink.setVisibility(View.VISIBLE);

		User user = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();

		// With no current user, both link buttons are hidden, overriding the token check above, so
		// that check must run first.
		if (user == null) {
			_btnEditRaceprofile.setText(getString("SLREGISTERBUTTON"));
			btnUnlink.setVisibility(View.GONE);
			btnLink.setVisibility(View.GONE);

			_btnEditRaceprofile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TrackerHelper.trackPageView("/settings/register");

					Intent intent = new Intent(self, ChooseSignInTypeActivity.class);
					startActivity(intent);
				}
			});
		}

		else {
			// Editing a profile needs a connection; the extra tells RegisterActivity to update the
			// existing user instead of registering a new one.
			_btnEditRaceprofile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (NetworkManager2.hasDataConnection()) {
						TrackerHelper.trackPageView("/settings/edit-profile");

						Intent intent = new Intent(self, RegisterActivity.class);
						intent.putExtra("onlyUpdateUser", true);
						startActivity(intent);
					} else {
						showNoInternetDialog();
					}
				}
			});
		}

		btnResync.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackerHelper.trackPageView("/settings/resync");

				if (NetworkManager2.hasDataConnection()) {
					// remove sharedpreferences
					getSharedPreferences("AppMods", MODE_PRIVATE).edit().clear().commit();
					getSharedPreferences("CustomerMods", MODE_PRIVATE).edit().clear().commit();

					// remove profile pic from cache
					ImageLoader.getInstance(self).removeImage(ImageUtil.getProfilePicUrl(self));

					// The downloads run off the UI thread, while onPreExecute and onPostExecute
					// run on it, so the loading dialog opens before the work and closes after it.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected void onPreExecute() {
							showLoadingDialog();
						}

						@Override
						protected Void doInBackground(Void... params) {

							// download all the things
							try {
								// A failed app-data download is only logged in debuggable builds,
								// so the customer-data step still runs and the dialog still
								// closes.
								ApplicationController.instance().getApiService().getAllAppData();
							} catch (ApiException e) {
								if (App.DEBUGGABLE)
									e.printStackTrace();
							}
							try {

								User user = ApplicationController.instance().getDatabaseManager().getUserDM()
										.getCurrentUser();
								// Customer data is fetched only for a user who exists and is
								// logged in; otherwise only app data is refreshed.
								if (user != null && user.isLoggedIn()) {
									ApplicationController.instance().getApiService().getAllCustomerData(false);
								}
							} catch (ApiException e) {
								if (App.DEBUGGABLE)
									e.printStackTrace();
							}

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							hideLoadingDialog();
						}

					}.execute();
				} else {
					showNoInternetDialog();
				}
			}
		});

		btnUnlink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackerHelper.trackPageView("/settings/unlink");

				UnlinkDialog unlinkDialog = new UnlinkDialog(self);
				unlinkDialog.show();
			}
		});

		btnLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				TrackerHelper.trackPageView("/settings/facebook-connect");

				Intent intent = new Intent(self, FacebookLoginActivity.class);
				startActivityForResult(intent, SettingsActivity.CODE);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		TrackerHelper.onStart("/settings");
	}

	@Override
	protected void onStop() {
		super.onStop();
		TrackerHelper.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (requestCode == SettingsActivity.CODE) {
			if (resultCode == SettingsActivity.OK) {
				// start activity again
				Intent intent = new Intent(self, self.getClass());
				startActivity(intent);
			} else if (resultCode == SettingsActivity.CANCEL) {
				// start activity again
				Intent intent = new Intent(self, self.getClass());
				startActivity(intent);
			} else if (resultCode == SettingsActivity.NOT_FOUND) {
				// no linked account found => go to registration
				gotoRegister();
			}
		}
	}

	/**
	 * Unlike the edit-profile path, no onlyUpdateUser extra is set, so RegisterActivity opens in
	 * its normal mode.
	 */
	private void gotoRegister() {
		Intent intent = new Intent(self, RegisterActivity.class);
		startActivity(intent);
	}
}
