/*
 * Shows one track hotspot in a borderless translucent dialog with an image, the hotspot's title
 * and its HTML content. The title or content view is hidden when that text is null or empty. A
 * static flag is set in onCreate and cleared in onStop, and all instances share it. Callers such
 * as the track screen check IsActive so they do not open a second dialog while one is showing.
 */
package be.obravia.smstiming.ui.track.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import obravia.helper.analytics.TrackerHelper;
import obravia.util.Res;
import obravia.view.NetworkImageView;

import be.obravia.smstiming.data.models.track.TrackInfo;
import be.obravia.smstiming.util.ImageUtil;

public class HotspotDialog extends Dialog {
	/**
	 * This is static, so one value covers every instance, and it stays true until the showing
	 * dialog stops.
	 */
	private static boolean isActive = false;
	public static boolean IsActive() {
		return isActive;
	}
	
	private TrackInfo mTrackInfo;
	
	public HotspotDialog(Context context, TrackInfo info) {
		super(context, android.R.style.Theme_Translucent);
		mTrackInfo = info;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isActive = true;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This must come after requestWindowFeature, because window features have to be requested
		// before the content is set.
		setContentView(Res.layout("track_dialog_hotspot"));
		TrackerHelper.trackPageView("/track/poi");
		
		NetworkImageView imgTrackInfo = (NetworkImageView)findViewById(Res.id("imgTrackInfo"));
		TextView txtTitle = (TextView)findViewById(Res.id("txtTitle"));
		WebView txtContent = (WebView)findViewById(Res.id("txtContent"));
		
		imgTrackInfo.setImageUrl(ImageUtil.getWebResourceImage(getContext(), mTrackInfo.getId()), false);
		
		if (mTrackInfo.getTitle() == null || mTrackInfo.getTitle().length() == 0)
			txtTitle.setVisibility(View.GONE);
		else 
			txtTitle.setText(mTrackInfo.getTitle());
		if (mTrackInfo.getContent() == null || mTrackInfo.getContent().length() == 0)
			txtContent.setVisibility(View.GONE);
		else 
			txtContent.loadData(mTrackInfo.getContent(), "text/html; charset=utf-8", "UTF-8");
	}
	
	protected void onStop() {
		isActive = false;
	}
}
