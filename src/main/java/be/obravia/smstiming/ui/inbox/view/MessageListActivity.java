package be.obravia.smstiming.ui.inbox.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import obravia.data.listeners.SimpleListener;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.App;
import obravia.util.NetworkManager2;

import be.obravia.smstiming.data.core.ListenerManager;
import be.obravia.smstiming.data.datamanagers.MessageDM;
import be.obravia.smstiming.data.models.Message;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.ui.inbox.util.MessagesAdapter;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.widget.PageHeader;

import java.util.Vector;

/**
 * Lists the stored messages, keeps the unread badge current and marks a message read when it is
 * opened.
 */
public class MessageListActivity extends DashboardActivity {

	private MessageDM mMessageDM;
	private ListView mListview;
	private View mEmptyview;
	private MessagesAdapter mAdapter;
	private SimpleListener mMessagesListener;
	private boolean mLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityType(false, true);
		setContentView("inbox_activity_messagelist");
		TrackerHelper.onCreate(self);
		
		mMessageDM = ApplicationController.instance().getDatabaseManager().getMessageDM();
		
		PageHeader pageHeader = (PageHeader)findViewById("page_header");
		pageHeader.setText(getString("SLINBOX"));
		
		initTabbar();
		initContent();
		
		ImageButton btnRefresh = (ImageButton) findViewById("btnRefresh");
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        // Refresh needs a data connection; without one only a dialog is shown.
		        if (NetworkManager2.hasDataConnection()) {
		        	new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {
							showLoadingDialog();
							// While this is true, onResume skips its requery so the list is not
							// reloaded during the refresh.
							mLoading = true;
						}
						
						@Override
						protected Void doInBackground(Void... params) {	
							try {
								// A failed download is only logged in debug builds; the screen is
								// restarted either way.
								ApplicationController.instance().getApiService().getAllCustomerData(false);
							} catch (ApiException e) {
								if (App.DEBUGGABLE) {
									e.printStackTrace();
								}
							}		
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							hideLoadingDialog();
							mLoading = false;
							// Restarting this activity with CLEAR_TOP and finish() rebuilds the
							// list from the refreshed database.
							Intent intent = new Intent(self, MessageListActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							overridePendingTransition(0, 0);
							finish();
						}
					}.execute();	         
		        } else {
		        	showNoInternetDialog();
		        }				
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		TrackerHelper.onStart("/inbox/messages");
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!mLoading){
			// Requerying on return picks up read flags changed while another screen was open.
			mAdapter.getCursor().requery();
			mAdapter.notifyDataSetChanged();
			checkEmptyView();
		}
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
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		// message button
		TextView textBoxMsgTitle = (TextView) findViewById("tabbar_btn_messages_text_box");
		textBoxMsgTitle.setText(textBoxMsgTitle.getText().toString().toUpperCase());

		// badge
		final TextView badgeInbox = (TextView) findViewById("tabbar_btn_messages_badge");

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
		mMessagesListener = new SimpleListener() {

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
		ListenerManager.registerListener("unreadmessagecount",
				mMessagesListener);

		mMessagesListener.onNotify();
	}

	private MessageDM getMessageDM() {
		return mMessageDM;
	}

	private void initContent() {
		mEmptyview = findViewById("emptyview");
		Cursor data = mMessageDM.cursorGetAll("F_MSG_CREATED", false);
		// The activity manages this cursor, so it follows the activity lifecycle and is not closed
		// here.
		startManagingCursor(data);
		
		mListview = (ListView) findViewById("listMessages");
		mAdapter = new MessagesAdapter(this, data);
		mListview.setAdapter(mAdapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view,
					int position, final long id) {
				Intent intent = new Intent(self, MessageDetailActivity.class);
				// The row id goes as a string because the detail screen reads it with
				// getStringExtra and looks it up by string.
				intent.putExtra("id", id + "");
				startActivity(intent);
				overridePendingTransition(0, 0);

				Message msg = mMessageDM.getById(id + "");
				// Only unread messages change: the local flag is set first and the server is told
				// in the background, so a failed server call leaves the message read locally.
				if (msg != null && !msg.isRead()) {
					msg.setRead(true);
					mMessageDM.update(msg);
					mAdapter.notifyDataSetChanged();
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							Vector<String> msgs = new Vector<String>(1);
							msgs.add(id + "");

							try {
								ApplicationController.instance().getApiService()
										.markMessagesRead(msgs);
							} catch (ApiException e) {
								// a failure to mark the message as read is ignored
							}

							return null;
						}
					}.execute();
					// Fired right after the local update, without waiting for the server, so every
					// badge recounts from the database.
					ListenerManager.notifyListeners("unreadmessagecount");
				}
			}
		});

		checkEmptyView();
	}

	/**
	 * An empty adapter hides the list and shows the empty view in its place.
	 */
	private void checkEmptyView() {
		if (mAdapter.getCount() == 0) {
			mListview.setVisibility(ListView.GONE);
			mEmptyview.setVisibility(View.VISIBLE);
		} else {
			mEmptyview.setVisibility(View.GONE);
			mListview.setVisibility(ListView.VISIBLE);
		}
	}
}
