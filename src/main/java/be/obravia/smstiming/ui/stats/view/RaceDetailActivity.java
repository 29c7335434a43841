/*
 * Shows the details of one heat: a podium header for the first three drivers, a list of all
 * drivers in the heat, and a footer with graph buttons and WeChat share buttons. The heat id comes
 * from the intent extra "id" or, for a deep link, from the "heat_id" query parameter of the intent
 * URI, and the activity finishes if neither gives one. tryInitContent loads the heat from the
 * local database and shows either the no-heat placeholder or the list built by initContent. The
 * refresh buttons re-fetch customer data from the API at most once a minute and then run
 * tryInitContent again. currentUser finds and caches the current user's driver row in this heat,
 * which the share buttons send and whose absence hides the share panels.
 */
package be.obravia.smstiming.ui.stats.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import obravia.helper.analytics.TrackerHelper;
import obravia.util.App;
import obravia.util.NetworkManager2;
import obravia.util.Res;
import obravia.view.NetworkImageView;

import be.obravia.smstiming.data.datamanagers.DriverDM;
import be.obravia.smstiming.data.datamanagers.HeatDM;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.models.race.Heat;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.ui.stats.util.DriversAdapter;
import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.util.ParseUtils;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.widget.PageHeader;

import com.sms.timing.display.CurrentUserAccessor;
import com.sms.timing.wcplugin.WCMessageBuilder;
import com.sms.timing.wcplugin.WCPlugin;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class RaceDetailActivity extends DashboardActivity {
    private ListView mListContent;
    private HeatDM   mHeatDM;
    private DriverDM mDriverDM;
    private View mNoHeatView;
    /**
     * Null when the heat id is not in the local database; tryInitContent reassigns it on each run,
     * so a refresh can turn a missing heat into a shown one.
     */
    private Heat     mHeat;
    /**
     * headerView and footerView hold the views added to the list by the last initContent run, so
     * the next run can remove them before adding new ones; without this every refresh would stack
     * another header and footer.
     */
    private View     headerView;
    private View     footerView;
    /**
     * Epoch milliseconds of the last refresh that went to the network; starting at 0 makes the
     * first tap always pass the 60000 ms check.
     */
    private long     prevRefresh    = 0;
    /**
     * The same id string is used for the heat lookup and for the driver cursors of both the podium
     * and the list.
     */
    private String   mHeatId;

    private WCPlugin _wechatPlugin  = null;
    /**
     * Stays null when no driver row of this heat belongs to the current user, so currentUser
     * repeats the scan on each call in that case.
     */
    private Driver   _currentUser   = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView("stats_activity_racedetail");
        TrackerHelper.onCreate(self);

        _wechatPlugin = new WCPlugin(this);

        // The extra takes precedence; the URI is only parsed when the extra is absent.
        mHeatId = getIntent().getStringExtra("id");
        // check if heat_id was passed as URL parameter (deeplink)
        if (mHeatId == null) {
            // The first argument is false for a deep link launch and true (below) for a launch
            // with the "id" extra.
            setActivityType(false, true);
            String uri = getIntent().getDataString();
            if (uri == null) {
                // exit activity
                finish();
                return;
            }
            // URLEncodedUtils.parse reads the query of the URI and decodes it as UTF-8; the loop
            // does not break, so with "?heat_id=12&heat_id=34" the last value, "34", wins.
            List<NameValuePair> params = URLEncodedUtils.parse(URI
                    .create(getIntent().getDataString()), "UTF-8");
            for (NameValuePair pair : params) {
                if ("heat_id".equals(pair.getName())) {
                    mHeatId = pair.getValue();
                }
            }

            // no heat_id param in URL, exit activity
            if (mHeatId == null) {
                finish();
                return;
            }
        } else {
            setActivityType(true, true);
        }

        // The data managers must be assigned before tryInitContent, which reads the heat and the
        // drivers through them.
        initHeader();
        
        
        mHeatDM = ApplicationController.instance().getDatabaseManager().getHeatDM();
        mDriverDM = ApplicationController.instance().getDatabaseManager().getDriverDM();

        // The placeholder's text button and the image button share one handler, so both follow the
        // same throttling.
        Button textBtnRefresh = (Button) findViewById("btnNoHeatRefresh");
        ImageButton btnRefresh = (ImageButton) findViewById("btnRefresh");
        textBtnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnRefreshClick();
            }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnRefreshClick();
            }
        });
        
        tryInitContent();
    }

    /**
     * Tracker start and stop are paired with the activity's visible lifetime under this page path.
     */
    protected void onStart() {
    	super.onStart();
    	TrackerHelper.onStart("/stats/races/details");
    }
    protected void onStop() {
    	super.onStop();
    	TrackerHelper.onStop();
    }
    
    
    /**
     * Looks up the heat and the views again on each call, so it serves both the first display and
     * every refresh.
     */
    private void tryInitContent() {
        mHeat = mHeatDM.getById(mHeatId);
        mNoHeatView = findViewById("noheat_container");
        mListContent = (ListView) findViewById("content");
        
        // Without a heat the placeholder with its refresh button is the only thing shown;
        // initContent re-shows the list once the heat exists.
        if (mHeat == null) {
            mNoHeatView.setVisibility(View.VISIBLE);
            mListContent.setVisibility(View.GONE);
        } else {
            initContent();
        }
    }
    
    /**
     * Sets the page title and wires the three tab buttons; each tab starts its activity without a
     * transition animation and finishes this one.
     */
    private void initHeader() {
        PageHeader title = (PageHeader) findViewById("page_header");
        title.setText(getString("SLSTATISTICS"));

        Button btnStats = (Button) findViewById("tabbar_btn_mystats");
        // Each tab's label is taken from its layout text and upper-cased in place.
        btnStats.setText(btnStats.getText().toString().toUpperCase());
        btnStats.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RaceDetailActivity.this, MyStatsActivity.class);
                startActivity(intent);
                RaceDetailActivity.this.overridePendingTransition(0, 0);
                finish();
            }
        });

        Button btnRaces = (Button) findViewById("tabbar_btn_races");
        btnRaces.setText(btnRaces.getText().toString().toUpperCase());
        btnRaces.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RaceDetailActivity.this, RacesActivity.class);
                // CLEAR_TOP here and on the ranking tab brings back an existing instance and drops
                // the activities above it; the stats tab starts a new instance without this flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                RaceDetailActivity.this.overridePendingTransition(0, 0);
                finish();
            }
        });

        Button btnRanking = (Button) findViewById("tabbar_btn_ranking");
        btnRanking.setText(btnRanking.getText().toString().toUpperCase());
        btnRanking.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RaceDetailActivity.this, RankingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                RaceDetailActivity.this.overridePendingTransition(0, 0);
                finish();
            }
        });
    }

    //-----------------------------------------------------------------------
    //	WC Plugin stuff
    //-----------------------------------------------------------------------
    private Driver currentUser() {
        // Scans the heat's drivers in ascending position order and keeps the first whose user id
        // equals the current user's id; rows with a null user id are skipped by the null check
        // before equals.
        if (_currentUser == null) {
            CurrentUserAccessor currentUserAccessor = new CurrentUserAccessor();
            User currentUser = currentUserAccessor.getUser();
            Cursor drivers = mDriverDM.cursorGetAllByHeat(mHeatId, "F_DR_POSITION", true);
            final int drivers_count = drivers.getCount();

            for (int i=0; i < drivers_count; i++) {
                drivers.moveToPosition(i);
                Driver driver = mDriverDM.getObjectFromCursor(drivers);
                if (driver.getUserId() != null && driver.getUserId().equals(currentUser.getId())) {
                    _currentUser = driver;
                    break;
                }
            }
            // The cursor is only used for this scan, so it is closed here, unlike the one in
            // initContent that the adapter keeps.
            drivers.close();
        }
        return _currentUser;
    }

    /**
     * Rebuilds the whole list: picks the podium drivers, replaces header, footer and adapter, and
     * wires the footer buttons and row clicks.
     */
    private void initContent() {
        // UI
        mNoHeatView.setVisibility(View.GONE);
        mListContent.setVisibility(View.VISIBLE);

        // get podium drivers
        Driver first = null, second = null, third = null;
        int i = 0;
        // This cursor is later given to DriversAdapter, so it is not closed here; the next
        // initContent closes it through changeCursor(null).
        Cursor drivers = mDriverDM.cursorGetAllByHeat(mHeatId, "F_DR_POSITION", true);
		final int drivers_count = drivers.getCount();

        // Reads at most the first three rows of the position-sorted cursor, with i as the
        // position; with two drivers the loop stops at i = 2 and third stays null, so the third
        // podium slot is left as laid out.
        while (i < drivers_count && (first == null || second == null || third == null)) {
            drivers.moveToPosition(i);
            Driver driver = mDriverDM.getObjectFromCursor(drivers);

            switch (i) {
                case 0:
                    first = driver;
                    break;
                case 1:
                    second = driver;
                    break;
                case 2:
                    third = driver;
                    break;
            }

            i++;
        }

        // Once headers are added the list wraps the adapter in a HeaderViewListAdapter, so the
        // DriversAdapter set by the last run is unwrapped to close its cursor before it is
        // replaced.
        if (mListContent.getAdapter() != null) {
            // close the cursor of the previous drivers' list
            ((DriversAdapter) ((HeaderViewListAdapter) mListContent.getAdapter()).getWrappedAdapter()).changeCursor(null);
        }
        // On older Android versions addHeaderView must come before setAdapter, so the adapter is
        // cleared first and set again only after the header and footer are added.
        mListContent.setAdapter(null);
        if (headerView != null) {
            mListContent.removeHeaderView(headerView);
        }
        headerView = getListHeader(mListContent, mHeat, first, second, third);

        mListContent.addHeaderView(headerView);

        if (footerView != null) {
            mListContent.removeFooterView(footerView);
        }
        // The footer is inflated with the list as parent only for its layout params; false keeps
        // it unattached until addFooterView.
        footerView = LayoutInflater.from(this).inflate(Res.layout("stats_include_racedetail_footer"), mListContent, false);
        mListContent.addFooterView(footerView);

        final Button btnLaptimeGraph = (Button)footerView.findViewById(Res.id("btnLaptimeGraph"));
        final Button btnPositionGraph = (Button)footerView.findViewById(Res.id("btnPositionGraph"));
        final Button btnWeChatShareToWall = (Button)footerView.findViewById(Res.id("btnWeChatShareToWall"));
        final Button btnWeChatTellToFriends = (Button)footerView.findViewById(Res.id("btnWeChatTellToFriend"));

        btnLaptimeGraph.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(RaceDetailActivity.this, LaptimeGraphActivity.class);
                intent.putExtra("id", mHeat.getId());
                startActivity(intent);
            }
        });

        btnPositionGraph.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(RaceDetailActivity.this, PositionGraphActivity.class);
                intent.putExtra("id", mHeat.getId());
                startActivity(intent);
            }
        });

        btnWeChatShareToWall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The message is built from the current user's driver id in this heat; these
                // clicks are only reachable when the panels below stay visible.
                _wechatPlugin.send(WCMessageBuilder.raceBuilder(currentUser().getId()).toTimeline());
            }
        });

        btnWeChatTellToFriends.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                _wechatPlugin.send(WCMessageBuilder.raceBuilder(currentUser().getId()).toFriend());
            }
        });

        // The share panels are hidden when the plugin reports WeChat is unavailable or the current
        // user did not drive in this heat; with the short-circuit, currentUser is not queried when
        // the plugin is unavailable.
        if (    !_wechatPlugin.isAvailable() ||
                currentUser() == null)
        {
            FrameLayout wechatSharePanel = (FrameLayout)footerView.findViewById(Res.id("wechatSharePanel"));
            FrameLayout wechatTellPanel = (FrameLayout)footerView.findViewById(Res.id("wechatTellPanel"));
            wechatSharePanel.setVisibility(View.GONE);
            wechatTellPanel.setVisibility(View.GONE);
        }

        // The adapter takes over the drivers cursor, including the three rows already read for the
        // podium, and the heat's sorting mode.
        DriversAdapter adapter = new DriversAdapter(this, drivers, mHeat.getSortingMode());
        mListContent.setAdapter(adapter);
        mListContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // HeaderViewListAdapter reports id -1 for header and footer rows, so those clicks
                // look up "-1" and return on the null result.
                Driver user = mDriverDM.getById(id + "");
                // the header and footer rows are no driver
                if (user == null) {
                    return;
                }
                Intent intent = new Intent(RaceDetailActivity.this.self, FriendProfileActivity.class);
                // The profile is opened with the driver's user id, not the driver row id received
                // here.
                intent.putExtra("id", user.getUserId());
                startActivity(intent);
            }
        });
    }

    /**
     * Inflates the podium header for the heat and fills one slot per non-null driver; a null
     * driver leaves its slot as laid out.
     */
    private View getListHeader(ListView list, final Heat heat, final Driver driver1,
                            final Driver driver2, final Driver driver3) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(Res.layout("stats_include_racedetail_header"), list, false);

        TextView txtHeatName = (TextView)v.findViewById(Res.id("heatname"));
        Button txtHeatTime = (Button)v.findViewById(Res.id("heattime"));

        NetworkImageView imgPosition1 = (NetworkImageView)v.findViewById(Res.id("position1_img"));
        NetworkImageView imgPosition2 = (NetworkImageView)v.findViewById(Res.id("position2_img"));
        NetworkImageView imgPosition3 = (NetworkImageView)v.findViewById(Res.id("position3_img"));

        TextView timePosition1 = (TextView)v.findViewById(Res.id("position1_time"));
        TextView timePosition2 = (TextView)v.findViewById(Res.id("position2_time"));
        TextView timePosition3 = (TextView)v.findViewById(Res.id("position3_time"));

        TextView namePosition1 = (TextView)v.findViewById(Res.id("position1_name"));
        TextView namePosition2 = (TextView)v.findViewById(Res.id("position2_name"));
        TextView namePosition3 = (TextView)v.findViewById(Res.id("position3_name"));

        //set values
        String heattime = ParseUtils.formatFullDateTime(heat.getStartTime());
        // Only an inactive heat gets the archived suffix and a click on its time that opens
        // ArchivedHeatDialog; an active heat's time has no click listener.
        if (!heat.isActive()) {
            heattime += " - " + Html.fromHtml("<i><u>" + getString(Res.string("SLARCHIVEDSUFFIX")) + "</u></i>");
            txtHeatTime.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ArchivedHeatDialog dialog = new ArchivedHeatDialog(RaceDetailActivity.this);
                    dialog.show();
                }
            });
        }
        // The name is lower-cased before the replace, so the "[heat]" token matches in any case:
        // "Heat [HEAT] 5" becomes "heat [heat] 5" and then "heat " plus the localized SLHEAT word
        // plus " 5". A null name shows as empty text.
        txtHeatName.setText(heat.getName() != null ? heat.getName().toLowerCase().replace("[heat]", getString(Res.string("SLHEAT"))) : "");
        txtHeatTime.setText(Html.fromHtml(heattime));

        //position 1
        if(driver1 != null){
            // A user id that is null, empty or the literal text "null" counts as missing and gets
            // the default picture; otherwise the profile picture is loaded with the default as
            // fallback.
            if(driver1.getUserId() != null && !"".equals(driver1.getUserId()) && !"null".equals(driver1.getUserId())) {
                imgPosition1.setImageUrl(ImageUtil.getProfilePicUrl(this, driver1.getUserId()), Res.drawable("default_pic"));
            }else{
                imgPosition1.setImageResource(Res.drawable("default_pic"));
            }
            namePosition1.setText(driver1.getNickName());

            String low = "";
            // The shown value follows the heat's sorting mode: Average shows the formatted
            // average, Laps shows the gap text as stored, and any other mode shows the formatted
            // getLow value.
            switch (heat.getSortingMode()) {
                case Average:
                    low = ParseUtils.parseTime(driver1.getAverage());
                    break;
                case Laps:
                    low = driver1.getGap();
                    break;
                default:
                    low = ParseUtils.parseTime(driver1.getLow());
                    break;
            }

            // A value that formats to the text "null" is blanked instead of being shown.
            if ("null".equals(low))
                low = "";

            timePosition1.setText(low);

            // A tap on the picture opens the profile for this driver's user id.
            imgPosition1.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    Intent intent = new Intent(RaceDetailActivity.this.self, FriendProfileActivity.class);
                    intent.putExtra("id", driver1.getUserId());
                    startActivity(intent);
                }
            });
        }

        //position 2
        if(driver2 != null){
            // Same rules as position 1 for the picture, name, value and tap.
            if(driver2.getUserId() != null && !"".equals(driver2.getUserId()) && !"null".equals(driver2.getUserId())) {
                imgPosition2.setImageUrl(ImageUtil.getProfilePicUrl(this, driver2.getUserId()), Res.drawable("default_pic"));
            }else{
                imgPosition2.setImageResource(Res.drawable("default_pic"));
            }
            namePosition2.setText(driver2.getNickName());

            String low = "";
            switch (heat.getSortingMode()) {
                case Average:
                    low = ParseUtils.parseTime(driver2.getAverage());
                    break;
                case Laps:
                    low = driver2.getGap();
                    break;
                default:
                    low = ParseUtils.parseTime(driver2.getLow());
                    break;
            }

            if ("null".equals(low))
                low = "";

            timePosition2.setText(low);

            imgPosition2.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    Intent intent = new Intent(RaceDetailActivity.this.self, FriendProfileActivity.class);
                    intent.putExtra("id", driver2.getUserId());
                    startActivity(intent);
                }
            });
        }

        //position 3
        if(driver3 != null){
            // Same rules as position 1 for the picture, name, value and tap.
            if(driver3.getUserId() != null && !"".equals(driver3.getUserId()) && !"null".equals(driver3.getUserId())){
                imgPosition3.setImageUrl(ImageUtil.getProfilePicUrl(this, driver3.getUserId()), Res.drawable("default_pic"));
            }else{
                imgPosition3.setImageResource(Res.drawable("default_pic"));
            }
            namePosition3.setText(driver3.getNickName());

            String low = "";
            switch (heat.getSortingMode()) {
                case Average:
                    low = ParseUtils.parseTime(driver3.getAverage());
                    break;
                case Laps:
                    low = driver3.getGap();
                    break;
                default:
                    low = ParseUtils.parseTime(driver3.getLow());
                    break;
            }

            if ("null".equals(low))
                low = "";

            timePosition3.setText(low);

            imgPosition3.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    Intent intent = new Intent(RaceDetailActivity.this.self, FriendProfileActivity.class);
                    intent.putExtra("id", driver3.getUserId());
                    startActivity(intent);
                }
            });
        }

        return v;
    }

    /**
     * Throttles refreshes: with a data connection, a tap more than 60000 ms after the last network
     * refresh fetches data, and a sooner tap only shows the loading dialog for 3 seconds before
     * reloading local data. Example: a tap at t with prevRefresh 0 fetches and sets prevRefresh to
     * t; a tap at t + 30000 fails the check and takes the 3 second branch.
     */
    private void btnRefreshClick() {
        if (NetworkManager2.hasDataConnection()) {
            // allow refresh if at least 1 minute has past
            long now = System.currentTimeMillis();
            if (now > prevRefresh + 60000) {
                // prevRefresh is set before the fetch runs, so a failed fetch still starts the
                // one-minute wait.
                prevRefresh = now;
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        // onPreExecute and onPostExecute run on the UI thread, so the dialog and
                        // tryInitContent may touch views; only doInBackground runs off it.
                        showLoadingDialog();
                    }

                    protected Void doInBackground(Void... v) {
                        try {
                            User u = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
                            // Data is fetched only for a logged-in user; otherwise the task just
                            // reloads what is already in the database.
                            if (u != null && u.isLoggedIn()) {
                                ApplicationController.instance().getApiService().getAllCustomerData(false);
                            }
                        } catch (ApiException e) {
                            if (App.DEBUGGABLE) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    };

                    protected void onPostExecute(Void v) {
                        hideLoadingDialog();
                        tryInitContent();
                    };

                }
                .execute();

            } else {
                // too soon to refresh again: only show the loading dialog for 3 seconds
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        showLoadingDialog();
                    }

                    protected Void doInBackground(Void... v) {
                        try {
                            // An interrupted sleep just ends the wait early.
                            Thread.sleep(3000);
                        } catch (Exception e) {}
                        return null;
                    };

                    protected void onPostExecute(Void v) {
                        hideLoadingDialog();
                        // Even the throttled branch reloads, so a heat written to the database
                        // since the last tap is shown.
                        tryInitContent();
                    };
                }
                .execute();
            }
        } else {
            // Without a data connection neither branch runs and prevRefresh is left unchanged.
            showNoInternetDialog();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent, which is then passed to the
        // WeChat plugin; mHeatId is not re-read, so the heat shown stays the one chosen in
        // onCreate.
        setIntent(intent);
        _wechatPlugin.handleIntent(intent);
    }

}
