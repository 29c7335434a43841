/*
 * Full-screen translucent dialog without a title that shows the given message in a layout looked
 * up by name through `Res`. A close button dismisses it.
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

public class MessageDialog extends Dialog {

	private String message;
	
	public MessageDialog(Context context, String message)
	{
		super(context, android.R.style.Theme_Translucent);
		this.message = message;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // `requestWindowFeature` must be called before `setContentView`.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.layout("widget_messagedialog"));
        
        TextView messageTextView = (TextView) findViewById(Res.id("message_text"));
        messageTextView.setText(message);
        
        Button mCloseButton = (Button) findViewById(Res.id("close_button"));
        // The label from the layout is upper-cased at runtime instead of being stored upper-case.
        mCloseButton.setText(mCloseButton.getText().toString().toUpperCase());
        mCloseButton.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
        	dismiss();
        }});
    }
}
