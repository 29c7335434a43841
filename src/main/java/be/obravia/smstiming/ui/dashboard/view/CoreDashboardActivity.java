/*
 * Hosts a screen's content beneath a dashboard held in a SlidingDrawer, whose open state shows
 * paged dashboard content with a ViewAnimator header that slides in and out and follows the
 * pager's page. onCreate wires the header, pager and animators, and onResume attaches the drawer
 * listeners. The first window focus uses zero-length animations to put the drawer in its starting
 * position, and later animations run at 300 ms. mStateCurrent ties these together: it is chosen
 * from the launching intent or setActivityType, becomes STATE_INITIALIZED in onDrawerClosed, and
 * becomes STATE_CLOSING when openActivity defers a launch until the drawer closes.
 */
package be.obravia.smstiming.ui.dashboard.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.ViewAnimator;

import obravia.util.Res;
import obravia.view.CustomViewPager;
import obravia.view.CustomViewPagerCircleIndicator;

import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.dashboard.util.DashboardHandler;
import be.obravia.smstiming.ui.dashboard.util.DashboardPagesAdapter;
import be.obravia.smstiming.ui.general.STActivity;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.sms.timing.wcplugin.WCMessageBuilder;
import com.sms.timing.wcplugin.WCPlugin;

public class CoreDashboardActivity extends STActivity implements
		SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener {

	/**
	 * Both header animations run 300 ms once initialized; the close duration also sets how long
	 * onDrawerClosed waits before starting a deferred intent.
	 */
	private static final int HEADER_ANIMATION_DURATION_CLOSE = 300;
	private static final int HEADER_ANIMATION_DURATION_OPEN = 300;

	/**
	 * STATE_INITIALIZING_OPENED, set when launched with INTENT_FROM_DASHBOARD true, closes the
	 * drawer instantly on first focus; STATE_INITIALIZING_CLOSED opens it instantly. Either
	 * becomes STATE_INITIALIZED in onDrawerClosed, and STATE_CLOSING is set only by openActivity.
	 */
	public static final int STATE_INITIALIZING_OPENED = 1;
	public static final int STATE_INITIALIZING_CLOSED = 2;
	public static final int STATE_INITIALIZED = 3;
	public static final int STATE_CLOSING = 4;

	private int mStateCurrent;
	/**
	 * startActivity sets this extra true on any intent lacking it, so a dashboard activity it
	 * launches starts in STATE_INITIALIZING_OPENED.
	 */
	public static final String INTENT_FROM_DASHBOARD = "fromDashboard";
	/**
	 * mStateHasHistory changes what Back does; mStateBackPressed tells onDrawerOpened that the
	 * open came from Back rather than a swipe.
	 */
	private boolean mStateHasHistory = false;
	private boolean mStateBackPressed = false;

	/**
	 * Only stored here; onDrawerOpened shows the button when the plugin is available and wires its
	 * click, so it must be set before the drawer opens.
	 */
	public void setWeChatButton(Button aValue) {
		mWeChatButton = aValue;
	}

	private Button mWeChatButton = null;
	private WCPlugin mWeChatPlugin = null;

	private FrameLayout mContentFrame;
	private ProgressBar mContentProgressBar;
	private ViewAnimator mHeaderView;
	private RelativeLayout.LayoutParams mHeaderViewLayoutParams;
	private View mHeaderContainer;
	private SlidingDrawer mDashboardDrawer;
	private ImageButton mHandleView;
	private View mHandlePlaceholderView;

	private View.OnTouchListener mHeaderTouchListener;

	private MediaPlayer mDashboardMediaPlayer = null;

	private DashboardPagesAdapter mDashboardViewPagerAdapter;
	private CustomViewPager mDashboardViewPager;
	private CustomViewPagerCircleIndicator mDashboardViewPagerIndicator;
	
	private Intent mStateClosingIntent;
	/**
	 * Orientation requested when onCreate ran, restored by onDashboardHidden after
	 * onDashboardVisible has locked it to NOSENSOR.
	 */
	private int mContentOrientationPreference;

	private DashboardHandler mDashboardHandler;

	/**
	 * Zero until the first animation frame reads the laid-out header height, then cached.
	 */
	private int mHeaderViewHeight = 0;
	private int mHandleResourceClosed = 0;
	private int mHandleResourceOpened = 0;

	private ValueAnimator mHeaderAnimatorOpen;
	private ValueAnimator mHeaderAnimatorClose;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The frame layout goes through super because this class's setContentView inflates into
		// the content frame, which does not exist yet.
		super.setContentView(Res.layout("dashboard_activity_dashboard"));

		mStateCurrent = getIntent().getBooleanExtra(INTENT_FROM_DASHBOARD,
				false) ? STATE_INITIALIZING_OPENED : STATE_INITIALIZING_CLOSED;

		mWeChatPlugin = new WCPlugin(this);
		mContentOrientationPreference = getRequestedOrientation();
		mHandleResourceClosed = Res.drawable("bg_slidebar");
		mHandleResourceOpened = Res.drawable("bg_slidebar_down");

		mDashboardHandler = new DashboardHandler();

		// header
		mHeaderView = (ViewAnimator) findViewById("dashboard_header_viewanimator");
		mHeaderViewLayoutParams = (RelativeLayout.LayoutParams) mHeaderView.getLayoutParams();
		mHeaderContainer = findViewById("dashboard_header_container");
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// One header child per dashboard page, in page order, so the displayed child index can
		// match the pager position.
		for (int i = 0; i < mDashboardHandler.getCount(); i++) {
			mHeaderView.addView(mDashboardHandler.getDashboardHeader(i,
					getLayoutInflater()), i, params);
		}

		// handle
		mHandleView = (ImageButton) findViewById("dashboard_handle");
		mHandlePlaceholderView = findViewById("dashboard_bottom_placeholder");

		// view pager
		mDashboardViewPager = (CustomViewPager) findViewById("dashboard_content_viewpager");
		mDashboardViewPagerIndicator = (CustomViewPagerCircleIndicator) findViewById("dashboard_content_viewpagerindicator");
		mDashboardViewPagerAdapter = new DashboardPagesAdapter(this,
				getSupportFragmentManager(), getClass(), mDashboardHandler);
		mDashboardViewPager.setAdapter(mDashboardViewPagerAdapter);

		final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionProgress,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Storing the position in ApplicationController lets the next dashboard activity
				// reopen on the same page.
				ApplicationController.instance().setDashboardPosition(position);
				// animate the header to the right page
				int currentViewPagerPosition = mHeaderView
						.getDisplayedChild();
				// Steps the header one child at a time until it matches; displayed child 0 and
				// position 2 call showNext twice. The outer checks keep each do-while from
				// stepping when the positions are already equal.
				if (currentViewPagerPosition < position) {
					do {
						mHeaderView.showNext();
					} while (mHeaderView.getDisplayedChild() < position);
				}

				if (currentViewPagerPosition > position) {
					do {
						mHeaderView.showPrevious();
					} while (mHeaderView.getDisplayedChild() > position);
				}
			}
		};
		mDashboardViewPagerIndicator.setViewPager(mDashboardViewPager);
		// The listener goes to the indicator, which is itself registered on the pager.
		mDashboardViewPagerIndicator.setOnPageChangeListener(onPageChangeListener);
		mDashboardViewPager.addOnPageChangeListener(mDashboardViewPagerIndicator);
		mDashboardViewPagerIndicator.setSelectedFillColor(mDashboardHandler.getIndicatorSelectedColor());
		mDashboardViewPagerIndicator.setUnselectedFillColor(mDashboardHandler.getIndicatorUnselectedColor());
		
		if (mDashboardHandler.getCount() == 1)
			mDashboardViewPagerIndicator.setVisibility(View.GONE);
		
		mDashboardViewPager.setCurrentItem(ApplicationController.instance()
				.getDashboardPosition());

		// Page 0 is the pager's starting page, so selecting it may not be reported; calling the
		// listener directly still stores the position and aligns the header.
		if (ApplicationController.instance().getDashboardPosition() == 0)
			onPageChangeListener.onPageSelected(0);

		// animator
		mHeaderAnimatorOpen = ObjectAnimator.ofFloat(1.0f, 0.0f);
		mHeaderAnimatorOpen.setInterpolator(new OvershootInterpolator());
		mHeaderAnimatorOpen.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float val = (Float) animation.getAnimatedValue();

				// Read lazily because getHeight returns 0 before layout.
				if (mHeaderViewHeight == 0)
					mHeaderViewHeight = mHeaderView.getHeight();

				mHeaderViewLayoutParams.topMargin = 0
						- (int) (mHeaderViewHeight * val);
				mHeaderView.setLayoutParams(mHeaderViewLayoutParams);
			}
		});

		mHeaderAnimatorClose = ObjectAnimator.ofFloat(0.0f, 1.0f);
		mHeaderAnimatorClose.setInterpolator(new AnticipateInterpolator());
		mHeaderAnimatorClose.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float val = (Float) animation.getAnimatedValue();

				if (mHeaderViewHeight == 0)
					mHeaderViewHeight = mHeaderView.getHeight();

				mHeaderViewLayoutParams.topMargin = 0
						- (int) (mHeaderViewHeight * val);

				mHeaderView.setLayoutParams(mHeaderViewLayoutParams);
			}
		});

		// bottom - touch events foward to button
		mHeaderTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Rect mHandleViewHitRect = new Rect();
				mHandleView.getHitRect(mHandleViewHitRect);

				event.setLocation(mHandleViewHitRect.left,
						mHandleViewHitRect.top);

				return mHandleView.onTouchEvent(event);
			}
		};
		mHeaderView.setOnTouchListener(mHeaderTouchListener);

		// content
		mContentFrame = (FrameLayout) findViewById("dashboard_activity_content");
		mContentProgressBar = (ProgressBar) findViewById("dashboard_activity_content_progressbar");
		// Shown only by openActivity while a deferred launch waits.
		mContentProgressBar.setVisibility(ProgressBar.GONE);
	}

	/**
	 * play true creates a player for the resource; false releases and drops it. playSound starts
	 * it on drawer events, ignoring player exceptions.
	 */
	public void setDashboardSound(int soundresource, boolean play) {
		if (play) {
			mDashboardMediaPlayer = MediaPlayer.create(this, soundresource);
		} else {
			if (mDashboardMediaPlayer != null) {
				try {
					mDashboardMediaPlayer.release();
				} catch (Exception ex) {
				}
			}
			mDashboardMediaPlayer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The header container stays hidden until the drawer is first dragged, so the instant
		// close done on first focus is not seen.
		if (mStateCurrent == STATE_INITIALIZING_OPENED)
			mHeaderContainer.setVisibility(View.INVISIBLE);

		mDashboardDrawer = (SlidingDrawer) findViewById("dashboard_drawer");
		mDashboardDrawer.setOnDrawerOpenListener(this);
		mDashboardDrawer.setOnDrawerCloseListener(this);

		mDashboardDrawer
				.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
					@Override
					public void onScrollStarted() {
						// On a drag the container is sized to the header and shown, and the touch
						// forwarding and clickability removed on close are restored.
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHeaderContainer
								.getLayoutParams();
						params.height = mHeaderView.getHeight();
						mHeaderContainer.setLayoutParams(params);

						mHeaderView.setOnTouchListener(mHeaderTouchListener);
						mHeaderView.setClickable(true);
						mDashboardHandler.setDashboardHeaderClickable(
								mHeaderView.getDisplayedChild(),
								mHeaderView.getCurrentView(), true);

						mHeaderContainer.setVisibility(View.VISIBLE);
					}

					@Override
					public void onScrollEnded() {

					}
				});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces getIntent so later reads see the new intent, then lets the WeChat plugin handle
		// it.
		setIntent(intent);
		mWeChatPlugin.handleIntent(intent);
	}

	@Override
	public void onDrawerClosed() {
		// The first close from STATE_INITIALIZING_CLOSED replaces the 0 ms durations set on first
		// focus with 300 ms ones.
		if (mStateCurrent == STATE_INITIALIZING_OPENED) {
			// do nothing
		} else if (mStateCurrent == STATE_INITIALIZING_CLOSED) {
			mHeaderAnimatorOpen.setDuration(HEADER_ANIMATION_DURATION_OPEN);
			mHeaderAnimatorClose.setDuration(HEADER_ANIMATION_DURATION_CLOSE);

			mStateCurrent = STATE_INITIALIZED;
		}

		mHandleView.setImageResource(mHandleResourceClosed);
		mHeaderAnimatorClose.start();

		mHeaderView.setOnTouchListener(null);
		mHeaderView.setClickable(false);
		mDashboardHandler.setDashboardHeaderClickable(
				mHeaderView.getDisplayedChild(),
				mHeaderView.getCurrentView(), false);

		if (mStateCurrent == STATE_CLOSING) {

			// Waits the close-animation time on a background thread so the header finishes sliding
			// out first. Setting the extra false when absent stops startActivity tagging it true,
			// so a dashboard activity started here begins in STATE_INITIALIZING_CLOSED; setFlags
			// replaces any caller flags with CLEAR_TOP.
			new Thread() {
				public void run() {
					try {
						sleep(HEADER_ANIMATION_DURATION_CLOSE);
					} catch (Exception ex) {

					}

					if (!mStateClosingIntent.hasExtra(INTENT_FROM_DASHBOARD)) {
						mStateClosingIntent.putExtra(INTENT_FROM_DASHBOARD,
								false);
					}

					mStateClosingIntent
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mStateClosingIntent);
				}
			}.start();
		} else if (mStateCurrent == STATE_INITIALIZING_OPENED) {
			mHeaderAnimatorOpen.setDuration(HEADER_ANIMATION_DURATION_OPEN);
			mHeaderAnimatorClose.setDuration(HEADER_ANIMATION_DURATION_CLOSE);

			mStateCurrent = STATE_INITIALIZED;
		} else
			onDashboardHidden();

		// Both initializing states reach STATE_INITIALIZED earlier in this call, so the first
		// close plays the sound too.
		if (mStateCurrent == STATE_INITIALIZED
				|| mStateCurrent == STATE_CLOSING)
			playSound();
	}

	@Override
	public void onDrawerOpened() {
		// The direct call from onWindowFocusChanged in STATE_INITIALIZING_OPENED skips hooks,
		// sound and orientation lock, and only sets the handle image and header. A Back-triggered
		// open clears the flag and skips onDashboardShownBySwipe, as onBackPressed already called
		// onDashboardShownByBack.
		if (mStateCurrent != STATE_INITIALIZING_OPENED) {
			if (mStateBackPressed) {
				mStateBackPressed = false;
			} else
				onDashboardShownBySwipe();

			if (mStateCurrent == STATE_INITIALIZED
					|| mStateCurrent == STATE_CLOSING) {
				playSound();
				onDashboardVisible();
			}
		}

		mHandleView.setImageResource(mHandleResourceOpened);
		mHeaderAnimatorOpen.start();

		if (mWeChatButton != null) {
			mWeChatButton.setVisibility(mWeChatPlugin.isAvailable() ? View.VISIBLE : View.GONE);
			mWeChatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mWeChatPlugin.send(WCMessageBuilder.appStoreBuilder().toFriend());
				}
			});
		}
	}
	
	public void onDashboardVisible() {
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}
	
	public void onDashboardHidden() {
		super.setRequestedOrientation(mContentOrientationPreference);
	}

	/**
	 * Empty hooks for subclasses: focus gained, dashboard opened by Back, and any other open
	 * reported to onDrawerOpened outside STATE_INITIALIZING_OPENED.
	 */
	public void onDashboardReceivedFocus() {
	}

	public void onDashboardShownByBack() {
	}

	public void onDashboardShownBySwipe() {
	}

	/**
	 * Puts the layout inside the content frame, leaving the dashboard around it; mContentFrame is
	 * set in onCreate, so call this only after super.onCreate.
	 */
	public void setContentView(int layoutResID) {

		View v = getLayoutInflater().inflate(layoutResID, mContentFrame, false);
		mContentFrame.addView(v);
	}
	
	public void setContentView(String layoutResId) {
		setContentView(Res.layout(layoutResId));
	}

	/**
	 * Overrides the state taken from the intent and must run before first window focus to change
	 * start-up. dashboardClosed true gives STATE_INITIALIZING_OPENED; false opens the drawer on
	 * focus and locks orientation now. Without history, ApplicationController finishes the history
	 * activities.
	 */
	public void setActivityType(boolean hasHistory,
			boolean dashboardClosed) {
		mStateHasHistory = hasHistory;
		mStateCurrent = dashboardClosed ? STATE_INITIALIZING_OPENED
				: STATE_INITIALIZING_CLOSED;

		if (!mStateHasHistory)
			ApplicationController.instance().finishHistoryActivities();

		if (!dashboardClosed)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Setup runs only while an initializing state remains; afterwards only the hook runs.
		// STATE_INITIALIZING_OPENED invokes the drawer callbacks directly with 0 ms animations,
		// placing the header closed and setting STATE_INITIALIZED before closing the drawer.
		// STATE_INITIALIZING_CLOSED opens the drawer and waits for the first close.
		if (hasFocus) {

			if (mStateCurrent == STATE_INITIALIZING_OPENED) {
				mHeaderAnimatorOpen.setDuration(0);
				mHeaderAnimatorClose.setDuration(0);
				onDrawerOpened();
				onDrawerClosed();
				mDashboardDrawer.close();
			} else if (mStateCurrent == STATE_INITIALIZING_CLOSED) {
				mStateCurrent = STATE_INITIALIZING_CLOSED;
				mHeaderAnimatorOpen.setDuration(0);
				mHeaderAnimatorClose.setDuration(0);
				mDashboardDrawer.open();
			}
			
			onDashboardReceivedFocus();
		}
	}

	public void hideDashboard() {
		// The drawer is assigned in onResume, so it can still be null before that.
		if (mDashboardDrawer != null && mDashboardDrawer.isOpened()) {
			mDashboardDrawer.close();
		}
	}

	private void playSound() {
		if (mDashboardMediaPlayer != null) {
			try {
				mDashboardMediaPlayer.start();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mDashboardMediaPlayer != null) {
			try {
				mDashboardMediaPlayer.release();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onBackPressed() {

		// Without history, Back on the open dashboard finishes every activity, otherwise it opens
		// the dashboard. With history, Back closes an open dashboard, otherwise it finishes this
		// activity.
		if (!mStateHasHistory) {
			if (mDashboardDrawer.isOpened()) {
				ApplicationController.instance().finishAllActivities();
				finish();
			} else {
				mDashboardDrawer.animateOpen();

				mStateBackPressed = true;
				onDashboardShownByBack();
			}
		} else {
			if (mDashboardDrawer.isOpened()) {
				mDashboardDrawer.animateClose();
			} else
				finish();
		}
	}

	public void animateOpen() {
		mDashboardDrawer.animateOpen();
	}

	public void animateClose() {
		mDashboardDrawer.animateClose();
	}

	/**
	 * With the dashboard open the launch is deferred: the state and intent are saved, the progress
	 * bar replaces the content, and onDrawerClosed starts the intent on seeing STATE_CLOSING.
	 * Otherwise it starts at once with CLEAR_TOP.
	 */
	public void openActivity(Intent intent) {
		if (mDashboardDrawer.isOpened()) {
			mStateCurrent = STATE_CLOSING;
			mStateClosingIntent = intent;

			mContentFrame.setVisibility(View.GONE);
			mContentProgressBar.setVisibility(View.VISIBLE);

			mDashboardDrawer.animateOpen();
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Only an intent without the extra is tagged, so the false set in onDrawerClosed survives.
		if (!intent.hasExtra(INTENT_FROM_DASHBOARD)) {
			intent.putExtra(INTENT_FROM_DASHBOARD, true);
		}

		super.startActivity(intent);
	}

	/**
	 * The header stays in layout but invisible while drawer and placeholder are removed;
	 * allowDashboardVisible reverses this, leaving the placeholder invisible rather than gone.
	 */
	public void disallowDashboardVisible() {
		mHeaderView.setVisibility(ViewAnimator.INVISIBLE);
		mDashboardDrawer.setVisibility(SlidingDrawer.GONE);
		mHandlePlaceholderView.setVisibility(View.GONE);
	}

	public void allowDashboardVisible() {
		mDashboardDrawer.setVisibility(SlidingDrawer.VISIBLE);
		mHandlePlaceholderView.setVisibility(View.INVISIBLE);
		mHeaderView.setVisibility(ViewAnimator.VISIBLE);
	}

	public boolean isDashboardVisible() {
		// Valid only after onResume has looked up the drawer.
		return this.mDashboardDrawer.isOpened();
	}
	protected int GetCurrentState(){
		return mStateCurrent;
	}
}
