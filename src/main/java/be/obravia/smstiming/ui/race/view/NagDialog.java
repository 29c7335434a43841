/*
 * Full-screen translucent dialog that the back key cannot close; its single OK button is the way
 * out, and it closes the dialog and then runs the optional callback given at construction.
 */
package be.obravia.smstiming.ui.race.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import obravia.util.Res;

public class NagDialog extends Dialog {

	private Runnable mOnClose;
	
	public NagDialog(Context context, Runnable onClose) {
		super(context, android.R.style.Theme_Translucent);
		setCancelable(false);
		mOnClose = onClose;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.layout("live_dialog_nagpopup"));

		Button ok = (Button) findViewById(Res.id("btnOk"));
		// Upper-cases whatever label the layout gives the button.
		ok.setText(ok.getText().toString().toUpperCase());
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes first and then runs the callback; a null callback means the tap only
				// closes the dialog.
				dismiss();
				if (mOnClose != null) {
					mOnClose.run();
				}
			}
		});
	}
}
