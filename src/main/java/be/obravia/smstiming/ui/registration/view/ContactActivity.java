/*
 * Contact form screen: it pre-fills the email from the launching intent when it looks like an
 * address and pre-fills a translated question. On send it checks that email, name and question are
 * non-empty, then posts them through the API service on a background task. The result comes back
 * on the UI thread, which hides the loading dialog and either opens the confirmation screen or
 * shows an error. Bad requests get the incomplete-fields text, missing connections the no-internet
 * dialog, anything else a generic error.
 */
package be.obravia.smstiming.ui.registration.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import obravia.helper.XMLConfigHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.Res;

import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.general.STActivity;
import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.ApiExceptionType;
import be.obravia.smstiming.widget.PageHeader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactActivity extends STActivity {
	
	// Fields
	private final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * Set in initializeViews and shared by the input check and the task result, so the error
	 * helpers only work after onCreate has run.
	 */
	private TextView errorText;
	
	// Constructor
	public ContactActivity() {
		// Path string handed to STActivity, in the same form as the page view tracked in
		// showNoInternetDialog.
		super("/signin/contact");
	}

	// Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.layout("general_activity_contact"));
		
	    PageHeader ph = (PageHeader) findViewById("page_header");
	    ph.setText(getString(Res.string("SLCONTACT")));
		
		// The intent must carry an email extra; a missing extra is null, and Pattern.matcher would
		// throw on it.
		String email = getIntent().getStringExtra("email");
		initializeViews(email);
	}
	
	private void initializeViews(String email) {
		errorText = (TextView) findViewById("error_text");
		
		// email
		final EditText emailEditText = (EditText) findViewById("email_edittext");
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher m = pattern.matcher(email);
		if (m.matches()) {
			emailEditText.setText(email);
		} else {
			emailEditText.setText("");
		}
		
		// name
		final EditText nameEditText = (EditText) findViewById("name_edittext");
		
		// question
		final EditText questionEditText = (EditText) findViewById("question_edittext");
		questionEditText.setText(TranslationHelper.getTranslation("SLCONTACTPREFILLEDQUESTION"));
		
		// send
		Button sendButton = (Button) findViewById("send_button");
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				submitInformation(emailEditText.getText().toString(), nameEditText.getText().toString(), questionEditText.getText().toString());
			}
			
		});
		
		// call
		TextView txtFormHeader = (TextView) findViewById("call_button");
		// The [Phone] placeholder in the translated header is replaced with the phone number from
		// the app section of the XML config.
		txtFormHeader.setText(
				TranslationHelper
				.getTranslation("SLCONTACTFORMHEADER")
				.replace("[Phone]", XMLConfigHelper.getString("app", "phonenr")));
	}
	
	private void submitInformation(String email, String name, String question) {
		// The && stops at the first empty field, and whitespace-only text counts as filled because
		// only the length is checked.
		if(checkInput(email) && checkInput(name) && checkInput(question))
		{
			// Clears any earlier error before the request starts.
			hideErrorMessage();
			sendInformation(email, name, question);
		}
		else {
			showErrorMessage(getString(Res.string("SLERRORINCOMPLETEFIELDS")));
		}
	}
	
	private void sendInformation(final String email, final String name, final String question) {
		// The loading dialog shown here is hidden first thing in onPostExecute, whatever the
		// outcome.
		showLoadingDialog();
		new AsyncTask<Void, Void, AsyncTaskResult<String>>() {
			@Override
			protected AsyncTaskResult<String> doInBackground(Void... params){
				AsyncTaskResult< String > result;
				try {
					// Runs off the UI thread, and only ApiException is caught here; success is
					// marked by a result built from a value instead of an error.
					ApplicationController.instance().getApiService().sendContactInformation(name, email, question);
					result = new AsyncTaskResult<String>("");
				}
				catch(ApiException e) {
					result = new AsyncTaskResult<String>(e);
				}
				
				return result;
			}
			
	        @Override
	        protected void onPostExecute(AsyncTaskResult<String> result) {
	        	hideLoadingDialog();
	        	if(result.getError() != null) {
					// Exact class comparison, so a subclass of ApiException falls through to the
					// generic message.
					if(result.getError().getClass() == ApiException.class) {
						ApiException apiException = (ApiException)result.getError();
						// A rejected request reuses the incomplete-fields text.
						if(apiException.getExceptionType() == ApiExceptionType.BadRequest) {
							showErrorMessage(getString(Res.string("SLERRORINCOMPLETEFIELDS")));
						}
						else if(apiException.getExceptionType() == ApiExceptionType.NoInternetConnection) {
							showNoInternetDialog();
						}
						else {
							showErrorMessage(getString(Res.string("SLERRORUNKNOWN")));
						}
					}
					else {
						showErrorMessage(getString(Res.string("SLERRORUNKNOWN")));
					}
	        	}
	        	else {
	        		gotoSuccessPage();
	        	}
	        }
		}.execute();
	}
	
	private void gotoSuccessPage() {
		Intent intent = new Intent(this, ContactConfirmActivity.class);
		startActivity(intent);
	}
	
	// Helpers
	private boolean checkInput(String userInput) {
		// Null and "" fail, while "  " passes.
		return userInput != null && userInput.length() > 0;
	}
	
	private void showErrorMessage(String message) {
		errorText.setText(message);
		errorText.setVisibility(View.VISIBLE);
	}
	
	private void hideErrorMessage() {
		errorText.setText("");
		errorText.setVisibility(View.GONE);
	}
	
	@Override
    protected void showNoInternetDialog() {
    	// Shows the base dialog, then records a page view for the no-connection path.
    	super.showNoInternetDialog();
    	TrackerHelper.trackPageView("/signin/no-connection");
    }
}
