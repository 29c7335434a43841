/*
 * Full-screen translucent dialog without a title that shows a no-internet message from its layout,
 * with the message and button text upper-cased at runtime. Its OK button does not dismiss the
 * dialog itself; it hands the close to the listener given at construction.
 */
package be.obravia.smstiming.ui.general.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import obravia.util.Res;

public class NoInternetDialog extends Dialog {
	
	private NoInternetDialogListener listener;
	
	public NoInternetDialog(Context context, NoInternetDialogListener listener)
	{
		super(context, android.R.style.Theme_Translucent);
		this.listener = listener;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.layout("widget_nointernetdialog"));
        
        TextView noInternetBoxMessage = (TextView) findViewById(Res.id("noInternetBoxMessage"));
        noInternetBoxMessage.setText(noInternetBoxMessage.getText().toString().toUpperCase());
        
        Button okButton = (Button) findViewById(Res.id("ok_button"));
        okButton.setText(okButton.getText().toString().toUpperCase());
        // When the listener is null, pressing OK does nothing and the dialog stays open.
        okButton.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
        	if(listener != null)
        		listener.OnClose();
        }});
    }

	/**
	 * Callback for the OK button; the implementer is responsible for dismissing the dialog.
	 */
	public interface NoInternetDialogListener
	{
		public void OnClose();
	}
	
}
