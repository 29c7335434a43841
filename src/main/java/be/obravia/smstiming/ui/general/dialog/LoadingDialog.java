/*
 * Full-screen translucent dialog without a title that shows the message given at construction in a
 * layout looked up by name through `Res`.
 */
package be.obravia.smstiming.ui.general.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import obravia.util.Res;

public class LoadingDialog extends Dialog {

	private String mMessage;
	
	public LoadingDialog(Context context, String aMessage)
	{
		super(context, android.R.style.Theme_Translucent);
		mMessage = aMessage;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // `requestWindowFeature` must come before `setContentView`, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.layout("widget_loadingdialog"));
        
        TextView loadingText = (TextView) findViewById(Res.id("loading_text"));
        loadingText.setText(mMessage);
    }
	
}
