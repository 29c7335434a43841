/*
 * Checks TwitterTweetDialog's counter and button against the 140 character limit, and that
 * TwitterLoginDialog's sign-in leaves the main thread free. The first test shows the tweet dialog
 * on a starting text and edits it; the second points twitter4j's access-token URL at a local
 * socket whose reply is held back by a latch, so the result toast can only come after the latch
 * opens.
 */
package obravia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import be.obravia.smstiming.Harness;
import obravia.helper.TwitterHelper;
import obravia.lib.R;

/**
 * The remaining-characters count follows the text; only 1-140 characters go on to Twitter's sign-in, which waits
 * for Twitter off the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterTweetDialogTest {
	@Test
	public void remainingCharactersFollowTextAndGateTheTweet() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// TwitterHelper is initialised before any dialog is made.
		TwitterHelper.init(activity, "key", "secret");
		TwitterTweetDialog dialog = new TwitterTweetDialog(activity, "Racing at the track");
		dialog.show();
		TextView remaining = (TextView) dialog.findViewById(R.id.tweet_remaining);
		EditText text = (EditText) dialog.findViewById(R.id.tweet_text);
		// Racing at the track has 19 characters, and 140 - 19 = 121.
		assertEquals("Characters left: 121", remaining.getText().toString());

		// A 141 character string of x: 140 - 141 = -1.
		text.setText(new String(new char[141]).replace('\0', 'x'));
		assertEquals("Characters left: -1", remaining.getText().toString());
		dialog.findViewById(R.id.tweet_button).performClick();
		// At -1 the click opens nothing: the latest dialog is still the tweet dialog.
		assertSame(dialog, ShadowDialog.getLatestDialog());

		text.setText(new String(new char[140]).replace('\0', 'x'));
		// 140 characters leave 0, the highest length allowed.
		assertEquals("Characters left: 0", remaining.getText().toString());
		dialog.findViewById(R.id.tweet_button).performClick();
		// At 0 the click opens the Twitter login dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof TwitterLoginDialog);
	}

	@Test
	public void signInWaitsForTwitterOffTheMainThread() throws Exception {
		// Port 0 picks a free loopback port; try-with-resources closes the socket when the test
		// ends.
		try (final ServerSocket twitter = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Twitter's access token address, here a socket that answers only when the test lets it
			System.setProperty("twitter4j.oauth.accessTokenURL", "http://127.0.0.1:" + twitter.getLocalPort() + "/oauth/access_token");
			// A 2000 ms read timeout for twitter4j's request.
			System.setProperty("twitter4j.http.readTimeout", "2000");
			final CountDownLatch answer = new CountDownLatch(1);
			Thread server = new Thread(() -> {
				// Takes one connection, holds it until the latch opens or 5 seconds pass, then
				// reads the request and answers 401 with an empty body.
				try (Socket s = twitter.accept()) {
					answer.await(5, TimeUnit.SECONDS);
					s.getInputStream().read(new byte[8192]);
					s.getOutputStream().write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
				} catch (Exception e) {
				}
			});
			// A daemon thread, so a thread left waiting cannot keep the JVM alive.
			server.setDaemon(true);
			server.start();
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			TwitterHelper.init(activity, "key", "secret");
			// The login dialog opened here is taken as the latest dialog.
			TwitterHelper.getInstance().xAuthDialog(activity, null);
			Dialog login = ShadowDialog.getLatestDialog();
			((EditText) login.findViewById(R.id.twitter_username)).setText("racer");
			((EditText) login.findViewById(R.id.twitter_password)).setText("secret");
			login.findViewById(R.id.twitter_login).performClick();
			assertNull(ShadowToast.getLatestToast()); // the main thread goes on while Twitter has not answered

			// Releasing the latch lets the socket answer with 401.
			answer.countDown();
			Harness.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
			// The 401 answer ends in the failed-login toast.
			assertEquals("Could not login, please try again later", ShadowToast.getTextOfLatestToast());
		} finally {
			// Cleared so later tests in the same JVM use twitter4j's own settings.
			System.clearProperty("twitter4j.oauth.accessTokenURL");
			System.clearProperty("twitter4j.http.readTimeout");
		}
	}
}
