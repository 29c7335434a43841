/*
 * Hosts a booking web page inside the dashboard screen. The page is driven by a serializable
 * behavior object from the launching Intent, which supplies the header text, the URL and the
 * analytics path. onCreate configures the WebView and ties a progress bar to page start, finish
 * and error events, while onStart and onStop report to analytics.
 */
package be.obravia.smstiming.ui.booking;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import obravia.helper.analytics.TrackerHelper;
import obravia.util.Res;

import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.widget.PageHeader;

import java.util.ArrayList;

/**
 * The booking Activity
 */
@SuppressLint("SetJavaScriptEnabled")
public class BookingActivity extends DashboardActivity {

	/**
	 * Extras key under which the launching Intent must supply the IBookingActivityBehavior;
	 * without it onCreate fails before any view is set.
	 */
	public static final String WEB_BEHAVIOR_OBJECT_KEY = "web.behavior.class";

	private PageHeader mPageHeader;
	private int mParentId = 0;
	private String titleString = "";
	private ArrayList<String> titles;
	private ProgressBar mContentProgressBar;

	private IBookingActivityBehavior _behavior;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_behavior = (IBookingActivityBehavior) getIntent().getExtras().getSerializable(WEB_BEHAVIOR_OBJECT_KEY);
		setContentView(Res.layout("booking_activity_webview"));
		setActivityType(false, true);
		TrackerHelper.onCreate(this);

		titles = new ArrayList<String>();
		mPageHeader = (PageHeader) findViewById(Res.id("booking_txt_header"));
		// The behavior returns a string-resource name, which Res turns into an id and getString
		// turns into localized text.
		mPageHeader.setText(getString(Res.string(_behavior.getHeaderTitleTextKey())));

		WebView webView = (WebView) findViewById(Res.id("booking_webview"));
		// Color 0 is fully transparent, so the layout background shows behind the page.
		webView.setBackgroundColor(0);

		WebSettings webSettings = webView.getSettings();
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		//enable local storage for the booking page 
		webSettings.setDomStorageEnabled(true);
		//javascript alerts
		webView.setWebChromeClient(new WebChromeClient());

		mContentProgressBar = (ProgressBar) findViewById(Res.id("booking_webview_content_progressbar"));
		mContentProgressBar.setVisibility(View.VISIBLE);

		webView.setWebViewClient(new WebViewClient() {
			// Loading the URL here and returning true keeps every followed link inside this
			// WebView instead of handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The failing page is replaced by the error description as HTML before the
				// no-internet dialog appears.
				view.loadData(description, "text/html; charset=utf-8", "utf-8");
				showNoInternetDialog();
				mContentProgressBar.setVisibility(View.INVISIBLE);
			}

			public void onPageFinished(WebView view, String url) {
				mContentProgressBar.setVisibility(View.INVISIBLE);
			}

			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				mContentProgressBar.setVisibility(View.VISIBLE);
			}

		});

		// With no URL nothing is loaded, and the progress bar made visible above stays shown.
		if (_behavior.shouldStartUrlLoading()) {
			webView.loadUrl(_behavior.getUrl());
		}
		
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		TrackerHelper.onStart(_behavior.getTrackerPageUrl());
	}

	@Override
	protected void onStop() {
		super.onStop();
		TrackerHelper.onStop();
	}

	@Override
	public void onBackPressed() {
		// While mParentId is non-zero, Back drops the last title and rebuilds titleString as a
		// slash path instead of leaving, so ["A","B"] becomes "/A"; titles must then be non-empty.
		if (mParentId != 0) {
			titles.remove(titles.size() - 1);
			String newTitleString = "";
			for (String title : titles) {
				newTitleString += "/" + title;
			}
			if (!newTitleString.equalsIgnoreCase(titleString)) {
				titleString = newTitleString;
			}
		} else {
			super.onBackPressed();
		}
	}

}
