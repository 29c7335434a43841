/*
 * Wraps one shared static twitter4j client behind a lazily created singleton, and keeps the OAuth
 * token, secret and screen name in a private SharedPreferences file. init must run before any
 * instance method, because it sets the context, the consumer configuration and the first client
 * that they read. Login starts in xAuthDialog, which runs xAuth(username, password) on a worker
 * thread; that call replaces the client, fetches an access token and stores it. A later session
 * can call xAuth() to put the stored token back on the client before tweeting or searching.
 */
package obravia.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import obravia.view.TwitterLoginDialog;

import java.util.List;

import twitter4j.GeoLocation;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Tweet;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.http.AccessToken;

/**
 * Helper class for Twitter status updates.
 */
public class TwitterHelper {

    /**
     * Both callbacks are posted through a Handler created on the thread that delivered the
     * dialog's login details, so they run there and not on the worker thread.
     */
    public interface TwitterListener {
        void onComplete();

        void onError(Throwable e);
    }

    private static String mConsumerKey;
    private static String mConsumerSecret;
    private static final String PREFS_FILE = "twitterhelper";
    private static final String PREFS_KEY = "twitter-key";
    private static final String PREFS_SECRET = "twitter-secret";
    private static final String PREFS_SCREENNAME = "twitter-screenname";
    private static Configuration mConfiguration;
    private static TwitterHelper instance;

    private static Context context;

    /**
     * Static, so one client is shared by every caller; xAuth(username, password) replaces the one
     * that init built.
     */
    private static Twitter twitter;
    /**
     * Holds the last dialog opened by xAuthDialog so the login callback can dismiss it.
     */
    private Dialog login;

    /**
     * Sets up the shared Twitter client
     *
     * @param consumerKey    String consumers project API key
     * @param consumerSecret String consumers project secret
     */
    public static void init(Context context, String consumerKey, String consumerSecret) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;

        ConfigurationBuilder confbuilder = new ConfigurationBuilder();
        confbuilder.setOAuthConsumerKey(mConsumerKey);
        confbuilder.setOAuthConsumerSecret(mConsumerSecret);
        mConfiguration = confbuilder.build();

        TwitterHelper.context = context;

        twitter = new TwitterFactory(mConfiguration).getOAuthAuthorizedInstance(mConsumerKey, consumerSecret);
    }

    public static TwitterHelper getInstance() {
        if (instance == null) {
            instance = new TwitterHelper();
        }
        return instance;
    }

    /**
     * Returns the stored token string itself, or null when none has been saved.
     */
    public String hasToken() {
        SharedPreferences twitterPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return twitterPrefs.getString(PREFS_KEY, null);
    }

    public String getScreenName() {
        SharedPreferences twitterPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String screenname = twitterPrefs.getString(PREFS_SCREENNAME, null);
        // With no stored name, this asks the client instead; any exception leaves the result null,
        // and the fallback value is not saved.
        if (null == screenname) {
            try {
                screenname = twitter.getScreenName();
            } catch (Exception e) {

            }
        }
        return screenname;
    }

    public boolean hasCredentials() {
        SharedPreferences twitterPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // The "none" default marks a missing key; both token and secret must be stored, so a token
        // without a secret gives false.
        String token = twitterPrefs.getString(PREFS_KEY, "none");
        String secret = twitterPrefs.getString(PREFS_SECRET, "none");
        if (token.equals("none") || secret.equals("none")) return false;
        return true;
    }

    public void xAuthDialog(final Context context, final TwitterListener listener) {
        TwitterLoginDialog.LoginListener lListener = new TwitterLoginDialog.LoginListener() {

            @Override
            public void OnLoginDetailsEntered(final String username, final String passwd) {
                // The dialog is closed before the network work starts, so a failed login needs a
                // new xAuthDialog call to retry.
                login.dismiss();
                // The Handler binds to the current thread's Looper, which is why the Toast and the
                // listener calls can safely touch UI from the worker below.
                final Handler handler = new Handler();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            xAuth(username, passwd);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onComplete();
                                    }
                                }
                            });
                        } catch (final TwitterException e) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Could not login, please try again later", Toast.LENGTH_LONG).show();
                                    if (listener != null) {
                                        listener.onError(e);
                                    }
                                }
                            });
                        }
                    }
                }.start();
            }
        };
        login = new TwitterLoginDialog(context, lListener);
        login.show();
    }

    public void xAuth(String username, String password) throws TwitterException {
        // This client is built from the user's name and password rather than only the consumer
        // pair, and it replaces the shared client for all later calls.
        twitter = (new TwitterFactory(mConfiguration)).getInstance(username, password);
        AccessToken accessToken = twitter.getOAuthAccessToken();
        String screenName = twitter.getScreenName();
        // Persisting the token lets xAuth() restore the session later without the password.
        storeCredentials(accessToken, screenName);
    }


    public void xAuth() throws TwitterException {
        SharedPreferences twitterPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String token = twitterPrefs.getString(PREFS_KEY, "none");
        String secret = twitterPrefs.getString(PREFS_SECRET, "none");
        // Uses the same "none" check as hasCredentials, but fails loudly instead of returning
        // false.
        if (token.equals("none") || secret.equals("none")) {
            throw new TwitterException("token key and/or secret not set, do xAuth(username, password) first");
        }
        // Attaches the stored token to whichever client is current, which after a fresh start is
        // the one built by init.
        twitter.setOAuthAccessToken(token, secret);
    }

    public void storeCredentials(AccessToken accessToken, String screenName) {
        SharedPreferences twitterPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = twitterPrefs.edit();
        // A null token removes all three keys, so storeCredentials(null, anything) clears the
        // saved login.
        if (accessToken == null) {
            prefsEditor.remove(PREFS_KEY);
            prefsEditor.remove(PREFS_SECRET);
            prefsEditor.remove(PREFS_SCREENNAME);
        } else {
            prefsEditor.putString(PREFS_KEY, accessToken.getToken());
            prefsEditor.putString(PREFS_SECRET, accessToken.getTokenSecret());
            prefsEditor.putString(PREFS_SCREENNAME, screenName);
        }
        // commit writes the edits synchronously before returning.
        prefsEditor.commit();
    }

    public Status tweet(String text) throws TwitterException {
        return twitter.updateStatus(text);
    }

    public Status tweet(String text, GeoLocation loc) throws TwitterException {
        return twitter.updateStatus(text, loc);
    }

    public List<Tweet> search(String queryHashtag, long sinceId) throws TwitterException {
        Query query = new Query(queryHashtag);
        // Only tweets with an id greater than sinceId are returned; for example, passing the
        // highest id from the last search fetches only newer ones.
        query.setSinceId(sinceId);
        QueryResult result = twitter.search(query);
        return result.getTweets();
    }

    public List<Tweet> search(String queryHashtag, long sinceId, int rpp) throws TwitterException {
        Query query = new Query(queryHashtag);
        query.setSinceId(sinceId);
        // rpp sets how many results the search returns per page.
        query.setRpp(rpp);
        QueryResult result = twitter.search(query);
        return result.getTweets();
    }

    public void deleteToken() {
        // Clears the token on the client only; the stored preferences stay, so xAuth() can put it
        // back.
        twitter.setOAuthAccessToken(null);
    }

    public Boolean isAuthenticated() {
        return twitter.getAuthorization().isEnabled();
    }
}
