/*
 * Full-screen translucent dialog that shows a rotate-device message in upper case and closes when
 * the OK button is tapped.
 */
package be.obravia.smstiming.ui.stats.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import obravia.util.Res;

public class RotateDeviceDialog extends Dialog {

	public RotateDeviceDialog(Context context) {
		// The translucent theme lets the screen underneath show through around the dialog content.
		super(context, android.R.style.Theme_Translucent);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window feature requests once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.layout("general_dialog_rotatedevice"));
        TextView txt = (TextView) findViewById(Res.id("rotationTextBox"));
        // Upper-cases the layout's text at runtime, using the default locale.
        txt.setText(txt.getText().toString().toUpperCase());
        Button btn = (Button)findViewById(Res.id("btnOk"));
        btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
        });
	}
}
