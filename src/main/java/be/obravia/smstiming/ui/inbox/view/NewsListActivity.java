package be.obravia.smstiming.ui.inbox.view;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import obravia.data.listeners.SimpleListener;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.NetworkManager2;

import be.obravia.smstiming.data.core.ListenerManager;
import be.obravia.smstiming.data.datamanagers.MessageDM;
import be.obravia.smstiming.data.models.Message;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.ui.inbox.util.EndlessScrollListener;
import be.obravia.smstiming.ui.inbox.util.NewsAdapter;
import be.obravia.smstiming.ui.inbox.util.NewsCache;
import be.obravia.smstiming.widget.PageHeader;

public class NewsListActivity extends DashboardActivity {
	
	private ListView mListview;
	private NewsAdapter mAdapter;
	private EndlessScrollListener mScrollListener;
	private View mEmptyview;
	private SimpleListener mMessagesListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityType(false, true);
		setContentView("inbox_activity_newslist");
		TrackerHelper.onCreate(self);
		
		((PageHeader)findViewById("page_header")).setText(getString("SLINBOX"));
		
		initTabbar();
		initContent();
		
		ImageButton btnRefresh = (ImageButton) findViewById("btnRefresh");
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (NetworkManager2.hasDataConnection()) {
					NewsCache.newscache.clear();
					mScrollListener.clear();
					if (mAdapter.getCount() > 0) {
						mAdapter.setmLoadingstateEnabled(true);
					}
					mAdapter.clear();
				} else {
					NewsListActivity.this.showNoInternetDialog();
				}
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		TrackerHelper.onStart("/inbox/news");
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
		Button newsBtn = (Button) findViewById("tabbar_btn_news");
		newsBtn.setText(newsBtn.getText().toString().toUpperCase());
		
		View btnMessages = findViewById("tabbar_btn_messages");
		btnMessages.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(NewsListActivity.this.self, MessageListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		
		TextView msgBtnTitle = (TextView) findViewById("tabbar_btn_messages_textbox");
		msgBtnTitle.setText(msgBtnTitle.getText().toString().toUpperCase());
		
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
		mEmptyview = findViewById("emptyview");
		
		mListview = (ListView) findViewById("listNews");
		mAdapter = new NewsAdapter(this);
		mListview.setAdapter(mAdapter);
		
		mScrollListener = new EndlessScrollListener(mAdapter);
		mListview.setOnScrollListener(mScrollListener);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
				Message msg = (Message) mAdapter.getItem(position);
				if (msg != null) {
					Intent intent = new Intent(NewsListActivity.this.self, NewsDetailActivity.class);
					intent.putExtra("content", msg.getContent());
					startActivity(intent);
					overridePendingTransition(0, 0);
				}
			}
		});
		
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			
			@Override
			public void onChanged() {
				super.onChanged();
				NewsListActivity.this.checkEmptyView();
			}
		});
	}
	
	private void checkEmptyView() {
		if (mAdapter.getCount() == 0) {
			mListview.setVisibility(View.GONE);
			mEmptyview.setVisibility(View.VISIBLE);
		} else {
			mEmptyview.setVisibility(View.GONE);
			mListview.setVisibility(View.VISIBLE);
		}
	}
}
