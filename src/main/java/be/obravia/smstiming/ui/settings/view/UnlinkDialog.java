/*
 * A full-screen confirmation dialog for unlinking the device from the account. Its layout labels
 * and buttons are upper-cased when it is created. On confirm, it starts the server unlink on a
 * separate thread and, without waiting for it, stops the synchronization and registration keepers,
 * logs out, wipes two preference files, the database and two cached images, closes every activity
 * and restarts at the splash screen. Cancel only records a page view and closes the dialog.
 */
package be.obravia.smstiming.ui.settings.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import obravia.helper.ScreenHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.Res;
import obravia.util.imageloader.ImageLoader;

import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.launcher.view.SplashActivity;
import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.web.api.ApiException;

import telrorio.BackgroundSynchronizationProcessKeeper;
import telrorio.TelroRio;
import telrorio.OnlineRegistrationProcessKeeper;

public class UnlinkDialog extends Dialog {

	public UnlinkDialog(Context context) {
		// The translucent theme lets the layout supply its own full-screen backdrop instead of the
		// standard dialog frame.
		super(context, android.R.style.Theme_Translucent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android accepts window features only before content is set, so this call has to come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.layout("settings_dialog_unlink"));

		TextView title1 = (TextView) findViewById(Res.id("slUnlinkConfirmBox1"));
		title1.setText(title1.getText().toString().toUpperCase());

		TextView title2 = (TextView) findViewById(Res.id("slUnlinkConfirmBox2"));
		title2.setText(title2.getText().toString().toUpperCase());

		Button btnOk = (Button) findViewById(Res.id("btnOk"));
		btnOk.setText(btnOk.getText().toString().toUpperCase());

		Button btnCancel = (Button) findViewById(Res.id("btnCancel"));
		btnCancel.setText(btnCancel.getText().toString().toUpperCase());

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackerHelper.trackPageView("/settings/unlink/ok");

				// unlink
				new Thread() {

					// Runs off the UI thread, so the click returns at once. An ApiException is
					// only printed, and the local cleanup below runs whether or not this call
					// succeeds.
					public void run() {
						try {
							ApplicationController.instance().getApiService().unlink();
						} catch (ApiException e) {
							e.printStackTrace();
						}
					}
				}.start();

				// stop online and offline kiosk
				BackgroundSynchronizationProcessKeeper.instance().stop();
				// Both background processes are stopped before logout and the data wipe, so
				// neither keeps working on state that is about to be cleared.
				OnlineRegistrationProcessKeeper.instance().stop();
				new TelroRio().logout();

				// clear sharedpreferences
				getContext().getSharedPreferences("AppMods", Context.MODE_PRIVATE).edit().clear().commit();
				// commit writes synchronously, so both preference files are empty before the
				// activities are finished and the app restarts.
				getContext().getSharedPreferences("CustomerMods", Context.MODE_PRIVATE).edit().clear().commit();

				// clear db
				ApplicationController.instance().getDatabaseManager().restoreDatabase();

				// remove profile pic from cache
				ImageLoader.getInstance(getContext()).removeImage(ImageUtil.getProfilePicUrl(getContext()));

				// remove tag image from cache
				ImageLoader.getInstance(getContext()).removeImage(
						ApplicationController.instance().getApiUrl()
								+ "/API/MOBILEUSER/TagImage?token="
								+ ApplicationController.instance().getSettingsHelper().getDeviceToken() + "&width="
								+ (int) ScreenHelper.dp2px(getContext(), 200) + "&height="
								+ (int) ScreenHelper.dp2px(getContext(), 200));

				dismiss();

				// Finishing every open activity stops stale screens from remaining in the back
				// stack once the splash screen starts.
				ApplicationController.instance().finishAllActivities();

				Intent newIntent = new Intent(getContext(), SplashActivity.class);
				// CLEAR_TOP removes any activities above an existing splash instance, so the user
				// starts again from the launch screen.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getContext().startActivity(newIntent);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TrackerHelper.trackPageView("/settings/unlink/cancel");

				dismiss();
			}
		});
	}
}
