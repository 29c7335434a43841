/*
 * Shows a untitled login dialog and hands the entered username and password to a listener when the
 * login button is pressed. Cancel dismisses the dialog; login does not, so closing it after a
 * login is left to the listener.
 */
package obravia.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import obravia.lib.R;

public class TwitterLoginDialog extends Dialog{

	private final LoginListener listener;

	public TwitterLoginDialog(Context context, LoginListener listener) {
		super(context, R.style.twitter_dialog_popupstyle);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_dialog_login);

		// Uses the shorter display side so the dialog fits in either orientation, for example 720
		// by 1280 gives 720, then 700 after the 20 pixel margin.
		int width = Math.min(getWindow().getWindowManager().getDefaultDisplay().getWidth(), getWindow().getWindowManager().getDefaultDisplay().getHeight());

		width = width - 20;

		getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

		final EditText username = (EditText) findViewById(R.id.twitter_username);
		final EditText password = (EditText) findViewById(R.id.twitter_password);

		Button buttonLogin = (Button) findViewById(R.id.twitter_login);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the login button does nothing, and text is passed as typed,
				// possibly empty.
				if (listener != null) {
					listener.OnLoginDetailsEntered(
							username.getText().toString(),
							password.getText().toString());
				}
			}
		});

		Button buttonCancel = (Button) findViewById(R.id.twitter_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}


	public interface LoginListener {
		void OnLoginDetailsEntered(String username, String password);
	}
}
