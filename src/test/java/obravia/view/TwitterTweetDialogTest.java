package obravia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import obravia.helper.TwitterHelper;
import obravia.lib.R;

/** The remaining-characters count follows the text; only 1-140 characters go on to Twitter's sign-in. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTweetDialogTest {
	@Test
	public void remainingCharactersFollowTextAndGateTheTweet() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TwitterHelper.init(activity, "key", "secret");
		TwitterTweetDialog dialog = new TwitterTweetDialog(activity, "Racing at the track");
		dialog.show();
		TextView remaining = (TextView) dialog.findViewById(R.id.tweet_remaining);
		EditText text = (EditText) dialog.findViewById(R.id.tweet_text);
		assertEquals("Characters left: 121", remaining.getText().toString());

		text.setText(new String(new char[141]).replace('\0', 'x'));
		assertEquals("Characters left: -1", remaining.getText().toString());
		dialog.findViewById(R.id.tweet_button).performClick();
		assertSame(dialog, ShadowDialog.getLatestDialog());

		text.setText(new String(new char[140]).replace('\0', 'x'));
		assertEquals("Characters left: 0", remaining.getText().toString());
		dialog.findViewById(R.id.tweet_button).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof TwitterLoginDialog);
	}
}
