package be.obravia.smstiming.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import obravia.helper.ScreenHelper;
import obravia.util.Res;

/**
 * Custom control for an activity's page header. It contains a patch, two wing
 * pictures and a title.
 * 
 */
public class PageHeader extends RelativeLayout {

	private TextView mTextView = null;
	
	public PageHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		construct(context, attrs);
	}

	public PageHeader(Context context, AttributeSet attrs) {
		super(context, attrs);

		construct(context, attrs);
	}
	
	private void construct(Context context, AttributeSet attrs) {
		// get layout inflater
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		
		// background image
		addView(makePatchImage(context));

		// wings
		addView(makeImage("bg_topbar_left", RelativeLayout.ALIGN_PARENT_LEFT, context));
		addView(makeImage("bg_topbar_right", RelativeLayout.ALIGN_PARENT_RIGHT, context));
		
		// text
		try {
			mTextView = (TextView)layoutInflater.inflate(Res.layout("widget_pageheadertext"), this, false);
			addView(mTextView);
			
			// background
			setBackgroundResource(Res.color("app_highlightcolor"));
		} catch (Exception e) {
			// don't add text view
		}
	}

	private RelativeLayout makePatchImage(Context context) {
		// create patch background
		RelativeLayout layout = new RelativeLayout(context);
		try {
			layout.setBackgroundResource(Res.drawable("header_patchwork_background"));
		} catch (Exception e) {
			// nothing
		}

		// layout params
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// calculate margin based on the screen density
		double multiplier = ScreenHelper.getDensityMultiplier(context);
		int margin;
		if (multiplier < 1.0d) {
			margin = 20;
		} else if (multiplier < 2.0d) {
			margin = 26;
		} else {
			margin = 100;
		}
		
		// set margins
		layoutParams.setMargins((int)ScreenHelper.px2dp(context, margin), 0, (int)ScreenHelper.px2dp(context, margin), 0);
		layout.setLayoutParams(layoutParams);
		return layout;
	}
	
	private ImageView makeImage(String name, int alignParentRightOrLeft, Context context) {
		ImageView imageView = new ImageView(context);
		try {
			imageView.setImageResource(Res.drawable(name));
		} catch (Exception e) {
			// can't load image
		}
		imageView.setAdjustViewBounds(true);
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(alignParentRightOrLeft);
		imageView.setLayoutParams(params);
	
		return imageView;
	}
	
	/**
	 * Sets the text that will be shown on this page header.
	 * @param text
	 */
	public void setText(String text) {
		mTextView.setText(text);
	}
}
