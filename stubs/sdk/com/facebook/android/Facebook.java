/*
 * Stand-in for com.facebook.android.Facebook of the old Facebook Android SDK (not served by any registry).
 * Facebook is a sign-in service that is not rebuilt here: this class only lets the app's code run.
 *
 * - The access token and its expiry are kept in memory.
 * - There is no Facebook app or Graph server here. Sign-in succeeds only for a user a test configured with
 *   setTestUser(id, token, profileJson); by default nobody is signed in and authorize() answers onCancel().
 * - Listener answers come on the main thread, posted to its Looper (as a dialog or an activity result would).
 * - request("me") answers the configured user's profile; other reads answer {"data":[]}.
 * - Writes (request with an HTTP method) and dialogs are recorded in REQUESTS and DIALOGS for tests to read.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	/** seconds a sign-in stays valid */
	private static final long EXPIRES_IN = 60L * 24 * 60 * 60;

	/** one recorded request(graphPath, params, httpMethod) or dialog(context, action, params, listener) */
	public static class Call {
		/** graph path of a request, action of a dialog */
		public final String path;
		public final Bundle params;
		/** HTTP method of a request, null for a dialog */
		public final String httpMethod;

		Call(String path, Bundle params, String httpMethod) {
			this.path = path;
			this.params = params;
			this.httpMethod = httpMethod;
		}
	}

	/** test hook: every request(graphPath, params, httpMethod) answered, in order */
	public static final List<Call> REQUESTS = Collections.synchronizedList(new ArrayList<Call>());
	/** test hook: every dialog(context, action, params, listener) shown, in order */
	public static final List<Call> DIALOGS = Collections.synchronizedList(new ArrayList<Call>());

	private static final AtomicInteger sNextId = new AtomicInteger(1);

	private static volatile String sTestUserId;
	private static volatile String sTestUserToken;
	private static volatile String sTestUserMe;

	private volatile String mAccessToken;
	private volatile long mAccessExpires;

	/**
	 * Test hook: the Facebook user that signs in when the app calls authorize(). profileJson holds what
	 * request("me") answers (first_name, last_name, email, birthday "MM/dd/yyyy", gender, ...); "id" is set
	 * to id and "name" made of first and last name when missing. setTestUser(null, null, null): nobody.
	 */
	public static void setTestUser(String id, String token, String profileJson) {
		if (id == null) {
			sTestUserId = null;
			sTestUserToken = null;
			sTestUserMe = null;
			return;
		}
		try {
			JSONObject me = new JSONObject(profileJson == null ? "{}" : profileJson);
			me.put("id", id);
			if (!me.has("name")) {
				me.put("name", (me.optString("first_name") + " " + me.optString("last_name")).trim());
			}
			sTestUserMe = me.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException("profileJson is not a JSON object", e);
		}
		sTestUserId = id;
		sTestUserToken = token;
	}

	public Facebook(String appId) {
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * Signs the configured test user in and answers onComplete with "access_token" and "expires_in";
	 * without one the sign-in is cancelled.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		final String token = sTestUserToken;
		if (sTestUserId != null && token != null) {
			mAccessToken = token;
			mAccessExpires = System.currentTimeMillis() + EXPIRES_IN * 1000;
			final Bundle values = new Bundle();
			values.putString("access_token", token);
			values.putString("expires_in", String.valueOf(EXPIRES_IN));
			onMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onComplete(values);
				}
			});
		} else {
			onMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onCancel();
				}
			});
		}
	}

	/** authorize() answers by itself: nothing comes back through activity results */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String logout(Context context) {
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	/**
	 * Graph read: "me" answers the signed-in test user's profile (an OAuthException error when the token is
	 * not that user's), any other path {"data":[]}.
	 */
	public String request(String graphPath) throws IOException {
		if (!isSessionValid()) {
			throw new IOException("no valid Facebook session");
		}
		if ("me".equals(graphPath) || "/me".equals(graphPath)) {
			if (sTestUserMe == null || !mAccessToken.equals(sTestUserToken)) {
				return "{\"error\":{\"message\":\"Error validating access token\",\"type\":\"OAuthException\",\"code\":190}}";
			}
			return sTestUserMe;
		}
		return "{\"data\":[]}";
	}

	/**
	 * Graph write, recorded in REQUESTS: DELETE and a like answer "true", other writes {"id":"<n>"}.
	 */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		if (!isSessionValid()) {
			throw new IOException("no valid Facebook session");
		}
		REQUESTS.add(new Call(graphPath, params, httpMethod));
		if ("DELETE".equals(httpMethod) || graphPath.endsWith("/likes")) {
			return "true";
		}
		return "{\"id\":\"" + sNextId.getAndIncrement() + "\"}";
	}

	/**
	 * Dialog, recorded in DIALOGS: with a valid session it is sent and answers onComplete with the "request" id
	 * and the "to[i]" ids of params "to" (comma separated); without one it is cancelled.
	 */
	public void dialog(Context context, String action, Bundle params, final DialogListener listener) {
		DIALOGS.add(new Call(action, params, null));
		if (!isSessionValid()) {
			onMainThread(new Runnable() {
				@Override
				public void run() {
					listener.onCancel();
				}
			});
			return;
		}
		final Bundle values = new Bundle();
		values.putString("request", String.valueOf(sNextId.getAndIncrement()));
		String to = params.getString("to");
		if (to != null) {
			String[] ids = to.split(",");
			for (int i = 0; i < ids.length; i++) {
				values.putString("to[" + i + "]", ids[i].trim());
			}
		}
		onMainThread(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** the token stays as it is; true while the session is valid */
	public boolean extendAccessToken(Context context, ServiceListener serviceListener) {
		return isSessionValid();
	}

	private static void onMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	/** parameter type of extendAccessToken only; the stand-in never calls it back */
	public static interface ServiceListener {
	}
}
