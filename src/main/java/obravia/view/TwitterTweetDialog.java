/*
 * Shows a dialog where the user edits a tweet that starts as the given text, with a live count of
 * the characters left out of 140, and posts it through the TwitterHelper singleton. A click with 1
 * to 140 characters first runs an xAuth login dialog when no credentials are stored, otherwise it
 * posts straight away. Posting runs on a background thread after a progress dialog appears. That
 * thread reports back through the Handler with one of two Runnables, which close the progress
 * dialog and show a toast.
 */
package obravia.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import obravia.helper.TwitterHelper;
import obravia.lib.R;

import twitter4j.TwitterException;

/**
 * Dialog to tweet something.
 *
 */
public class TwitterTweetDialog extends Dialog {

	/**
	 * Created with the dialog, so it runs posted Runnables on the looper of the thread that
	 * constructed it.
	 */
	private Handler handler = new Handler();
	
	private final String defaultText;
	
	private EditText text;
	
	/**
	 * Set just before each posting thread starts and dismissed by both result Runnables.
	 */
	private ProgressDialog tweetingProgress;
	
	private final Context context;
	
	/**
	 * Instantiate dialog - dialog will have default text.
	 * 
	 * @param context Context.
	 * @param defaultText Default text.
	 */
	public TwitterTweetDialog(Context context, String defaultText) {
		super(context, R.style.twitter_dialog_popupstyle);

		this.defaultText = defaultText;
		this.context = context;
	}

	/** Creates dialog. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_dialog_tweet);
		
		// Takes the shorter screen side so the width fits either orientation; a 480x800 display
		// gives 480, so the dialog is 460 pixels wide.
		int maxDialogWidth =
			Math.min(
					getWindow().getWindowManager().getDefaultDisplay()
							.getWidth(),
					getWindow().getWindowManager().getDefaultDisplay()
							.getHeight());
		int dialogWidth = maxDialogWidth - 20;
		getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		final TextView remainingChars = (TextView) findViewById(R.id.tweet_remaining);
		text = (EditText) findViewById(R.id.tweet_text);
		text.setText(defaultText);
		// Shows 140 minus the current length, so a 150-character default text shows -10.
		remainingChars.setText(context.getString(R.string.twitter_dialog_tweet_remaining) + (140 - text.getText().length()));
		text.setSelection(0);

		text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recomputed from the whole text on each edit, not from the changed range.
				remainingChars.setText(context.getString(R.string.twitter_dialog_tweet_remaining) + (140 - s.length()));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		Button tweetButton = (Button) findViewById(R.id.tweet_button);
		tweetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty text or one over 140 characters makes the click do nothing, with no
				// message.
				if (text.getText().toString().length() <= 140 && text.getText().toString().length() != 0) {
					TwitterHelper t = TwitterHelper.getInstance();
					
					// Without stored credentials, posting waits for the login dialog to complete;
					// a login error is ignored and nothing is posted.
					if (!t.hasCredentials()) {
						t.xAuthDialog(getContext(), new TwitterHelper.TwitterListener() {
							
							@Override
							public void onError(Throwable error) { }

							@Override
							public void onComplete() {
								tweetingProgress = ProgressDialog.show(context, "Tweeting", "Please wait...", true);
								
								new Thread() {
									
									@Override
									public void run() {
										try {
											TwitterHelper t = TwitterHelper.getInstance();
											
											// Authenticates before every post, so both branches
											// run the same steps.
											t.xAuth();
											
											t.tweet(text.getText().toString());
											
											// Reached only when no TwitterException was thrown;
											// the editor closes and success is reported.
											dismiss();
											handler.post(tweetingSucceeded);
										} catch (TwitterException e) {
											System.err.println(e.getMessage());
											e.printStackTrace();
											
											// On failure the editor stays open, so the user can
											// press the button again.
											handler.post(tweetingFailed);
										}
									}
								}.start();
							}
						});
					} else {
						// Same posting steps as after login, used when credentials already exist.
						tweetingProgress = ProgressDialog.show(context, "Tweeting", "Please wait...", true);
						
						new Thread() {
							
							@Override
							public void run() {
								try {
									TwitterHelper t = TwitterHelper.getInstance();
									
									t.xAuth();
									
									t.tweet(text.getText().toString());
									
									dismiss();
									handler.post(tweetingSucceeded);
								} catch (TwitterException e) {
									System.err.println(e.getMessage());
									e.printStackTrace();
									
									handler.post(tweetingFailed);
								}
							}
						}.start();
					}
				}
			}
		});
	}
	
	private Runnable tweetingSucceeded = new Runnable() {
		
		@Override
		public void run() {
			tweetingProgress.dismiss();
			Toast.makeText(context, "Tweet posted!", Toast.LENGTH_SHORT).show();
		}
	};
	
	private Runnable tweetingFailed = new Runnable() {
		
		@Override
		public void run() {
			tweetingProgress.dismiss();
			Toast.makeText(context, "Could not post tweet, please try again later", Toast.LENGTH_SHORT).show();
		}
	};
}
