/*
 * Lets the user send a challenge message to another user, looked up by the id extra from the
 * launching intent. The page header and prompt are built from translated templates, with [name]
 * replaced by the capitalised first name. Send posts the edited message through the API service on
 * a background task. It then shows a ChallengedDialog reporting success or failure, or the
 * no-internet dialog, and the activity closes when the challenge dialog's OK is tapped.
 */
package be.obravia.smstiming.ui.stats.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import obravia.helper.analytics.TrackerHelper;
import obravia.util.StringUtil;

import be.obravia.smstiming.data.models.FacebookFriend;
import be.obravia.smstiming.data.models.Gender;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.ApiExceptionType;
import be.obravia.smstiming.widget.PageHeader;

public class ChallengeFriendActivity extends DashboardActivity {

	private User mUser;
	private EditText mTxtMessage;
	private String mUserFirstname;
	private FacebookFriend mFacebookFriend;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView("stats_activity_challengefriend");
		setActivityType(true, true);

		// Initiate the tracker which provide statistics for the app
		TrackerHelper.onCreate(self);

		mUser = ApplicationController.instance().getDatabaseManager()
				.getUserDM().getById(getIntent().getStringExtra("id"));
		// May be null; it decides below whether the challenge goes to the user id or to the
		// Facebook friend id.
		mFacebookFriend = ApplicationController.instance()
				.getDatabaseManager().getFacebookFriendDM()
				.getByUserId(mUser.getId());

		mUserFirstname = StringUtil.ucfirst(mUser.getFirstname());

		initHeader();
		initContent();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		TrackerHelper.onStart("/stats/mystats/friends/detail/challenge");
	}

	@Override
	protected void onStop() {
		super.onStop();
		TrackerHelper.onStop();
	}

	private void initHeader() {
		PageHeader header = (PageHeader) findViewById("page_header");
		header.setText(getString("SLCHALLENGENAME").replace(
				"[name]", mUserFirstname));
	}

	private void initContent() {

		mTxtMessage = (EditText) findViewById("txtMessage");
		mTxtMessage.setText(TranslationHelper
				.getTranslation("SLMOBILECHALLENGEMESSAGE"));

		// Prompt wording depends on gender: only Female selects the female template, any other
		// value the male one; the result is rendered as HTML.
		final String title = TranslationHelper
				.getTranslation((mUser.getGender() == Gender.Female) ? "SLMOBILETYPEMESSAGEFEMALE"
						: "SLMOBILETYPEMESSAGEMALE").replace("[name]",
						mUserFirstname);
		((TextView) findViewById("txtTitle"))
				.setText(Html.fromHtml(title));

		Button btnSend = (Button) findViewById("btnSend");
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Read on the UI thread before the task starts, so the background work uses the
				// text as it was when Send was tapped.
				final String message = mTxtMessage.getText().toString();
				showLoadingDialog();

				// send challenge
				new AsyncTask<Void, Void, AsyncTaskResult<String>>() {
					@Override
					protected AsyncTaskResult<String> doInBackground(
							Void... params) {

						try {
							// Exactly one recipient id is sent: the user id when no Facebook
							// friend is linked, otherwise the friend's id, with null for the
							// other.
							ApplicationController
									.instance()
									.getApiService()
									.sendFacebookMessage(
											(mFacebookFriend == null) ? mUser
													.getId() : null,
											(mFacebookFriend != null) ? mFacebookFriend
													.getId() : null, message);
							// An empty string marks success; onPostExecute only checks whether an
							// error is set.
							return new AsyncTaskResult<String>("");
						} catch (ApiException e) {
							return new AsyncTaskResult<String>(e);
						}
					}

					@Override
					protected void onPostExecute(
							AsyncTaskResult<String> result) {

						hideLoadingDialog();

						// Logged for every outcome, failures included.
						TrackerHelper.trackPageView("/stats/mystats/friends/detail/challenge/sent");
						
						boolean dialogVisible = false;
						if (result.getError() == null) {
							ChallengedDialog dialog = new ChallengedDialog(
									self, new Runnable() {

										@Override
										public void run() {
											finish();
										}
									}, true);
							dialog.show();
							dialogVisible = true;
						} else {
							// check General exception type
							if (result.getError().getClass() == ApiException.class) {
								ApiException e = (ApiException) result
										.getError();

								if (e.getExceptionType() == ApiExceptionType.NoInternetConnection) {
									showNoInternetDialog();
									dialogVisible = true;
								}
							}
						}

						// Any error that did not open the no-internet dialog ends in the failure
						// dialog, whose OK also finishes the activity.
						if (!dialogVisible) {

							ChallengedDialog dialog = new ChallengedDialog(
									self, new Runnable() {

										@Override
										public void run() {
											finish();
										}
									}, false);
							dialog.show();
						}
					}

				}.execute();
			}
		});
	}

}
