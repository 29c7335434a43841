/*
 * Checks the dashboard's WeChat button and the intents it hands to WeChat, with WeChat faked as an
 * installed package. installWeChat registers the package name with the shadow package manager,
 * dashboard builds the profile screen and gives it window focus, and sentToWeChat drains the
 * started-activity queue until it reaches an intent addressed to that package. The second test
 * overrides one string resource and re-initialises XMLConfigHelper with it, so the button is
 * hidden even though WeChat is present.
 */
package com.sms.timing.wcplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import obravia.helper.XMLConfigHelper;
import obravia.util.Res;

import be.obravia.smstiming.Harness;
import be.obravia.smstiming.ui.information.view.ProfileActivity;

/**
 * Sharing to WeChat: the dashboard's WeChat button (shown when WeChat is there and the app has a WeChat key)
 * hands the built message to the WeChat app.
 */
@RunWith(RobolectricTestRunner.class)
public class WCPluginTest {
	/**
	 * The application whose package manager and started-activity queue the helpers below read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final Harness.Servers servers = new Harness.Servers();

	private void installWeChat() {
		// Only the package name is set; the first test shows that is enough for the button to
		// appear.
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(weChat);
	}

	/** the home screen with its dashboard drawer opened, as when the window gets focus */
	private ActivityController<ProfileActivity> dashboard() throws Exception {
		// setup runs the activity through create, start and resume before focus is given.
		ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class).setup();
		// Window focus is what opens the dashboard drawer; the button is looked up only after
		// this.
		c.windowFocusChanged(true);
		// Lets the drawer opening finish before the button's visibility is read.
		Harness.settle(500);
		return c;
	}

	private static View weChatButton(ActivityController<ProfileActivity> c) {
		return c.get().findViewById(Res.id("btn_wechat"));
	}

	/** the next intent handed to the WeChat app, skipping other activities the screen started */
	private Intent sentToWeChat() {
		// Skips every started intent whose package is not WeChat's; returns null once the queue
		// runs out, so a missing send fails at the caller's first use of the intent.
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null && !"com.tencent.mm".equals(i.getPackage()));
		return i;
	}

	@Test
	public void dashboardWeChatButtonSendsShareMessageToWeChat() throws Exception {
		installWeChat();
		ActivityController<ProfileActivity> c = dashboard();
		View button = weChatButton(c);
		// The button must be visible before the click, or the click would prove nothing.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();

		Intent sent = sentToWeChat();
		// These extras carry the message: app id, scene, description, web page URL and thumbnail
		// bytes.
		assertEquals("com.tencent.mm.action.SEND_MESSAGE", sent.getAction());
		assertEquals("wxunserkarting", sent.getStringExtra("appId"));
		assertEquals(0, sent.getIntExtra("scene", -1));
		assertEquals("I just raced at Unser Karting!", sent.getStringExtra("description"));
		assertEquals("http://share.kartlink.example/unserkarting/wechat", sent.getStringExtra("webpageUrl"));
		// The thumbnail must decode into a bitmap, so real image bytes were sent, not just a
		// non-empty array.
		byte[] thumb = sent.getByteArrayExtra("thumbData");
		assertNotNull(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
		// WeChat's answer comes back to the screen
		c.newIntent(new Intent().putExtra("errCode", 0).putExtra("transaction", sent.getStringExtra("transaction")));

		// a race posted to the timeline, as RaceDetailActivity sends it
		new WCPlugin(c.get()).send(WCMessageBuilder.raceBuilder("1101").toTimeline());
		// The timeline message uses scene 1, where the button's message above used scene 0.
		sent = sentToWeChat();
		assertEquals(1, sent.getIntExtra("scene", -1));
		assertEquals("My race at Unser Karting", sent.getStringExtra("title"));
		// The URL is passed as the assert message so a failure shows what was sent.
		assertTrue(sent.getStringExtra("webpageUrl"), sent.getStringExtra("webpageUrl").contains("/DriverRaceStatFBPost/MobilePage?id=1101&"));
	}

	@Test
	public void weChatButtonHiddenWithoutWeChatOrAppKey() throws Exception {
		// A fresh dashboard before installWeChat: without the package the button is GONE.
		assertEquals(View.GONE, weChatButton(dashboard()).getVisibility());

		installWeChat();
		// The id of the WeChat app key string in the config resources.
		final int key = Res.string("config_app$weChatAppKey");
		final Resources base = app.getResources();
		// A Resources copy that returns an empty string for that one id and delegates every other
		// lookup.
		final Resources noKey = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == key ? "" : super.getString(id);
			}
		};
		// Re-initialised with a context that hands out the overriding resources, so the config
		// sees an empty key.
		XMLConfigHelper.init(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return noKey;
			}
		});
		// A new dashboard is built after the re-init so it reads the empty key; WeChat is
		// installed, yet the button stays GONE.
		assertEquals(View.GONE, weChatButton(dashboard()).getVisibility());
	}
}
