/*
 * Shows a translucent, untitled dialog with a message and an optional checkmark or cross icon,
 * then calls a listener's OnClose after a set delay. The constructors only store values. onCreate
 * builds the views from named resources and starts a background sleep, and when the sleep ends the
 * callback runs on the UI thread.
 */
package be.obravia.smstiming.ui.general.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import obravia.util.Res;

public class ResultDialog extends Dialog {

	private String message;
	
	private boolean success;
	private boolean showIcon;
	
	private long millis;
	
	private ResultDialogListener listener;
	
	/**
	 * This constructor always shows the icon.
	 */
	public ResultDialog(Context context, boolean success, String message, long millis, ResultDialogListener listener)
	{
		super(context, android.R.style.Theme_Translucent);
		this.success = success;
		this.showIcon = true;
		this.listener = listener;
		this.message = message;
		this.millis = millis;
	}
	
	public ResultDialog(Context context, boolean showIcon, boolean success, String message, long millis, ResultDialogListener listener)
	{
		super(context, android.R.style.Theme_Translucent);
		this.success = success;
		this.showIcon = showIcon;
		this.listener = listener;
		this.message = message;
		this.millis = millis;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.layout("widget_successerrordialog"));
        
        TextView messageTextView = (TextView) findViewById(Res.id("message_text"));
        messageTextView.setText(message);
        
        if(showIcon)
        {
        	String drawable = success ? "bg_registration_checkmark" : "bg_registration_cross";
        	((ImageView) findViewById(Res.id("icon_view"))).setImageResource(Res.drawable(drawable));
        }
        else
        {
        	((ImageView) findViewById(Res.id("icon_view"))).setVisibility(View.GONE);
        }
        
        // The delay counts from view creation, not from construction, and runs on the thread pool
        // so it does not wait behind serial AsyncTasks.
        initializeTimer();
    }

	// notifies the listener once the given time has passed
	private void initializeTimer() 
	{
		(new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				// An interrupt ends the wait early, but onPostExecute still runs and notifies the
				// listener.
				try{Thread.sleep(millis);}catch(InterruptedException e){e.printStackTrace();}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// With a null listener the delay simply ends with no effect.
				if(listener != null)
					listener.OnClose();
			}
			
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public interface ResultDialogListener
	{
		public void OnClose();
	}

}
