package be.obravia.smstiming.ui.inbox.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import obravia.data.listeners.SimpleListener;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.imageloader.ImageListener;
import obravia.util.imageloader.ImageLoader;
import obravia.view.TitleBarWebView;

import be.obravia.smstiming.data.core.ListenerManager;
import be.obravia.smstiming.data.datamanagers.MessageDM;
import be.obravia.smstiming.data.models.Message;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.widget.PageHeader;

/**
 * Shows the stored message whose id arrives in the "id" extra: its HTML content in a web view
 * under a header image.
 */
public class MessageDetailActivity extends DashboardActivity {
	
	private ImageView mImageView;
	private TitleBarWebView mWebViewContent;
	private MessageDM mMessageDM;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityType(true, true);
		setContentView("inbox_activity_messagedetail");
		TrackerHelper.onCreate(self);
		
		PageHeader pageHeader = (PageHeader)findViewById("page_header");
		pageHeader.setText(getString("SLINBOX"));
		
		mMessageDM = ApplicationController.instance().getDatabaseManager().getMessageDM();
		
		initTabbar();
		initContent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The same "id" extra used for the content becomes part of the tracked page path.
		String message = getIntent().getStringExtra("id");
		TrackerHelper.onStart("/inbox/messages/" + message);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TrackerHelper.onStop();
	}
	
	private void initTabbar() {
		// newsbutton
		Button btnNews = (Button) findViewById("tabbar_btn_news");
		String txtNews = btnNews.getText().toString().toUpperCase();
		btnNews.setText(txtNews);
		btnNews.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(self, NewsListActivity.class);
				// CLEAR_TOP with finish() makes the news list replace this screen instead of
				// stacking on it, and the zero transitions make it look like a tab switch.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		
		// message button
		TextView textBoxMsgTitle = (TextView) findViewById("inboxMsgDetailsMsgBtnBox");
		textBoxMsgTitle.setText(textBoxMsgTitle.getText().toString().toUpperCase());
		
		// badge
		final TextView badgeInbox = (TextView) findViewById("tabbar_btn_messages_badge");
		
		// This local hides the field so the listener below captures its own reference.
		final MessageDM mMessageDM = ApplicationController.instance()
				.getDatabaseManager().getMessageDM();
		int inboxCount = mMessageDM.getUnreadMessagesCount();
		
		if (inboxCount != 0) {
			badgeInbox.setText(inboxCount + "");
			badgeInbox.setVisibility(TextView.VISIBLE);
		} else {
			badgeInbox.setVisibility(TextView.GONE);
		}
		
		// register messages listener, so we can always display the badge with
		// correct message count
		SimpleListener messagesListener = new SimpleListener() {

			@Override
			public void onNotify() {
				int inboxCount = mMessageDM.getUnreadMessagesCount();
				
				if (inboxCount != 0) {
					badgeInbox.setText(inboxCount + "");
					badgeInbox.setVisibility(TextView.VISIBLE);
				} else {
					badgeInbox.setVisibility(TextView.GONE);
				}
			}
		};
		// Registered under the same key that MessageListActivity notifies after marking a message
		// read, so this badge follows that change.
		ListenerManager.registerListener("unreadmessagecount", messagesListener);
		
		messagesListener.onNotify();
	}

	private void initContent() {
		mImageView = (ImageView) findViewById("imgBanner");
		final WebView web = (WebView) findViewById("web");
		final LinearLayout container = (LinearLayout) findViewById("contentContainer");
		String id = getIntent().getStringExtra("id");
		final Message message = mMessageDM.getById(id);
		// An id with no stored message closes the screen at once.
		if (message != null) {
			WebSettings webSettings = web.getSettings();
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setJavaScriptEnabled(true);
			
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			
			web.setWebChromeClient(new WebChromeClient());
			web.setWebViewClient(new WebViewClient(){

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false keeps link clicks inside this WebView rather than passing
					// them to another app.
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
				}
				
			});
			// The content is an HTML string, not a URL, so it is loaded as data with no base URL.
			web.loadDataWithBaseURL(null, message.getContent(), "text/html",
					"utf-8", null);

			ImageLoader imageLoader = ImageLoader.getInstance(self);
			imageLoader.DisplayImage(ImageUtil.getMessageHeaderImage(self, id), mImageView, new ImageListener() {
				
				public void onStarted() {
				}
				
				public void onFailed() {
				}
				
				// The banner gets its real size only after the image arrives, so the image, the
				// web view and their container are laid out again.
				public void onComplete() {
					mImageView.requestLayout();
					web.requestLayout();
					container.requestLayout();
				}
			});
		} else {
			finish();
		}
	}
}
