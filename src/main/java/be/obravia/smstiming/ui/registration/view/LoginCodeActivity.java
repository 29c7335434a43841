package be.obravia.smstiming.ui.registration.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import obravia.helper.XMLConfigHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.App;
import obravia.util.Res;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.general.STActivity;
import be.obravia.smstiming.ui.general.dialog.LoadingDialog;
import be.obravia.smstiming.ui.general.dialog.ResultDialog;
import be.obravia.smstiming.ui.general.dialog.ResultDialog.ResultDialogListener;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.ApiExceptionType;
import be.obravia.smstiming.widget.PageHeader;

public class LoginCodeActivity extends STActivity {

	private TextView messageText;
	private ResultDialog resultDialog;
	LoadingDialog dialog;
	private Dialog mResultDialog;
	private boolean mPollingEnabled = true;

	public LoginCodeActivity() {
		super("/signin/logincode");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Res.layout("registration_activity_logincode"));

		PageHeader header = (PageHeader) findViewById("page_header");
		header.setText(getString("SLSIGNIN"));

		// gets the email or code from the intent
		String email = getIntent().getStringExtra("email");
		initializeViews(email);
		//initiating polling thread
		new Thread(){
			public void run(){
				pollServer();
			};
		}.start();
	}

	private void initializeViews(final String email) {

		// gets the login code field
		final EditText loginCodeEditText = (EditText) findViewById("logincode_edittext");

		messageText = (TextView) findViewById("message_text");
		
		messageText.setText(TranslationHelper.getTranslation("SLMOBILEEMAILSENT").replace("[email]", email));
		messageText.setTag(messageText.getText().toString());

		Button mSubmitButton = (Button) findViewById("submit_button");

		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// read the login code entered by the user and call
				// handleSubmit()
				String code = loginCodeEditText.getText().toString();
				handleSubmit(code);
			}
		});

		Button mResendButton = (Button) findViewById("resend_button");

		// submit the email again
		mResendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleSubmit(email);
			}
		});

		Button mSkipButton = (Button) findViewById("skip_button");

		// skip this step and go to the profile page
		mSkipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TrackerHelper.trackPageView("/signin/logincode/skipped");
				gotoDashboard();
			}
		});

		// make the text of the skip button underlined
		mSkipButton.setText(Html.fromHtml("<u>"
				+ mSkipButton.getText().toString().toUpperCase() + "</u>"));
	}

	// check the user input, then log in or show an error message
	private void handleSubmit(String pUserInput) {
		if (checkUserInput(pUserInput)) {
			hideErrorMessage();
			doLogin(pUserInput);
		} else {
			showErrorMessage(getString("SLSHORTUSERINPUT"));
		}
	}

	// check the input length
	private boolean checkUserInput(String pUserInput) {
		return pUserInput != null && pUserInput.length() > 3;
	}

	// do login and start another thread for getting the server data
	private void doLogin(final String pUserInput) {
		dialog = new LoadingDialog(this, getString("SLCONNECTINGSERVERS"));
		dialog.show();

		new AsyncTask<Void, Void, AsyncTaskResult<User>>() {
			// if success save the user locally and show the result dialog
			// show error message for not found and other errors
			protected AsyncTaskResult<User> doInBackground(Void[] args) {
				AsyncTaskResult<User> result;
				try {
					result = new AsyncTaskResult<User>(ApplicationController
							.instance().getApiService().basicLogin(pUserInput));
				} catch (ApiException e) {
					result = new AsyncTaskResult<User>(e);
				}

				return result;
			};

			protected void onPostExecute(AsyncTaskResult<User> result) {
				if(dialog != null){
					try{
					dialog.dismiss();
					dialog = null;
					} catch(Exception e) {
					}
				}

				if (result.getError() != null) {
					if (result.getError().getClass() == ApiException.class) {
						ApiException exception = (ApiException) result
								.getError();

						if (exception.getExceptionType() == ApiExceptionType.NotFound
								|| exception.getExceptionType() == ApiExceptionType.BadRequest) {
							// not found.
							showErrorMessage(getString(
									"SLLOGINCODENOTFOUND").replace("[code]",
											pUserInput));
						} else if (exception.getExceptionType() == ApiExceptionType.NoInternetConnection) {
							showNoInternetDialog();
						} else {
							// unknown
							showErrorMessage(getString("SLERRORUNKNOWN"));
						}
					} else {
						// unknown
						showErrorMessage(getString("SLERRORUNKNOWN"));
					}
				} else if (result.getResult() != null) {
					// Successfully retrieved the email/logincode to user map.
					// Set the current user.
					User user = result.getResult();
					user.setLoggedIn(true);
					ApplicationController.instance().getDatabaseManager()
							.getUserDM().saveCurrentUser(user);

					// spawn thread to call the getAllCustomerData
					new Thread() {
						@Override
						public void run() {
							try {
								ApplicationController.instance()
										.getApiService()
										.getAllCustomerData(true);
							} catch (ApiException e) {
								if (App.DEBUGGABLE) {
									e.printStackTrace();
								}
							}
						}
					}.start();
					TrackerHelper.trackPageView("/signin/profilefound");
					// Show the result dialog
					showResultDialog();
				}
			};

		}.execute();
	}

	// show the result dialog and go to the dashboard
	// if the user is registered else go to the qr code screen
	private void showResultDialog() {
		resultDialog = new ResultDialog(this, true, getString("SLPROFILEFOUND")
				.toUpperCase(), 3000, new ResultDialogListener() {
			public void OnClose() {
				if (resultDialog != null && resultDialog.isShowing()) {
					try{
						resultDialog.dismiss();
						resultDialog = null;
					} catch(Exception e) {
					}
				}

				User user = ApplicationController.instance()
						.getDatabaseManager().getUserDM().getCurrentUser();

				// if user is registered go to dashboard
				if (user != null && user.isRegistered()) {
					gotoDashboard();
				} else {
					// if user is not registered go to qr
					// activity
					gotoQrCode();
				}
			}
		});

		resultDialog.show();
	}

	private void gotoQrCode() {
		Intent intent = new Intent(this, QrCodeActivity.class);
		startActivity(intent);
	}

	private void gotoDashboard() {
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("fromDashboard", false);
		startActivity(intent);
	}

	private void showErrorMessage(String pMsg) {
		messageText.setText(pMsg);
		messageText.setTextColor(getResources().getColor(
				Res.color("app_errortextcolor")));
	}

	private void hideErrorMessage() {
		messageText.setTextColor(getResources().getColor(
				Res.color("app_normaltextcolor")));
		messageText.setText((String) messageText.getTag());
	}

	private void pollServer() {
			boolean result = false;
			try {
				ApplicationController applicationController = ApplicationController
						.instance();
				result = applicationController.getApiService().hasValidMembership();
			} catch (Exception e) {
			}
			if (result) {
					try {
							runOnUiThread(new Runnable() {
							public void run() {
									try {
											mResultDialog = new ResultDialog(
													self, true, getString(
															"SLPROFILEFOUND")
															.toUpperCase(),
													3000,
													new ResultDialogListener() {
														public void OnClose() {
																try {
																		mResultDialog
																			.dismiss();
																} catch (Exception e) {
																}
																runOnUiThread(new Runnable() {

																	public void run() {
																			gotoDashboard();
																	}
																});																
														}
													});
											mResultDialog.show();
									} catch (Exception e) {
									}
							}
						});
					} catch (Exception e) {
					}
					try {
							ApplicationController appController = ApplicationController.instance();
							appController.getApiService().getAllCustomerData(true);
					} catch (Exception e) {
					}
			} else {
				//waits for some time and then calls the pollServer the again to poll
					if(mPollingEnabled) {
							try {
								Thread.sleep(Integer.parseInt(XMLConfigHelper.getString("app", "pollinterval"), 10));
							} catch (Exception e) {
							}
							if(mPollingEnabled) {
									pollServer();
							}
					}
			}		
	}
	
	/*
	 * overrides onDestroy to stop polling
	 */
	@Override
	public void onDestroy() {
			mPollingEnabled = false;
			super.onDestroy();
	}
	
	@Override
	protected void showNoInternetDialog() {
		super.showNoInternetDialog();
		TrackerHelper.trackPageView("/signin/no-connection");
	}

}
