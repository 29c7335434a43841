package be.obravia.smstiming.ui.information.view;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import obravia.helper.analytics.TrackerHelper;
import obravia.util.App;
import obravia.util.NetworkManager2;
import obravia.util.Res;
import obravia.util.imageloader.ImageLoader;
import obravia.view.NetworkImageView;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.ui.general.dialog.MessageDialog;
import be.obravia.smstiming.ui.registration.view.ChooseSignInTypeActivity;
import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.widget.PageHeader;

import com.google.zxing.WriterException;

import java.util.Observable;
import java.util.Observer;

import telrorio.BackgroundSynchronizationProcessKeeper;
import telrorio.TelroRio;
import telrorio.OnlineRegistrationProcessKeeper;

public class ProfileActivity extends DashboardActivity implements Observer {

	private NetworkImageView qrImage;
	private TextView ccCode;
	private TextView mTxtQrCode;
	private TextView mTxtLinkThisApp;
	private TextView mTxtCashier;
	private View mViewLoggedIn;
	private View mViewNotLoggedIn;
	private View mViewProfile;

	private boolean mUnregistered = false;
	private boolean mPreregistered = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.layout("information_activity_profile"));
		TrackerHelper.onCreate(self);

		boolean showDashboard = getIntent().getBooleanExtra("fromDashboard", true);
		
		if (getIntent().getDataString() != null && getIntent().getDataString().contains("dashboard")) {
			showDashboard = false;
		}

		setActivityType(false, showDashboard);

		if (getIntent().getBooleanExtra("alreadyloggedin", false)) {
			Thread mThreadLoadingScreen = new Thread() {

				@Override
				public void run() {
					super.run();

					try {
						Thread.sleep(500);
					} catch (Exception e) {

					}

					runOnUiThread(new Runnable() {

						public void run() {
							Dialog resultDialog = new MessageDialog(self, ProfileActivity.this.getString("SLALLREADYLOGGEDIN"));
							resultDialog.show();
						}
					});
				}
			};
			mThreadLoadingScreen.start();
		}

		((PageHeader) findViewById("page_header")).setText(getString(Res.string("SLPROFILEHEADERTEXT")));

		mTxtQrCode = (TextView) findViewById("qrcode_text");
		mTxtQrCode.setText(TranslationHelper.getTranslation("SLMOBILEQRCODEPROFILEDESC"));
		
		mTxtLinkThisApp = (TextView) findViewById("txtLinkthisapp");
		mTxtLinkThisApp.setText(TranslationHelper.getTranslation("SLMOBILELINKTHISAPP"));

		mTxtCashier = (TextView) findViewById("cashier_text");
		mTxtCashier.setText(TranslationHelper.getTranslation("SLQRCODEDESC"));
		
		mViewLoggedIn = findViewById("loggedin_panel");
		mViewNotLoggedIn = findViewById("notloggedin_panel");
		mViewProfile = findViewById("profile_layout");

		loadUI();

		ImageButton mBtnRefresh = (ImageButton) findViewById("btnRefresh");
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				new Reloader().reloadAsync();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		OnlineRegistrationProcessKeeper.instance().subject.addObserver(this);

		TrackerHelper.onStart("/racelicense" + 
				(mUnregistered ? "/unregistered" : "" + 
				(mPreregistered ? "/preregistered" : "")));
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		BackgroundSynchronizationProcessKeeper.instance().pendIfNeeds();
		OnlineRegistrationProcessKeeper.instance().pendIfNeeds();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		OnlineRegistrationProcessKeeper.instance().subject.deleteObserver(this);

		TrackerHelper.onStop();
	}

	private void loadUI() {
		User user = ApplicationController
				.instance()
				.getDatabaseManager()
				.getUserDM()
				.getCurrentUser();

		initializeViews(user);

		// the QR view is only looked up for logged-in users
		if (user != null && qrImage != null) {
			try {
				qrImage.setImageBitmap(new TelroRio().getQRPicture());
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
	}

    private void initializeViews(User user) {
		if (user != null && user.isLoggedIn()) {
			if (GetCurrentState() != STATE_INITIALIZING_CLOSED) {
				WindowManager.LayoutParams layout = getWindow().getAttributes();
				layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
				getWindow().setAttributes(layout);
			}
			
			mViewNotLoggedIn.setVisibility(View.GONE);
			mViewLoggedIn.setVisibility(View.VISIBLE);

			if (user.getExpireDate() != null) {
				mTxtCashier.setVisibility(View.GONE);
				mViewProfile.setVisibility(View.VISIBLE);
				mTxtQrCode.setVisibility(View.VISIBLE);
				
				NetworkImageView profilePicImage = (NetworkImageView) this.findViewById(Res.id("profilepic_image"));
				if (NetworkManager2.hasDataConnection()) {
					ImageLoader.getInstance(self).removeImage(ImageUtil.getProfilePicUrl(self));
				}
				profilePicImage.setImageUrl(ImageUtil.getProfilePicUrl(self), Res.drawable("default_pic"));

				TextView nametxt = (TextView) findViewById("name_text");
				nametxt.setText(user.getFirstname() + " " + user.getLastname());

				TextView nicknametxt = (TextView) findViewById("nickname_text");
				nicknametxt.setText("\"" + user.getNickname() + "\"");

				// Drives
				Cursor dbCursor = ApplicationController.instance().getDatabaseManager().getDriverDM()
						.cursorGetAllByUserId(user.getId(), null, true);
				int finishedCount = dbCursor.getCount();
				int firstCount = 0;
				int secondCount = 0;
				int thirdCount = 0;

				if (finishedCount != 0) {
					dbCursor.moveToFirst();
					int pos = 0;

					int columnIndex = dbCursor.getColumnIndex("F_DR_POSITION");
					int cursor_length = dbCursor.getCount();

					while (pos < cursor_length) {
						int place = dbCursor.getInt(columnIndex);
						
						switch (place) {
							case 1 :
								firstCount++;
								break;
							case 2 :
								secondCount++;
								break;
							case 3 :
								thirdCount++;
								break;
						}
						
						dbCursor.moveToNext();
						pos++;
					}
				}
				dbCursor.close();

				TextView finishedtxt = (TextView) findViewById("finished_text");
				finishedtxt.setText("x " + finishedCount);

				TextView goldtxt = (TextView) findViewById("gold_text");
				goldtxt.setText("x " + firstCount);

				TextView silvertxt = (TextView) findViewById("silver_text");
				silvertxt.setText("x " + secondCount);

				TextView bronzetxt = (TextView) findViewById("bronze_text");
				bronzetxt.setText("x " + thirdCount);
			} else {
				mPreregistered = true;
				mViewProfile.setVisibility(View.GONE);
				mTxtQrCode.setVisibility(View.GONE);
				mTxtCashier.setVisibility(View.VISIBLE);
			}

			ccCode = (TextView) findViewById("cccode_text");
			ccCode.setText(user.getConfirmationCode());
			qrImage = (NetworkImageView) findViewById("qrcode_image");
			qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			qrImage.setKeepScreenOn(true);
		} else {
			mUnregistered = true;
			mViewLoggedIn.setVisibility(View.GONE);
			mViewNotLoggedIn.setVisibility(View.VISIBLE);
			Button connect_Button = (Button) findViewById("connect_button");
			connect_Button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ProfileActivity.this, ChooseSignInTypeActivity.class);
					intent.putExtra("fromDashboard", false);
					startActivity(intent);
					ProfileActivity.this.finish();
				}
			});

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDashboardHidden() {
		super.onDashboardHidden();
		
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(layout);
	}
	
	@Override
	public void onDashboardVisible() {
		super.onDashboardVisible();
		
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(layout);
	}

	public void update(Observable observable, Object data) {
		Log.d("Process", this + " got a message with " + data.toString());
		if (data == OnlineRegistrationProcessKeeper.class || data == BackgroundSynchronizationProcessKeeper.class) {
			Log.d("Process", this + " going to reload ui ");
			new Reloader().reloadAsync();
		}
		
	}

	private class Reloader {

		public void reloadAsync() {
			if (NetworkManager2.hasDataConnection()) {
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {
						showLoadingDialog();
					}

					@Override
					protected Void doInBackground(Void... params) {
						try {
							ApplicationController.instance().getApiService()
									.getAllCustomerData(false);
						} catch (ApiException e) {
							if (App.DEBUGGABLE) {
								e.printStackTrace();
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						hideLoadingDialog();
						loadUI();
					}
				}.execute();
			} else {
				showNoInternetDialog();
			}
		}
	}
}
