/*
 * Post-registration screen that shows a QR code bitmap from TelroRio and the current user's
 * confirmation code, with the window at full brightness and the screen kept on. The continue
 * button starts a background refresh of customer data, opens ProfileActivity at once and then
 * calls the background synchronization keeper.
 */
package be.obravia.smstiming.ui.registration.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import obravia.util.Res;
import obravia.view.NetworkImageView;

import be.obravia.smstiming.data.core.ListenerManager;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.general.STActivity;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.widget.PageHeader;

import com.google.zxing.WriterException;

import telrorio.BackgroundSynchronizationProcessKeeper;
import telrorio.TelroRio;

public class QrCodeActivity extends STActivity {

	private NetworkImageView qrImage;

	public QrCodeActivity() {
		super("/signin/thankyou");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Res.layout("registration_activity_qrcode"));

		PageHeader header = (PageHeader) findViewById("page_header");
		header.setText(getString("SLTHANKYOU"));

		// Goes to initializing Views function
		initializeViews();

		WindowManager.LayoutParams layout = getWindow().getAttributes();
        // 1F is the top of the 0..1 brightness range and overrides the system setting only for
        // this window.
        layout.screenBrightness = 1F;
        getWindow().setAttributes(layout);
	}

	private void initializeViews() {

		qrImage = (NetworkImageView) findViewById("qrcode_image");
		// If QR generation throws WriterException, the trace is printed and the image stays unset,
		// but the rest of the setup still runs.
		try {
			qrImage.setImageBitmap(new TelroRio().getQRPicture());
		} catch (WriterException e) {
			e.printStackTrace();
		}
		qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		qrImage.setKeepScreenOn(true);

		Button mContinueButton = (Button) findViewById("continue_button");
		
		mContinueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// fetch the customer data in the background
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							ApplicationController.instance()
									.getApiService()
									.getAllCustomerData(false);
							return Boolean.TRUE;
						} catch (ApiException e) {
							return Boolean.FALSE;
						}
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						if(result) {
							//notify listeners that the customerdata has been updated
							ListenerManager.notifyListeners("customerdata");
						}
					}
				}.execute();
				// This runs right after execute(), not after the fetch ends, so the profile screen
				// opens before the data arrives and learns of it through the listener.
				gotoDashboard();
				BackgroundSynchronizationProcessKeeper.instance().pendIfNeeds();
			}
		});

		// Getting the user data from user Data manager
		User me = ApplicationController.instance().getDatabaseManager()
				.getUserDM().getCurrentUser();

		TextView ccCodeText = (TextView) findViewById("cccode_text_QR");
		
		ccCodeText.setText(me.getConfirmationCode());

		TextView txtMessageText = (TextView) findViewById("message_text");
		txtMessageText.setText(TranslationHelper.getTranslation("SLQRCODEDESC"));

	}

	private void gotoDashboard() {
		// This activity is not finished here, so it stays on the back stack under ProfileActivity.
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("fromDashboard", false);
		startActivity(intent);
	}
}
