/*
 * Shows the friends stored by the Facebook friend data manager in a searchable list that puts
 * friends with a shared race, app users and invited friends ahead of the rest. onCreate builds the
 * views, opens the first cursor and hands it to the adapter, then wires the search box, the row
 * clicks and the refresh button. Each data change goes through requery, which opens a fresh cursor
 * with the same ordering and swaps it into the adapter. Such changes are typed text, the startup
 * server call finishing, or a manual refresh finishing. Server calls run in AsyncTasks so the
 * network work stays off the UI thread.
 */
package be.obravia.smstiming.ui.stats.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import obravia.helper.analytics.TrackerHelper;
import obravia.util.Logcat;
import obravia.util.NetworkManager2;

import be.obravia.smstiming.data.datamanagers.FacebookFriendDM;
import be.obravia.smstiming.data.models.FacebookFriend;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.ui.stats.util.FriendsListAdapter;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.widget.PageHeader;

/**
 * Friends list activity.
 * 
 */
public class FriendsListActivity extends DashboardActivity {

    private EditText mTxtSearch;
    private ListView mListFriends;
    private FriendsListAdapter mAdapter;

    private FacebookFriendDM mFacebookFriendDM;
    /**
     * Cursor currently shown by the adapter; requery replaces it with each new query.
     */
    private Cursor mCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityType(true, true);

        setContentView("stats_activity_friendslist");

        // Initialize analytics
        TrackerHelper.onCreate(self);

        PageHeader header = (PageHeader) findViewById("page_header");
        header.setText(getString("SLFRIENDS"));

        mListFriends = (ListView) findViewById("listFriends");
        mTxtSearch = (EditText) findViewById("txtSearch");

        mFacebookFriendDM = ApplicationController.instance()
                .getDatabaseManager().getFacebookFriendDM();

        // Order of the friends: first those you raced with, then app users,
        // then invited ones and finally alphabetical
        String orderClause = "";
        // Each parenthesized test gives 1 when the column is null or empty and 0 otherwise. In an
        // ascending sort a friend with a shared race (0) therefore comes before one without (1).
        // F_FF_INVITED == 0 gives 0 for invited friends, so they come ahead of uninvited ones (1),
        // and the names break the remaining ties.
        orderClause += "(F_FF_PREVRACETOGETHER IS NULL OR F_FF_PREVRACETOGETHER == ''),";
        orderClause += "(F_FF_USER_ID IS NULL OR F_FF_USER_ID == ''),";
        orderClause += "F_FF_INVITED == 0,";
        orderClause += "F_FF_FIRSTNAME,";
        orderClause += "F_FF_LASTNAME";
        // The same order string is rebuilt in requery; a change here must be repeated there, or
        // the list reorders after a search or refresh.
        mCursor = mFacebookFriendDM.cursorGetAll(orderClause, true);

        mAdapter = new FriendsListAdapter(this, mCursor);
        mListFriends.setAdapter(mAdapter);

        mTxtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke opens a new query with the current
                // text.
                requery();
            }
        });

        mListFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                    int position, long id) {
                // The adapter row id is turned into a string key for the data manager lookup.
                FacebookFriend friend = mFacebookFriendDM.getById(""
                        + id);

                // Only friends who have a user id open a profile; tapping any other row does
                // nothing.
                if (friend.getUserId() != null
                        && friend.getUserId().length() != 0) {
                    Intent intent = new Intent(self,
                            FriendProfileActivity.class);

                    intent.putExtra("id", friend.getUserId());
                    startActivity(intent);

                }
            }
        });

        // Start a call to the server (async) to refresh the infos about the
        // races you took part in with
        if (NetworkManager2.hasDataConnection()) {
            // Without a connection this call is skipped and the list keeps showing the stored
            // data.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        ApplicationController.instance().getApiService()
                                .getFacebookFriendsForInvitation();
                    } catch (Exception ex) {
                        // Any exception is only logged, so onPostExecute still requeries with
                        // whatever is stored.
                        Logcat.d(
                                "Friends",
                                ex.getClass().toString() + ": "
                                        + ex.getMessage());
                        ex.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // onPostExecute runs on the UI thread, so the adapter can be updated here
                    // after the background call.
                    requery();
                }
            }.execute();
        }

        ImageButton btn = (ImageButton) findViewById("btnRefresh");
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetworkManager2.hasDataConnection()) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                            // The loading dialog stays up from before the calls start until
                            // onPostExecute hides it.
                            showLoadingDialog();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Both calls share one try block, so an ApiException from the
                                // customer data call skips the friends call.
                                ApplicationController.instance().getApiService()
                                        .getAllCustomerData(true);
                                ApplicationController.instance()
                                        .getApiService()
                                        .getFacebookFriendsForInvitation();
                            } catch (ApiException e) {
                                // ignored: the list is requeried with the data already stored
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            hideLoadingDialog();
                            requery();
                        }
                    }.execute();
                } else {
                    // With no connection no request is made, and the user is told instead.
                    showNoInternetDialog();
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this page path when the screen starts; onStop closes the pair with
        // TrackerHelper.onStop.
        TrackerHelper.onStart("/stats/mystats/friends/list");
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackerHelper.onStop();
    }

    /**
     * Rebuilds the cursor from the current search text. An empty box loads every friend through
     * cursorGetAll, and any other text goes to cursorSearchAll, both with the ordering used in
     * onCreate. The new cursor replaces the adapter's through swapCursor before the list is told
     * to redraw.
     */
    private void requery() {
        String filter = mTxtSearch.getText().toString();

        String orderClause = "";
        orderClause += "(F_FF_PREVRACETOGETHER IS NULL OR F_FF_PREVRACETOGETHER == ''),";
        orderClause += "(F_FF_USER_ID IS NULL OR F_FF_USER_ID == ''),";
        orderClause += "F_FF_INVITED == 0,";
        orderClause += "F_FF_FIRSTNAME,";
        orderClause += "F_FF_LASTNAME";
        if (filter.length() == 0) {
            mCursor = mFacebookFriendDM.cursorGetAll(orderClause, true);
            mAdapter.swapCursor(mCursor);
            mAdapter.notifyDataSetChanged();
        } else {
            mCursor = mFacebookFriendDM.cursorSearchAll(filter, orderClause,
                    true);
            mAdapter.swapCursor(mCursor);
            mAdapter.notifyDataSetChanged();
        }
    }

}
