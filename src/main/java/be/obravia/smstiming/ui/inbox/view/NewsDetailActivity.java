package be.obravia.smstiming.ui.inbox.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import obravia.data.listeners.SimpleListener;
import obravia.helper.analytics.TrackerHelper;

import be.obravia.smstiming.data.core.ListenerManager;
import be.obravia.smstiming.data.datamanagers.MessageDM;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.widget.PageHeader;

public class NewsDetailActivity extends DashboardActivity {
	
	private WebView mWebViewContent;
	private SimpleListener mMessagesListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityType(true, true);
		setContentView("inbox_activity_newsdetail");
		TrackerHelper.onCreate(self);
		
		((PageHeader)findViewById("page_header")).setText(getString("SLINBOX"));
		
		initTabbar();
		initContent();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		TrackerHelper.onStart("/inbox/news/item");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		TrackerHelper.onStop();
	}
	
	@Override
	public void onDestroy() {
		ListenerManager.unregisterListener("unreadmessagecount", mMessagesListener);
		super.onDestroy();
	}
	
	
	private void initTabbar() {
		Button btnNews = (Button) findViewById("tabbar_btn_news");
		btnNews.setText(btnNews.getText().toString().toUpperCase());
		
		View btnMessages = findViewById("tabbar_btn_messages");
		btnMessages.setOnClickListener(new View.OnClickListener() {
			
		public void onClick(View v) {
			Intent intent = new Intent(NewsDetailActivity.this.self, MessageListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	});
		
		TextView msgBtn = (TextView) findViewById("msgNewsDetailButtonTextView");
		msgBtn.setText(msgBtn.getText().toString().toUpperCase());
		
		final TextView badgeInbox = (TextView) findViewById("tabbar_btn_messages_badge");
		final MessageDM mMessageDM = ApplicationController.instance().getDatabaseManager().getMessageDM();
		int inboxCount = mMessageDM.getUnreadMessagesCount();
		if (inboxCount != 0) {
			badgeInbox.setText(""+inboxCount);
			badgeInbox.setVisibility(View.VISIBLE);
		} else {
			badgeInbox.setVisibility(View.GONE);
		}
		
		mMessagesListener = new SimpleListener() {
		public void onNotify() {
			int inboxCount = mMessageDM.getUnreadMessagesCount();
			if (inboxCount != 0) {
				badgeInbox.setText(""+inboxCount);
				badgeInbox.setVisibility(View.VISIBLE);
			} else {
				badgeInbox.setVisibility(View.GONE);
			}
		}
		};
		ListenerManager.registerListener("unreadmessagecount", mMessagesListener);
		
		// force reset
		mMessagesListener.onNotify();
	}
	
	private void initContent() {
		mWebViewContent = (WebView) findViewById("content");
		String content = getIntent().getStringExtra("content");
		if (content != null) {
			mWebViewContent.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		}
	}

}
