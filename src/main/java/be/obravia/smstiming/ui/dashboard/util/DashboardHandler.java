/*
 * Builds and caches the single page of the dashboard. The page is a panel of uppercase navigation
 * buttons that open activities through the inherited openActivity, plus an inbox badge that
 * follows the unread message count, booking and driver display buttons switched on or off by XML
 * configuration, and a Facebook invite panel. getDashboardView inflates the page once through
 * createDashboard and returns that same instance on every later call. setHasConnectionStatus only
 * changes anything after that first build. Whether the invite panel is closed is kept in a static
 * field, so it carries over to every handler created later in the same process.
 */
package be.obravia.smstiming.ui.dashboard.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import obravia.data.listeners.SimpleListener;
import obravia.helper.FacebookHelper;
import obravia.helper.XMLConfigHelper;
import obravia.helper.analytics.TrackerHelper;
import obravia.util.Res;

import be.obravia.smstiming.data.core.ListenerManager;
import be.obravia.smstiming.data.datamanagers.MessageDM;
import be.obravia.smstiming.data.models.track.Track;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.booking.BookingActivity;
import be.obravia.smstiming.ui.booking.BookingActivityBehavior;
import be.obravia.smstiming.ui.dashboard.view.CoreDashboardActivity;
import be.obravia.smstiming.ui.inbox.view.NewsListActivity;
import be.obravia.smstiming.ui.information.view.ProfileActivity;
import be.obravia.smstiming.ui.practical.view.PracticalListActivity;
import be.obravia.smstiming.ui.race.view.LiveActivity;
import be.obravia.smstiming.ui.registration.view.ChooseSignInTypeActivity;
import be.obravia.smstiming.ui.registration.view.FacebookLoginActivity;
import be.obravia.smstiming.ui.stats.view.MyStatsActivity;
import be.obravia.smstiming.ui.track.view.TrackActivity;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.sms.timing.display.DisplayActivityBehavior;
import com.sms.timing.display.Router;
import com.sms.timing.display.TracksFetcher;
import com.sms.timing.wcplugin.DashboardView;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The Dashboard Screen that is shown
 * 
 */
public class DashboardHandler extends AbstractDashboardHandler {

    /**
     * Cached page, null until the first getDashboardView call; setHasConnectionStatus does nothing
     * while it is still null.
     */
    private DashboardView m_dashboardFooterView;
    /**
     * Looked up once in the constructor and read each time the unread message count is needed for
     * the inbox badge.
     */
    private MessageDM mMessageDM;
    /**
     * Static, so once the user closes the invite panel, every dashboard built later in the same
     * process starts with the panel hidden, not just this instance.
     */
    private static boolean mInvitePanelClosed = false;

    /**
     * Looks the data manager up eagerly, so ApplicationController.instance() must already provide
     * a database manager when a handler is constructed.
     */
    public DashboardHandler() {
        mMessageDM = ApplicationController.instance().getDatabaseManager()
                .getMessageDM();
    }

    @Override
    public int getIndicatorSelectedColor() {
        return Color.BLACK;
    }

    @Override
    public int getIndicatorUnselectedColor() {

        // Black with alpha 102 of 255, about 40 percent opacity, so unselected indicators show as
        // translucent black beside the opaque black selected one.
        return Color.argb(102, 0, 0, 0);
    }

    /**
     * Gets the number of views
     * 
     * @see android.support.v4.view.PagerAdapter#getCount()
     * 
     * @return The number of fragments to be shown in the
     *         PageView/PageIndicator
     */
    @Override
    public int getCount() {
        // we only have 1 fragment
        return 1;
    }

    /**
     * Inflated with a null parent, so the layout root's params are not resolved against any
     * container, and a new header view is created on every call.
     */
    @Override
    public View getDashboardHeader(int position, LayoutInflater inflater) {
        // the header doesnt need to respond to click
        return inflater.inflate(
                Res.layout("dashboard_include_dashboardheader"), null);
    }

    /**
     * Left empty because this header has no click behaviour to turn on or off.
     */
    @Override
    public void setDashboardHeaderClickable(int position, View header,
            boolean enabled) {

    }

    /**
     * Once the view is cached, position and the other arguments have no further effect, so every
     * position returns the same DashboardView.
     */
    @Override
    public DashboardView getDashboardView(
            final CoreDashboardActivity dashboardActivity, final int position,
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        if (m_dashboardFooterView == null) {
            m_dashboardFooterView = createDashboard(dashboardActivity,
                    inflater, container, savedInstanceState);
        }
        return m_dashboardFooterView;
    }

    /**
     * The Boolean is unboxed at both uses, so passing null throws a NullPointerException, but only
     * once the dashboard exists.
     */
    public void setHasConnectionStatus(final Boolean aHasConnection) {
        if (m_dashboardFooterView != null) {
            Button btnInvite = (Button) m_dashboardFooterView
                    .findViewById(Res.id("btn_invite_friends"));
            // Invitations need the network, so the invite button follows the connection state.
            btnInvite.setEnabled(aHasConnection);

            Button btnInternetStatus = (Button) m_dashboardFooterView
                    .findViewById(Res.id("btn_status"));
            Context context = ApplicationController.instance()
                    .getApplicationContext();

            // The status button appears only when offline, where it shows the no-internet text;
            // when online it is GONE and takes no layout space.
            if (aHasConnection) {
                btnInternetStatus.setVisibility(View.GONE);
            } else {
                btnInternetStatus.setVisibility(View.VISIBLE);
                btnInternetStatus.setText(context
                        .getString(Res.string("SLERRORNOINTERNET")));
            }

        }

    }

    private DashboardView createDashboard(
            final CoreDashboardActivity dashboardActivity,
            final LayoutInflater inflacter, final ViewGroup container,
            final Bundle savedInstanceState) {

        // The dashboard activity serves as the Context for strings, the Facebook calls and the
        // login intent below.
        final Context context = dashboardActivity;

        // create the dashboard
        final DashboardView v = (DashboardView) inflacter.inflate(
                Res.layout("dashboard_fragment_dashboard"), container, false);

        // set the WeChatButton
        dashboardActivity.setWeChatButton(v.weChatButton);

        // setup the buttons
        Button btnRacelicense = (Button) v
                .findViewById(Res.id("btn_racelicense"));
        // Labels come from the layout and are uppercased in code with the default locale, the same
        // way for each button below.
        btnRacelicense.setText(btnRacelicense.getText().toString()
                .toUpperCase());
        Button btnStats = (Button) v.findViewById(Res.id("btn_stats"));
        btnStats.setText(btnStats.getText().toString().toUpperCase());
        Button btnInbox = (Button) v.findViewById(Res.id("btn_inbox"));
        btnInbox.setText(btnInbox.getText().toString().toUpperCase());
        Button btnLive = (Button) v.findViewById(Res.id("btn_live"));
        btnLive.setText(btnLive.getText().toString().toUpperCase());
        Button btnTrack = (Button) v.findViewById(Res.id("btn_track"));
        btnTrack.setText(btnTrack.getText().toString().toUpperCase());
        Button btnInfo = (Button) v.findViewById(Res.id("btn_info"));
        btnInfo.setText(btnInfo.getText().toString().toUpperCase());
        Button btnBooking = (Button) v.findViewById(Res.id("btn_booking"));
        btnBooking.setText(btnBooking.getText().toString().toUpperCase());

        // hide booking button if no url has defined in xml configuration.
        String bookingUrl = XMLConfigHelper.getString("app", "bookingUrl", "");
        // The empty default means a missing bookingUrl entry hides the button, and any non-empty
        // value shows it.
        if (bookingUrl.length() > 0) {
            btnBooking.setVisibility(View.VISIBLE);
        } else {
            btnBooking.setVisibility(View.GONE);
        }

        Button btnDisplay = (Button) v.findViewById(Res.id("btn_display"));
        btnDisplay.setText(btnDisplay.getText().toString().toUpperCase());

        // hide display button if not enabled in xml configuration.
        Boolean displayEnabled = Boolean.parseBoolean(XMLConfigHelper.getString(
                "app", "driverDisplayEnabled"));
        // parseBoolean is true only for "true" in any letter case; any other value, including
        // null, gives false and hides the button.
        if (displayEnabled) {
            btnDisplay.setVisibility(View.VISIBLE);
        } else {
            btnDisplay.setVisibility(View.GONE);
        }

        // hookup facebook
        Button btnInviteFrinends = (Button) v
                .findViewById(Res.id("btn_invite_friends"));
        // Sign-in state is read once, when the page is built, to choose the label; the click
        // handler checks it again when the button is pressed.
        if (FacebookHelper.isSignedIn(context)) {
            btnInviteFrinends.setText(context
                    .getString(Res.string("SLINVITEFRIENDSTEXT")));
        } else {
            btnInviteFrinends.setText(context
                    .getString(Res.string("SLCONNECTFACEBOOK")));
        }

        // set up the invite panel
        Button btnCloseInvite = (Button) v.findViewById(Res
                .id("btn_close_invite"));
        final View inviteView = v.findViewById(Res.id("invite_panel"));
        // A panel closed by an earlier dashboard starts hidden here; INVISIBLE keeps its space in
        // the layout, unlike GONE.
        if (mInvitePanelClosed) {
            inviteView.setVisibility(View.INVISIBLE);
        }

        // get the unread messages count
        final TextView badgeInbox = (TextView) v.findViewById(Res
                .id("badge_inbox"));
        // Sets the badge at build time: 3 unread messages shows "3", and 0 hides the badge with
        // GONE.
        int inboxCount = mMessageDM.getUnreadMessagesCount();
        if (inboxCount != 0) {
            badgeInbox.setText(inboxCount + "");
            badgeInbox.setVisibility(View.VISIBLE);
        } else {
            badgeInbox.setVisibility(View.GONE);
        }

        // Repeats the badge logic so the badge can be refreshed whenever the count changes; it
        // reads mMessageDM again at each notification.
        final SimpleListener messagesListener = new SimpleListener() {

            @Override
            public void onNotify() {
                int inboxCount = mMessageDM.getUnreadMessagesCount();
                if (inboxCount != 0) {
                    badgeInbox.setText(inboxCount + "");
                    badgeInbox.setVisibility(View.VISIBLE);
                } else {
                    badgeInbox.setVisibility(View.GONE);
                }
            }
        };

        // Registered under the "unreadmessagecount" key, so later notifications on that key
        // refresh this page's badge.
        ListenerManager.registerListener("unreadmessagecount",
                messagesListener);
        // Called at once after registering, which runs the same badge update as the block above
        // one more time.
        messagesListener.onNotify();

        // hook the buttons
        btnRacelicense.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inherited openActivity animates the dashboard open if the target class is
                // the dashboard activity's own class; otherwise it starts that class with a
                // fromDashboard extra.
                openActivity(dashboardActivity, ProfileActivity.class);
            }
        });

        btnStats.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(dashboardActivity, MyStatsActivity.class);
            }
        });

        btnInbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(dashboardActivity, NewsListActivity.class);
            }
        });

        btnLive.setOnClickListener(new OnClickListener() {
            // Opening the live screen is deferred to the Router's license check, which runs the
            // Runnable only when it lets the user continue.
            public void onClick(View v) {
                // Router takes care of redirecting to the activity if the
                // license is valid
                new Router(dashboardActivity)
                        .contunueWithLicense(new Runnable() {
                            public void run() {
                                openActivity(dashboardActivity,
                                        LiveActivity.class);
                            }
                        });
            }
        });

        btnTrack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(dashboardActivity, TrackActivity.class);
            }
        });

        btnInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(dashboardActivity, PracticalListActivity.class);
            }
        });

        btnBooking.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty intent used only to carry extras; openActivity copies them into the
                // intent it builds, next to fromDashboard.
                Intent intent = new Intent();
                intent.putExtra(BookingActivity.WEB_BEHAVIOR_OBJECT_KEY, new BookingActivityBehavior());
                openActivity(dashboardActivity, BookingActivity.class, intent);
            }
        });

        btnDisplay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new Router(dashboardActivity)
                        .contunueWithLicense(new Runnable() {
                            public void run() {
                                // Tracks and names come from two separate TracksFetcher instances,
                                // and the checked dialog position indexes into tracks, so both
                                // lists must be in the same order.
                                final Vector<Track> tracks = new TracksFetcher()
                                        .getTracks();
                                final ArrayList<String> trackNames = new TracksFetcher()
                                        .getNameList();
                                // With no track names, nothing is shown and the click has no
                                // visible effect.
                                if (trackNames.size() > 0) {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                                            dashboardActivity);
                                    // Item 0 is preselected and the item listener is null, so the
                                    // choice is read from the list view only when the positive
                                    // button is pressed.
                                    builder.setSingleChoiceItems(
                                            trackNames.toArray(new CharSequence[trackNames
                                                    .size()]), 0, null);
                                    builder.setPositiveButton(Res.string("SLYES"),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton) {
                                                    dialog.dismiss();
                                                    // Reads the checked position from the dialog's list
                                                    // view right after dismissing it; with the
                                                    // preselection it is 0 unless the user picked
                                                    // another track.
                                                    int selectedPosition = ((AlertDialog) dialog)
                                                            .getListView()
                                                            .getCheckedItemPosition();
                                                    Track track = tracks
                                                            .get(selectedPosition);
                                                    // open the display
                                                    Intent intent = new Intent();
                                                    // Opens the same BookingActivity as the booking
                                                    // button, but with a display behaviour that carries
                                                    // the chosen track.
                                                    intent.putExtra(
                                                            BookingActivity.WEB_BEHAVIOR_OBJECT_KEY,
                                                            new DisplayActivityBehavior(
                                                                    track));
                                                    openActivity(
                                                            dashboardActivity,
                                                            BookingActivity.class,
                                                            intent);
                                                }
                                            });
                                    builder.setNegativeButton(Res.string("SLCANCEL"), null);
                                    // The dialog must be shown before getButton returns its
                                    // buttons, which the single-track shortcut below depends on.
                                    final AlertDialog dialog = builder.show();

                                    // if there is only one track for this event
                                    // skip track selection
                                    if (trackNames.size() < 2) {
                                        // trackNames is never empty here, so this case means
                                        // exactly one track: the positive button is clicked in
                                        // code and the display opens for track 0 without the user
                                        // choosing.
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                                .performClick();
                                    }
                                }
                            }
                        });
            }
        });

        btnInviteFrinends.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // create the dialog listener and start the dialog
                final Facebook.DialogListener listener = new Facebook.DialogListener() {
                    @Override
                    public void onFacebookError(FacebookError e) {
                    }

                    @Override
                    public void onError(DialogError e) {

                    }

                    @Override
                    public void onComplete(Bundle values) {

                    }

                    @Override
                    public void onCancel() {

                    }
                };

                // Checked at click time: a signed-in user gets a tracked page view and the app
                // request dialog with the localized invitation text.
                if (FacebookHelper.isSignedIn(context)) {
                    TrackerHelper.trackPageView("/main/invite");
                    String message = dashboardActivity.getString(Res.string(
                            "SLMOBILEINVITATIONMESSAGETEXT"));
                    FacebookHelper.Dialog.dialogAppRequest(context, null,
                            message, listener);
                } else {
                    // A user who is not signed in is sent to the Facebook login screen for a
                    // result; the CONNECT_FB request code comes back to the dashboard activity's
                    // onActivityResult.
                    TrackerHelper.trackPageView("/main/facebook");
                    Intent intent = new Intent(context,
                            FacebookLoginActivity.class);
                    dashboardActivity.startActivityForResult(intent,
                            ChooseSignInTypeActivity.CONNECT_FB);
                }
            }
        });

        btnCloseInvite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides this page's panel and sets the static flag so dashboards built later start
                // with it hidden.
                inviteView.setVisibility(View.INVISIBLE);
                mInvitePanelClosed = true;
            }
        });
        // Returned to getDashboardView, which caches it in m_dashboardFooterView.
        return v;
    }
}
