package be.obravia.smstiming.ui.registration.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import obravia.helper.analytics.TrackerHelper;
import obravia.util.App;
import obravia.util.Res;

import be.obravia.smstiming.data.datamanagers.UserDM;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.general.STActivity;
import be.obravia.smstiming.ui.general.dialog.LoadingDialog;
import be.obravia.smstiming.ui.general.dialog.MessageDialog;
import be.obravia.smstiming.ui.general.dialog.ResultDialog;
import be.obravia.smstiming.ui.general.dialog.ResultDialog.ResultDialogListener;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.ApiExceptionType;
import be.obravia.smstiming.widget.PageHeader;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class ManualSignInActivity extends STActivity {

	LoadingDialog dialog;
	private ResultDialog resultDialog;
	private boolean notFoundErrorVisible;
	private TextView linkText;
	private TextView registrationText;

	public ManualSignInActivity() {
		super("/signin/email");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Res.layout("registration_activity_manualsignin"));

		PageHeader header = (PageHeader) findViewById("page_header");
		header.setText(getString("SLSIGNIN"));

		initializeViews();
		
		//if came as an result of deeplinking
		if(getIntent().getDataString() != null ) {
			//parse the url that is opened by the user
			List<NameValuePair> params = URLEncodedUtils.parse(URI.create(getIntent().getDataString()), "UTF-8");
			for(NameValuePair e : params){
				//read the login_code and perform login
				if ("login_code".equals(e.getName())) {
					UserDM userDM = ApplicationController.instance().getDatabaseManager().getUserDM();
					User me = userDM.getCurrentUser();
					// if there is no current user, log in with the code
					if (me == null) {
						doLogin(e.getValue());
					} else if (e.getValue().equals(me.getConfirmationCode())) {
			                Intent intent = new Intent(self, ProfileActivity.class);
			                intent.putExtra("fromDashboard", false);
			                startActivity(intent);
			                finish();
			                return;
					} else {
							Intent intent = new Intent(self, ProfileActivity.class);
							intent.putExtra("alreadyloggedin", true);
							intent.putExtra("fromDashboard", false);
							startActivity(intent);
							finish();
							return;
					}					
				}
			}
		}
		
		//makes a dialog for lookup and register
		if (getIntent().getBooleanExtra("fb", false)) {
			new MessageDialog(self, getString(Res.string("SLWELCOMELOOKUPREGISTER"))).show();
		}
	}

	
	private void initializeViews() {
		// gets the user email
		final EditText emailEditText = (EditText) findViewById("email_edittext");
		//sets link text
		linkText = (TextView) findViewById("link_text");
		linkText.setText(TranslationHelper.getTranslation("SLMOBILEEMAILORCODE"));
		linkText.setTag(linkText.getText().toString());

		//If not found error, goes to contact activity
		linkText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (notFoundErrorVisible) {
					gotoContact(emailEditText.getText().toString());
				}
			}
		});

		registrationText = (TextView) findViewById("registration_text");
		registrationText.setText(TranslationHelper.getTranslation("SLMOBILELINKTEXT"));
		registrationText.setTag(registrationText.getText().toString());
		
		Button mSubmitButton = (Button) findViewById("submit_button");

		//submits the user input on click
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String email = emailEditText.getText().toString();
				handleSubmit(email);
			}
		});

		Button mRegisterButton = (Button) findViewById("register_button");

		//if no data goes to register
		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoRegister();
			}
		});

		Button mSkipButton = (Button) findViewById("skip_button");

		//ignores all and goes to dashboard
		mSkipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TrackerHelper.trackPageView("/signin/email/skipped");
				gotoDashboard();
			}
		});

		//makes the text of the skip button underlined
		mSkipButton.setText(Html.fromHtml("<u>"
				+ mSkipButton.getText().toString().toUpperCase() + "</u>"));
	}

	//check the user input, then log in or show the input error message
	private void handleSubmit(String pUserInput) {
		if (checkUserInput(pUserInput)) {
			hideInputErrorMessage();
			hideNotFoundErrorMessage();

			doLogin(pUserInput);
		} else {
			showInputErrorMessage(getString("SLSHORTUSERINPUT"));
		}
	}

	//check the input length
	private boolean checkUserInput(String pUserInput) {
		return pUserInput != null && pUserInput.length() > 3;
	}

	//do login and start another thread for getting the server data
	private void doLogin(final String pUserInput) {
		dialog = new LoadingDialog(this, getString("SLCONNECTINGSERVERS"));
		dialog.show();

		new AsyncTask<Void, Void, AsyncTaskResult<User>>() {
			
			//if success save the user locally and show the result dialog
			//show error message for not found and other errors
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
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				
				if (result.getError() != null) {
					if (result.getError().getClass() == ApiException.class) {
						ApiException exception = (ApiException) result.getError();

						if (exception.getExceptionType() == ApiExceptionType.NotFound
								|| exception.getExceptionType() == ApiExceptionType.BadRequest) {
							// not found.
							showNotFoundErrorMessage(pUserInput);
						} else if (exception.getExceptionType() == ApiExceptionType.NoInternetConnection) {
							showNoInternetDialog();
						} else {
							// unknown
							showInputErrorMessage(getString("SLERRORUNKNOWN"));
						}
					} else {
						// unknown
						showInputErrorMessage(getString("SLERRORUNKNOWN"));
					}
				} else if (result.getResult() == null) {
					// no user returned, continue with the login code
					gotoLoginCode(pUserInput);
				} else {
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
										.getAllCustomerData(false);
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
			}

		}.execute();
	}

	//sends the input email or code to the login code activity
	private void gotoLoginCode(String pInput) {
		Intent intent = new Intent(this, LoginCodeActivity.class);
		intent.putExtra("email", pInput);
		startActivity(intent);
	}

	//sends to register activity
	private void gotoRegister() {
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.putExtra("fb", getIntent().getBooleanExtra("fb", false));
		startActivity(intent);
	}

	//show a dialog that is closed after 3 sec and decides where to go next
	private void showResultDialog() {
		resultDialog = new ResultDialog(this, true, 
				getString("SLPROFILEFOUND").toUpperCase(), 3000, 
				new ResultDialogListener() {
					public void OnClose() {
						if (resultDialog != null) {
							resultDialog.dismiss();
							resultDialog = null;
						}

						UserDM userDM = ApplicationController.instance().getDatabaseManager().getUserDM();
						// if user is registered already go to dashboard
						if (userDM.getCurrentUser() != null && userDM.getCurrentUser().isRegistered()) {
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

	private void gotoDashboard() {
		UserDM userDM = ApplicationController.instance().getDatabaseManager().getUserDM();

		User me = userDM.getCurrentUser();
		if (me != null && (me.getId() == null || me.getId().length() == 0)) {
			userDM.deleteById(me.getId());
		}

		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("fromDashboard", false);
		startActivity(intent);
	}

	private void gotoQrCode() {
		Intent intent = new Intent(this, QrCodeActivity.class);
		startActivity(intent);
	}

	private void gotoContact(String emailOrCode) {
		Intent intent = new Intent(this, ContactActivity.class);
		intent.putExtra("email", emailOrCode);
		startActivity(intent);
	}

	private void showInputErrorMessage(String msg) {
		linkText.setText(msg);
		linkText.setTextColor(getResources().getColor(
				Res.color("app_errortextcolor")));
	}

	private void hideInputErrorMessage() {
		linkText.setTextColor(getResources().getColor(
				Res.color("app_normaltextcolor")));
		linkText.setText((String) linkText.getTag());
	}

	private void showNotFoundErrorMessage(String userInput) {
		notFoundErrorVisible = true;

		registrationText.setText(getString("SLEMAILNOTFOUND").replace("[email]",
						userInput));
		registrationText.setTextColor(getResources().getColor(
				Res.color("app_errortextcolor")));

		linkText.setText(Html.fromHtml(TranslationHelper.getTranslation("SLMOBILETRYAGAINORCONTACT")));
	}
	
	private void hideNotFoundErrorMessage() {
		notFoundErrorVisible = false;

		registrationText.setText(((String) registrationText.getTag()));
		registrationText.setTextColor(getResources().getColor(Res.color("app_normaltextcolor")));
		
		hideInputErrorMessage();
	}
	
	@Override
	protected void showNoInternetDialog() {
		super.showNoInternetDialog();
		TrackerHelper.trackPageView("/signin/no-connection");
	}

}
