/*
 * Shows a ranking list filtered by three horizontal selectors: friends or all players, a time
 * period, and a best-times group. onCreate loads the data managers and the best-times groups, then
 * reads an optional query string from the intent's data URI to preselect filters before building
 * the UI. initHeader wires the stats tab bar, and initContent builds the list header and footer
 * and the selectors, then calls updateData. updateData keys a cache by the three selection
 * indexes: on a hit it renders the cached rankings, otherwise an AsyncTask fetches them from the
 * API service, stores them and renders whatever is cached for the selection current at that
 * moment. The footer containers flag an empty or failed result and a list that lacks the current
 * user.
 */
package be.obravia.smstiming.ui.stats.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import obravia.helper.FacebookHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.Res;
import obravia.view.HorizontalSelector;

import be.obravia.smstiming.data.datamanagers.BestTimesDM;
import be.obravia.smstiming.data.datamanagers.FacebookFriendDM;
import be.obravia.smstiming.data.datamanagers.UserDM;
import be.obravia.smstiming.data.models.FacebookFriend;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.data.models.track.BestTimes;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.view.DashboardActivity;
import be.obravia.smstiming.ui.stats.util.RankingAdapter;
import be.obravia.smstiming.ui.stats.util.RankingItem;
import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.util.TranslationHelper;
import be.obravia.smstiming.web.api.ApiException;
import be.obravia.smstiming.web.api.ApiExceptionType;
import be.obravia.smstiming.widget.PageHeader;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class RankingActivity extends DashboardActivity {

	private ImageView mBtnFriendsAllSliderLeft;
	private ImageView mBtnTimeSliderLeft;
	private ImageView mBtnBestTimesSliderLeft;
	private ImageView mBtnFriendsAllSliderRight;
	private ImageView mBtnTimeSliderRight;
	private ImageView mBtnBestTimesSliderRight;
	private ListView mListRanking;
	private HorizontalSelector mHSFriendsAll;
	private HorizontalSelector mHSTime;
	private HorizontalSelector mHSBestTimes;
	private View mHSCFriendsAll;
	private View mHSCBestTimes;
	private View mLoadingContainer;
	private View mNostatsContainer;
	private View mNotimesContainer;
	private View mHeaderView;
	private View mFooterView;
	private RankingAdapter mAdapter;
	private UserDM mUserDM;
	private BestTimesDM mBestTimesDM;
	private FacebookFriendDM mFacebookFriendDM;
	private User mMe;
	private Vector<FacebookFriend> mMeOnFacebook;
	/**
	 * Selector position i of the best-times filter maps to element i here; position size() is the
	 * extra 'All' entry.
	 */
	private Vector<BestTimes> mBestTimesGroups;
	/**
	 * Keyed "friendsAll,time,bestTimes", e.g. "0,3,2". It is written from doInBackground and read
	 * on the UI thread, hence the concurrent map.
	 */
	private ConcurrentHashMap<String, Vector<RankingItem>> mCache;
	private int mSelectedFriendsAll = 1; //0: friends, 1: all
	/**
	 * Index into the time selector: 0 today, 1 last week, 2 last month, 3 last six months (the
	 * default), 4 since the beginning.
	 */
	private int mSelectedTime = 3;
	/**
	 * With no groups it stays -1, and that -1 still goes into the cache key.
	 */
	private int mSelectedBestTimes = -1; //-1: not set, 'All' is selected later

	/* (non-Javadoc)
	 * @see be.obravia.smstiming.ui.dashboard.view.DashboardActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityType(false, true);
		setContentView("stats_activity_ranking");
		TrackerHelper.onCreate(self);

		mUserDM = ApplicationController.instance().getDatabaseManager().getUserDM();
		mFacebookFriendDM = ApplicationController.instance().getDatabaseManager().getFacebookFriendDM();
		mBestTimesDM = ApplicationController.instance().getDatabaseManager().getBestTimesDM();

		// Loaded before the intent is parsed, because a bestTimesGroupID parameter is matched
		// against these ids.
		mBestTimesGroups = mBestTimesDM.getAll();

		mCache = new ConcurrentHashMap<String, Vector<RankingItem>>();

		// Unknown parameter names and unrecognised period values are ignored and keep the
		// defaults. An unmatched group id leaves -1, and if several groups share the id, the last
		// match wins.
		if (getIntent().getDataString() != null) {

			// URI.create throws IllegalArgumentException on a malformed data string. The query
			// pairs are decoded as UTF-8.
			List<NameValuePair> params = URLEncodedUtils.parse(URI.create(getIntent().getDataString()), "UTF-8");

			for (NameValuePair nameValuePair : params) {
				final String value = nameValuePair.getValue();
				if ("period".equals(nameValuePair.getName())) {
					if ("today".equals(value)) {
						mSelectedTime = 0; //Today 
					} else if ("lastweek".equals(value)) {
						mSelectedTime = 1; //last week
					} else if ("lastmonth".equals(value)) {
						mSelectedTime = 2; //last month
					} else if ("sixmonths".equals(value)) {
						mSelectedTime = 3; //last 6 months
					} else if ("always".equals(value)) {
						mSelectedTime = 4; //Since the beginning
					}
				} else if ("bestTimesGroupID".equals(nameValuePair.getName())) {
					int groupCount = mBestTimesGroups.size();
					for (int i = 0; i < groupCount; i++)
						if (mBestTimesGroups.get(i).getId().equals(value))
							mSelectedBestTimes = i;
				} else if ("range".equals(nameValuePair.getName())) {
					// Any range value other than "all", including an empty one, selects friends
					// only.
					if ("all".equals(value))
						mSelectedFriendsAll = 1;
					else
						mSelectedFriendsAll = 0;
				}
			}

		}

		// Must run after parsing, since initContent passes the parsed indexes to setSelection.
		initHeader();
		initContent();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		TrackerHelper.onStart("/stats/ranking");
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		TrackerHelper.onStop();
		
	}


	/**
	 * The other two tab buttons start their sibling activity with CLEAR_TOP and no transition,
	 * then finish this one, so switching tabs replaces the screen instead of stacking it. The
	 * ranking button gets no listener because it is the current screen.
	 */
	private void initHeader() {
		PageHeader pageHeader = (PageHeader) findViewById("page_header");
		pageHeader.setText(getString("SLSTATISTICS"));

		Button b = (Button) findViewById("tabbar_btn_mystats");
		b.setText(b.getText().toString().toUpperCase());
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(self, MyStatsActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}

		});
		b = (Button) findViewById("tabbar_btn_races");
		b.setText(b.getText().toString().toUpperCase());
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(self, RacesActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}

		});
		b = (Button) findViewById(Res.id("tabbar_btn_ranking"));
		b.setText(b.getText().toString().toUpperCase());
	}

	/**
	 * The header (selectors, loading view) and footer (empty-state views) are added as
	 * non-selectable list items. Nothing after the current-user check runs when there is no user,
	 * so mAdapter stays null and no ranking is loaded.
	 */
	private void initContent() {
		mListRanking = (ListView) findViewById("listRanking");
		mHeaderView = LayoutInflater.from(self).inflate(Res.layout("stats_include_rankinglist_header"), mListRanking, false);
		mListRanking.addHeaderView(mHeaderView, null, false);
		mFooterView = LayoutInflater.from(self).inflate(Res.layout("stats_include_rankinglist_footer"), mListRanking, false);
		mListRanking.addFooterView(mFooterView, null, false);
		mNostatsContainer = mFooterView.findViewById(Res.id("nostats_container"));
		mNotimesContainer = mFooterView.findViewById(Res.id("notimes_container"));
		TextView txt = (TextView)mNotimesContainer.findViewById(Res.id("txtNoStats"));
		txt.setText(TranslationHelper.getTranslation("SLMOBILENOSTATS"));
		
		// Header
		mHSCFriendsAll = mHeaderView.findViewById(Res.id("hscFriendsAll"));
		mHSCBestTimes = mHeaderView.findViewById(Res.id("hscBestTimes"));

		mHSFriendsAll = (HorizontalSelector) mHeaderView.findViewById(Res.id("hsFriendsAll"));
		mHSTime = (HorizontalSelector) mHeaderView.findViewById(Res.id("hsTime"));
		mHSBestTimes = (HorizontalSelector) mHeaderView.findViewById(Res.id("hsBestTimes"));

		mBtnFriendsAllSliderLeft = (ImageView) mHeaderView.findViewById(Res.id("btnFriendsAllSliderLeft"));
		mBtnTimeSliderLeft = (ImageView) mHeaderView.findViewById(Res.id("btnTimeSliderLeft"));
		mBtnBestTimesSliderLeft = (ImageView) mHeaderView.findViewById(Res.id("btnBestTimesSliderLeft"));
		mBtnFriendsAllSliderRight = (ImageView) mHeaderView.findViewById(Res.id("btnFriendsAllSliderRight"));
		mBtnTimeSliderRight = (ImageView) mHeaderView.findViewById(Res.id("btnTimeSliderRight"));
		mBtnBestTimesSliderRight = (ImageView) mHeaderView.findViewById(Res.id("btnBestTimesSliderRight"));

		mLoadingContainer = mHeaderView.findViewById(Res.id("loadingContainer"));

		mMe = mUserDM.getCurrentUser();
		if (mMe != null) {

			// Facebook filter
			mMeOnFacebook = mFacebookFriendDM.getAll();
			// When hidden, mSelectedFriendsAll keeps its default or intent value and still feeds
			// the cache key and the request.
			if (mMeOnFacebook == null || mMeOnFacebook.isEmpty()) {
				mHSCFriendsAll.setVisibility(View.GONE);
			} else {
				mHSFriendsAll.setAdapter(new HorizontalSelector.HorizontalSelectorAdapter() {

					@Override
					public View getView(int position, ViewGroup parent) {
						TextView txt = (TextView) LayoutInflater.from(self).inflate(Res.layout("general_listitem_horizontalselector"), parent, false);
						switch (position) {
						case 1:
							txt.setText(getString("SLALL"));
							break;
						default:
							txt.setText(getString("SLFRIENDSBUTTON").toUpperCase());
							break;
						}
						return txt;
					}

					@Override
					public int getCount() {
						return 2;
					}
				});
				mHSFriendsAll.setListener(new HorizontalSelector.HorizontalSelectorListener() {

					@Override
					public void onSelectionChanged(int position) {
						mSelectedFriendsAll = position;
						// Alpha 100 dims the arrow at an end of the range: position 0 dims the
						// left arrow, position 1 the right.
						mBtnFriendsAllSliderLeft.setAlpha((position != 0 ? 255 : 100));
						mBtnFriendsAllSliderRight.setAlpha((position != 1 ? 255 : 100));
						updateData();
					}
				});
				mHSFriendsAll.setSelection(mSelectedFriendsAll);
				// The arrows are set explicitly here so they match the initial selection.
				mBtnFriendsAllSliderLeft.setAlpha((mSelectedFriendsAll != 0 ? 255 : 100));
				mBtnFriendsAllSliderRight.setAlpha((mSelectedFriendsAll != 1 ? 255 : 100));
			}

			// Time filter
			mHSTime.setAdapter(new HorizontalSelector.HorizontalSelectorAdapter() {

				@Override
				public View getView(int position, ViewGroup parent) {
					TextView txt = (TextView) LayoutInflater.from(self).inflate(Res.layout("general_listitem_horizontalselector"), parent, false);
					switch (position) {
					case 1:
						txt.setText(getString("SLDATERANGELASTWEEK"));
						break;
					case 2:
						txt.setText(getString("SLDATERANGELASTMONTH"));
						break;
					case 3:
						txt.setText(getString("SLDATERANGESIXMONTHS"));
						break;
					case 4:
						txt.setText(getString("SLDATERANGEALWAYS"));
						break;
					default:
						txt.setText(getString("SLDATERANGETODAY"));
						break;
					}
					return txt;
				}

				@Override
				public int getCount() {
					return 5;
				}
			});
			mHSTime.setListener(new HorizontalSelector.HorizontalSelectorListener() {

				@Override
				public void onSelectionChanged(int position) {
					mSelectedTime = position;
					mBtnTimeSliderLeft.setAlpha((position != 0 ? 255 : 100));
					// The right arrow dims at position 4, the last of the five entries.
					mBtnTimeSliderRight.setAlpha((position != 4 ? 255 : 100));
					updateData();
				}
			});
			mHSTime.setSelection(mSelectedTime);
			mBtnTimeSliderLeft.setAlpha((mSelectedTime != 0 ? 255 : 100));
			mBtnTimeSliderRight.setAlpha((mSelectedTime != 4 ? 255 : 100));

			// Besttimes filter
			if (mBestTimesGroups.size() == 0) {
				mHSCBestTimes.setVisibility(View.GONE);
			} else {
				mHSBestTimes.setAdapter(new HorizontalSelector.HorizontalSelectorAdapter() {

					@Override
					public View getView(int position, ViewGroup parent) {
						TextView txt = (TextView) LayoutInflater.from(self).inflate(Res.layout("general_listitem_horizontalselector"), parent, false);
						// Positions below the group count show that group's name; the final
						// position shows 'All'.
						if (position < mBestTimesGroups.size())
							txt.setText(mBestTimesGroups.get(position).getName());
						else
							txt.setText(getString("SLALL"));

						return txt;
					}

					@Override
					public int getCount() {
						return mBestTimesGroups.size() + 1;
					}
				});
				mHSBestTimes.setListener(new HorizontalSelector.HorizontalSelectorListener() {

					@Override
					public void onSelectionChanged(int position) {
						mSelectedBestTimes = position;
						mBtnBestTimesSliderLeft.setAlpha((position != 0 ? 255 : 100));
						mBtnBestTimesSliderRight.setAlpha((position != mBestTimesGroups.size() ? 255 : 100));
						updateData();
					}
				});
				if (mSelectedBestTimes == -1)
					mSelectedBestTimes = mBestTimesGroups.size(); //Select 'All' by default
				mHSBestTimes.setSelection(mSelectedBestTimes);
				mBtnBestTimesSliderLeft.setAlpha((mSelectedBestTimes != 0 ? 255 : 100));
				mBtnBestTimesSliderRight.setAlpha((mSelectedBestTimes != mBestTimesGroups.size() ? 255 : 100));
			}

			// ListView
			mAdapter = new RankingAdapter(self);
			mListRanking.setAdapter(mAdapter);

			// Initial load for the starting selection.
			updateData();
		}

	}

	/**
	 * Clears the list and shows the loading view first, so stale rankings never sit beside a
	 * pending request.
	 */
	private void updateData() {
		mAdapter.setData(null);
		mLoadingContainer.setVisibility(View.VISIBLE);
		mNostatsContainer.setVisibility(View.GONE);
		mNotimesContainer.setVisibility(View.GONE);
		final String key = mSelectedFriendsAll + "," + mSelectedTime + "," + mSelectedBestTimes;
		if (mCache.containsKey(key)) {
			mLoadingContainer.setVisibility(View.GONE);
			Vector<RankingItem> rankings = mCache.get(key);
			mAdapter.setData(rankings);
			mNostatsContainer.setVisibility(View.GONE);
			mNotimesContainer.setVisibility(View.GONE);
			// An empty list shows the no-stats container. Otherwise every item is scanned for the
			// current user's id, and if none matches, the notimes container is shown.
			if(rankings.size() == 0){
				mNostatsContainer.setVisibility(View.VISIBLE);
			}
			else{
				String myId = mMe.getId();
				boolean found = false;
				
				for(RankingItem ri : rankings){
					found |= myId.equals(ri.getCustomerId());
				}
				if (!found)
					mNotimesContainer.setVisibility(View.VISIBLE);
			}
		} else {

			// Only a cache miss reaches this task. Failed requests are never cached, so
			// reselecting the same filters retries.
			new AsyncTask<Void, Void, AsyncTaskResult<Vector<RankingItem>>>() {
				@Override
				protected AsyncTaskResult<Vector<RankingItem>> doInBackground(Void... params) {
					try {
						boolean friendsOnly = false;
						String date = null;
						final String bestTimesGroupId;

						// The selections are read once, so the request parameters and the cache
						// key written below describe the same selection even if the user changes
						// it meanwhile.
						final int selectedFriendsAll = mSelectedFriendsAll;
						final int selectedTime = mSelectedTime;
						final int selectedBestTimes = mSelectedBestTimes;

						// Periods start at 07:00 local time: minutes and seconds are zeroed, and
						// before 07:00 the day before is used. At 05:30, for example, the start
						// becomes 07:00 of the previous day.
						final Date d = new Date();
						d.setMinutes(0);
						d.setSeconds(0);
						if (d.getHours() < 7) //Before 7:00, use yesterday's date
							d.setTime(d.getTime() - (24 * 60 * 60 * 1000));
						d.setHours(7);
						switch (selectedTime) {
						case 1: //Last week
							// 7*24*60*60*1000 = 604,800,000, which still fits in an int.
							d.setTime(d.getTime() - (7 * 24 * 60 * 60 * 1000));
							break;
						case 2: //Last month
							// Date is lenient, so going back from January rolls into December of
							// the previous year.
							d.setMonth(d.getMonth() - 1);
							break;
						case 3: //Last 6 months
							d.setMonth(d.getMonth() - 6);
							break;
						case 0: //Today 
							break;
						default: //Since the beginning
							// One millisecond after the epoch, then set to 07:00, so no ranking is
							// excluded by date.
							d.setTime(1);
							d.setHours(7);
							break;
						}

						// Android's hh is the 12-hour field; 07 prints as "07", so the time part
						// is always "07:00:00".
						date = DateFormat.format("yyyy-MM-dd hh:mm:ss", d).toString();

						// A friends-only ranking is requested only with a valid Facebook session;
						// otherwise all players are ranked even if "friends" is selected.
						if (FacebookHelper.facebook.isSessionValid() && selectedFriendsAll == 0)
							friendsOnly = true;

						// Null means every group. The size check also keeps a -1 selection from
						// reaching get() when there are no groups.
						if (mBestTimesGroups.size() != 0 && selectedBestTimes != mBestTimesGroups.size())
							bestTimesGroupId = mBestTimesGroups.get(selectedBestTimes).getId();
						else
							bestTimesGroupId = null;

						Vector<RankingItem> rankings = ApplicationController.instance().getApiService().getRanking(date, friendsOnly, bestTimesGroupId);
						mCache.put(selectedFriendsAll + "," + selectedTime + "," + selectedBestTimes, rankings);
						return new AsyncTaskResult<Vector<RankingItem>>(rankings);
					} catch (Exception e) {
						return new AsyncTaskResult<Vector<RankingItem>>(e);
					}
				}

				@Override
				protected void onPostExecute(AsyncTaskResult<Vector<RankingItem>> result) {
					Vector<RankingItem> rankings = result.getResult();
					if (rankings != null) {
						// The key is rebuilt from the current selection. If the user has moved to
						// a filter that is not cached yet, nothing is shown and the loading view
						// stays until that filter's own task finishes.
						final String key = mSelectedFriendsAll + "," + mSelectedTime + "," + mSelectedBestTimes;
						if (mCache.containsKey(key)) {
							mLoadingContainer.setVisibility(View.GONE);
							// the selection's own rankings, maybe not this request's
							rankings = mCache.get(key);
							mAdapter.setData(rankings);
							mNostatsContainer.setVisibility(View.GONE);
							mNotimesContainer.setVisibility(View.GONE);
							if(rankings.size() == 0){
								mNostatsContainer.setVisibility(View.VISIBLE);
							}
							else{
								String myId = mMe.getId();
								boolean found = false;
								
								for(RankingItem ri : rankings){
									found |= myId.equals(ri.getCustomerId());
								}
								if (!found)
									mNotimesContainer.setVisibility(View.VISIBLE);
							}
						}
					} else {
						mLoadingContainer.setVisibility(View.GONE);
						mNostatsContainer.setVisibility(View.GONE);
						mNotimesContainer.setVisibility(View.GONE);
						// The class is compared exactly, so a subclass of ApiException falls
						// through to the no-stats branch. A missing connection or a socket timeout
						// inside the ApiException opens the no-internet dialog; any other error
						// shows the no-stats container.
						if (result.getError().getClass() == ApiException.class) {
							ApiException apiException = (ApiException) result.getError();
							if (apiException.getExceptionType() == ApiExceptionType.NoInternetConnection)
								showNoInternetDialog();
							else if (apiException.getInnerException() != null && apiException.getInnerException().getClass() == SocketTimeoutException.class)
								showNoInternetDialog();
							else 
								mNostatsContainer.setVisibility(View.VISIBLE);
						} else 
							mNostatsContainer.setVisibility(View.VISIBLE);
					}
				}
			}.execute();
		}
	}
}
