/*
 * Shows a full-screen translucent dialog announcing a record of one of five periods, with a
 * picture, name and formatted time, and closes it after a three-second countdown shown on the
 * close button. The constructor stores the data and logs a page view for the period. onCreate
 * fills the views and then chains three one-second delayed posts on the shared handler, each
 * rewriting the button caption. Both the countdown's end and a button click close the same way:
 * through the listener when one is set, otherwise by dismissing.
 */
package be.obravia.smstiming.ui.race.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import obravia.helper.analytics.TrackerHelper;
import obravia.util.Res;
import obravia.view.NetworkImageView;

import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.util.ParseUtils;

public class RecordDialog extends Dialog {

	private String pictureLink;
	private String name;
	private long time;
	private int recordType;
	private Button mCloseButton;
	/**
	 * Button label as defined in the layout, read before any suffix is added, so each tick
	 * rebuilds the caption from the base text instead of stacking suffixes.
	 */
	private String mCloseCaption;
	/**
	 * When non-null, closing is handed over to this listener and the dialog does not dismiss
	 * itself.
	 */
	public RecordDialogListener listener;
    /**
     * Created in the constructor on the calling thread's looper; it holds the pending countdown
     * runnables so the click handler can cancel them.
     */
    private Handler mHandler;
	
	public RecordDialog(Context context, String pictureLink, String name, long time, int recordType, RecordDialogListener listener ) {
		super(context, android.R.style.Theme_Translucent);
		
		this.pictureLink = pictureLink;
		this.name = name;
		this.time = time;
		this.recordType = recordType;
		this.listener = listener;
		this.mHandler = new Handler();
		
		// Types 0 to 4 stand for day, week, month, year and ever; any other value logs no page
		// view.
		switch (recordType) {
		case 0:
			TrackerHelper.trackPageView("/livetiming/record/day");
			break;
		case 1:
			TrackerHelper.trackPageView("/livetiming/record/week");
			break;
		case 2:
			TrackerHelper.trackPageView("/livetiming/record/month");
			break;
		case 3:
			TrackerHelper.trackPageView("/livetiming/record/year");
			break;
		case 4:
			TrackerHelper.trackPageView("/livetiming/record/ever");
			break;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.layout("widget_recorddialog"));
		
		// Has to run before the countdown is scheduled, because the runnables use mCloseButton and
		// mCloseCaption, which are set here.
		initializeViews();
		
        // Each step is posted 1000 ms after the previous one runs, so the caption reads (3) when
        // shown, (2) at about 1 s, (1) at about 2 s and (0) at about 3 s, when the dialog closes.
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                try {
	                mCloseButton.setText(mCloseCaption + " (2)");
	
	                mHandler.postDelayed(new Runnable() {
	                    @Override public void run() {
	                		try {
	        	                mCloseButton.setText(mCloseCaption + " (1)");
	            
	        	                mHandler.postDelayed(new Runnable() {
	        	                    @Override public void run() {
	        	                    	try {
		                	                mCloseButton.setText(mCloseCaption + " (0)");
		                	                
		                	                if (listener != null) {
		                	                    listener.OnClose();
		                	                }
		                	                else {
		                	                    dismiss();
		                	                }
	        	                    	}
	        	                    	catch (Exception e) {
	        	                    		/* no-op */
	        	                    	}
	        	                    }
	        	                }, 1000);      
	                		}
	                		catch (Exception e) {
	                			/* no-op */
	                		}
	                    }
	                }, 1000);  
                }
                catch (Exception e) {
                	/* no-op */
                }
            }
        }, 1000);  
		
	}

	public interface RecordDialogListener {
		void OnClose();
	}

	private void initializeViews() {
        NetworkImageView profilePicImage = (NetworkImageView)findViewById(Res.id("profile_image"));
        
        // The picture is hidden when the link is null or empty, or equals the URL
        // ImageUtil.getProfilePicUrl returns for this context.
        if (pictureLink == null || pictureLink.length() == 0 || pictureLink.equals(ImageUtil.getProfilePicUrl(getContext()))) {
            profilePicImage.setVisibility(View.GONE);
        } else {
            profilePicImage.setImageUrl(pictureLink, Res.drawable("default_pic"));
        }
        
        TextView txtTitle = (TextView)findViewById(Res.id("txtTitle"));
        
        // For any other type the title keeps the layout's text.
        switch (recordType) {
        case 0:
        	txtTitle.setText(Res.string("SLDAYRECORD"));
        	break;
        case 1:
        	txtTitle.setText(Res.string("SLWEEKRECORD"));
        	break;
        case 2:
        	txtTitle.setText(Res.string("SLMONTHRECORD"));
        	break;
        case 3:
        	txtTitle.setText(Res.string("SLYEARRECORD"));
        	break;
        case 4:
        	txtTitle.setText(Res.string("SLEVERRECORD"));
        	break;
        }
        
        TextView nameText = (TextView)findViewById(Res.id("name_text"));
        nameText.setText(name);
        
        TextView timeText = (TextView)findViewById(Res.id("time_text"));
        timeText.setText(ParseUtils.makeTimeString(time, true));
        
        mCloseButton = (Button)findViewById(Res.id("close_button"));
        // Captured here, before " (3)" is appended.
        mCloseCaption = mCloseButton.getText().toString();
        mCloseButton.setText(mCloseCaption + " (3)");
        mCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// stop the countdown, it would close once more
				mHandler.removeCallbacksAndMessages(null);
				// Same close path as the end of the countdown.
				if (listener != null) {
 	                listener.OnClose();
 	            }
				else {
					dismiss();
				}
			}
		});
	}

}
