/*
 * Wraps the static Facebook SDK session for the app. init builds the shared facebook client and
 * restores the token and expiry saved in the private preferences file. Auth runs the login dialog
 * and persists the new token, and Request issues Graph, FQL and feed calls through that same
 * client. The preferences file is the shared store for the token, the profile written by
 * Request.me and the cached FQL results, so Data.clear wipes all of them at once. Members that
 * touch facebook need init to have run first.
 */
package obravia.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import obravia.app.IImprovedActivity;
import obravia.app.ImprovedActivityHelper;
import obravia.util.DateConstants;
import obravia.util.Logcat;
import obravia.util.NetworkManager;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FacebookHelper {

	public static final String PREFS_FILE = "facebookhelper";

	/**
	 * Shared client created by init; every Auth, Request and Dialog call goes through it.
	 */
	public static Facebook facebook;
	public static final String KEY_TOKEN = "access_token";
	public static final String KEY_EXPIRES = "access_expires";
	public static final String KEY_JSONME = "jsonme";
	public static final String KEY_NAME = "name";
	public static final String KEY_ID = "id";

	private static String mAppId;
	/**
	 * Kept from init so Auth.authenticate asks for the same permissions on every login.
	 */
	private static String[] mPermissions;

	public static void init(Context context, String appId, String[] permissions) {
		mAppId = appId;
		mPermissions = permissions;
		facebook = new Facebook(mAppId);

		SharedPreferences mPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String access_token = mPrefs.getString(KEY_TOKEN, null);
		// A stored expiry of 0 means none was saved, so setAccessExpires is skipped and only a
		// saved token is applied.
		long expires = mPrefs.getLong(KEY_EXPIRES, 0);
		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}
	}

	public static String getFacebookToken(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
	}

	public static String getFacebookId(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(KEY_ID, null);
	}

	/**
	 * Unlike Data.hasToken, an empty stored token counts as signed out, while an expired token
	 * still counts as signed in because only the stored string is checked.
	 */
	public static Boolean isSignedIn(Context context) {
		return (getFacebookToken(context) != null && getFacebookToken(context).length() != 0);
	}

	/**
	 * Result of comment, like and unlike; the defaults are what the caller sees when the request
	 * throws before any response is read.
	 */
	public static class FacebookResponse {
		public boolean success = false;
		public String errorMessage = "Unknown error";
	}

	public static class Auth {

		/**
		 * Created on first use and reused across calls; it forwards activity results to
		 * authorizeCallback so the login flow started by authorize can finish.
		 */
		private static ImprovedActivityHelper.OnActivityResultListener mAuthorizeResultListener = null;

		public static void authenticate(final IImprovedActivity improvedActivity, final AuthListener listener) {
			if (!facebook.isSessionValid()) {
				// A fresh login starts from an empty preferences file, dropping the old token,
				// profile and cached queries.
				Data.clear((Context) improvedActivity);
				if (mAuthorizeResultListener == null) {
					mAuthorizeResultListener = new ImprovedActivityHelper.OnActivityResultListener() {
						@Override
						public void onActivityResult(int requestCode, int resultCode, Intent data) {
							facebook.authorizeCallback(requestCode, resultCode, data);
						}
					};
				}
				improvedActivity.registerOnActivityResultListener(mAuthorizeResultListener);
				((Activity) improvedActivity).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// FacebookError and DialogError both become onError, so the listener
						// cannot tell them apart.
						facebook.authorize((Activity) improvedActivity, mPermissions, new Facebook.DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								// Token and expiry are persisted so init can restore them on the
								// next start; me then stores the profile, but it swallows its
								// failures, so KEY_ID and KEY_NAME may still be missing when
								// onAuthenticated fires.
								SharedPreferences mPrefs = ((Context) improvedActivity).getSharedPreferences(PREFS_FILE,
										Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = mPrefs.edit();
								editor.putString(KEY_TOKEN, facebook.getAccessToken());
								editor.putLong(KEY_EXPIRES, facebook.getAccessExpires());
								editor.commit();
								Request.me((Context) improvedActivity);
								listener.onAuthenticated();
							}

							@Override
							public void onFacebookError(FacebookError error) {
								listener.onError();
							}

							@Override
							public void onError(DialogError e) {
								listener.onError();
							}

							@Override
							public void onCancel() {
								listener.onCancel();
							}
						});
					}
				});
			} else {
				// A valid session skips the dialog and leaves the stored data untouched.
				listener.onAuthenticated();
			}
		}

		/**
		 * The client token is cleared at once, the SDK logout runs in the background with every
		 * error ignored, and Data.clear runs right after execute without waiting for it.
		 */
		public static void logout(final Context context) {
			facebook.setAccessToken(null);
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						facebook.logout(context);
					} catch (Throwable e) {
					}
					return null;
				}

			}.execute();
			Data.clear(context);
		}

		public interface AuthListener {
			public void onAuthenticated();

			public void onCancel();

			public void onError();
		}
	}

	public static class Request {
		/**
		 * Blocking Graph call for the current user; id, name and the raw reply are stored only
		 * when the reply has no error key, and an exception from the request or parsing leaves the
		 * stored profile unchanged.
		 */
		public static void me(Context context) {
			try {
				String response = facebook.request("me");

				JSONObject json = new JSONObject(response);
				if (!json.has("error")) {
					String id = json.getString("id");
					String name = json.getString("name");

					SharedPreferences mPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString(KEY_ID, id);
					editor.putString(KEY_NAME, name);
					editor.putString(KEY_JSONME, response);
					editor.commit();
				}

			} catch (Exception e) {
			}
		}

		/**
		 * Cache entries live in the same preferences file under keys built from the full query
		 * text, so Data.clear also drops them.
		 */
		public static JSONArray fqlQuery(Context context, String query, boolean fromCache, long maxAge) {
			String stringResponse = "";
			SharedPreferences prefs = context.getSharedPreferences(FacebookHelper.PREFS_FILE, Context.MODE_PRIVATE);
			
			// load it from cache first
			if (fromCache) {
				if (!prefs.contains("queryresult_" + query) || !prefs.contains("querydate_" + query)) {
					fromCache = false;
				} else {
					long date = prefs.getLong("querydate_" + query, 0);
					// Example: with maxAge 60000 and an entry stored 90000 ms ago, 90000 > 60000,
					// so the query is fetched again; an age exactly equal to maxAge is still
					// served from cache.
					if (System.currentTimeMillis() - date > maxAge) {
						fromCache = false;
					} else {
						stringResponse = prefs.getString("queryresult_" + query, "");
					}
				}
			}

			if (!fromCache) {
				try {
					String url = "https://api.facebook.com/method/fql.query?query=" + Uri.encode(query) + "&format=json&access_token=" + facebook.getAccessToken();
					InputStream resultStream = NetworkManager.getInputStream(new HttpGet(url));
					try {
						stringResponse = NetworkManager.readAll(resultStream);
						// The cache is rewritten only after the whole body is read; a read failure
						// keeps the old entry and leaves the response empty.
						prefs.edit().putString("queryresult_" + query, stringResponse).putLong("querydate_" + query, System.currentTimeMillis()).commit();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						resultStream.close();
					}
				} catch (Exception e) {
				}
			}
			JSONArray array;
			// An empty or unparsable response, including every failed fetch, becomes an empty
			// array rather than null.
			try {
				array = new JSONArray(stringResponse);
			} catch (JSONException e) {
				array = new JSONArray();
			}
			return array;
		}

		public static JSONArray getMyFriends(Context context, boolean fromCache) {
			// Friends of the signed-in user sorted by name, each row holding uid and name, with
			// results reused for up to MS_ONE_DAY.
			return fqlQuery(context, "SELECT uid, name FROM user WHERE uid IN (SELECT  uid2 FROM friend WHERE uid1 = me()) ORDER BY name", fromCache, DateConstants.MS_ONE_DAY);
		}
		
		/**
		 * Returns the data array of the Graph reply, or an empty array when it is missing or the
		 * request or parsing fails.
		 */
		public static JSONArray getMyAlbums(Context context) {
			try {
				String response = facebook.request("/me/albums");

				JSONObject data = new JSONObject(response);
				if (data.has("data")) {
					return data.getJSONArray("data");
				} 
			} catch (IOException e) {
			} catch (JSONException e) {
			}
			return new JSONArray();
		}

		public static FacebookResponse comment(String postId, String comment) {
			FacebookResponse fbResponse = new FacebookResponse();
			try {
				Bundle params = new Bundle();
				params.putString("message", comment);
				String response = facebook.request(postId + "/comments", params, "POST");				
				Logcat.d("FB", response);
				try {
					// Success is inferred from a JSONException, thrown when there is no error key
					// or when the reply is not a JSON object; an error value that is not an object
					// throws ClassCastException, caught below, leaving success false.
					JSONObject error = (JSONObject) new JSONObject(response).get("error");
					Util.handleError(fbResponse, error);
				} catch (JSONException e) {
					fbResponse.success = true;
				}
			} catch (Exception e) {
				Logcat.d("FB", "Exception");
				if(Logcat.enabled()) {
					e.printStackTrace();
				}				
			}
			return fbResponse;
		}		
		
		public static FacebookResponse like(String postId) {
			FacebookResponse fbResponse = new FacebookResponse();
			try {
				String response = facebook.request(postId + "/likes", new Bundle(), "POST");
				// Only a body of exactly true counts as success; an error-free reply of any other
				// form keeps the default failure message.
				if ("true".equals(response)) {
					fbResponse.success = true;
				} else {
					try {
						JSONObject error = (JSONObject) new JSONObject(response).get("error");
						Util.handleError(fbResponse, error);
					} catch (JSONException e) {
					}
				}
			} catch (Exception e) {
			}
			return fbResponse;
		}
		
		public static FacebookResponse unlike(String postId) {
			FacebookResponse fbResponse = new FacebookResponse();
			try {
				String response = facebook.request(postId + "/likes", new Bundle(),
						"DELETE");
				// Same rules as like, but sent with DELETE.
				if ("true".equals(response)) {
					fbResponse.success = true;
				} else {
					try {
						JSONObject error = (JSONObject) new JSONObject(response)
								.get("error");
						Util.handleError(fbResponse, error);
					} catch (JSONException e) {
					}
				}
			} catch (Exception e) {
			}
			return fbResponse;
		}
		
		/**
		 * Posts a message to the user's feed. Returns false for an empty
		 * message, an invalid session or a failed request.
		 */
		public static Boolean postMessage(String message) {
			// Because the message is trimmed before the comparison, a whitespace-only message is
			// rejected like an empty one.
			if (message.trim().compareTo("") != 0 && facebook.isSessionValid()) {
				Bundle parameters = new Bundle();
				parameters.putString("message", message);
				try {
					return !new JSONObject(facebook.request("me/feed", parameters, "POST")).has("error");
				} catch (FileNotFoundException fe) {
				} catch (MalformedURLException me) {
				} catch (IOException e) {
				} catch (JSONException je) {
				}
			}
			return false;
		}
		
		/**
		 * Posts a message with picture, description and caption to the user's
		 * feed; the link is only added when it is not empty.
		 */	
		public static Boolean postMessageImageLocation(String message,
				String caption,
				String ImageUrl,
                String description,
                String link) {
			
			if (message.trim().compareTo("") != 0 && facebook.isSessionValid()) {
				Bundle parameters = new Bundle();
				// The link is compared without trimming, unlike the message, so a whitespace-only
				// link is still sent.
				if (link.compareTo("") != 0) {
					parameters.putString("link", link);
				}
				
				parameters.putString("picture", ImageUrl);
				parameters.putString("description", description);
				parameters.putString("caption", caption);
				parameters.putString("message", message);
				
				try {
					return !new JSONObject(facebook.request("me/feed", parameters, "POST")).has("error");
				} catch (FileNotFoundException fe) {
				} catch (MalformedURLException me) {
				} catch (IOException e) {
				} catch (JSONException je) {
				}
			}
			return false;
		}
		
	}

	private static class Util {
		private static void handleError(FacebookResponse response, JSONObject error) {
			try {
				// Codes 100 and 210 get fixed texts, any other code shows the server message, and
				// a missing code or message falls back to the generic text.
				int errorCode = error.getInt("code");
				switch (errorCode) {
				case 100:
					response.errorMessage = "The message doesn't exist";
					break;
				case 210:
					response.errorMessage = "You should like this page first";
					break;

				default:
					response.errorMessage = "Unknown error: " + error.getString("message");
					break;
				}
			} catch (Exception e) {
				response.errorMessage = "An unknown error occured, please try again later";
			}
		}
	}

	public static class Data {
		public static String getString(Context context, String key) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

			// Returns null both for a missing key and for one holding a non-string value, such as
			// a querydate_ long.
			String s = null;
			try {
				s = sharedPreferences.getString(key, null);
			} catch (ClassCastException e) {
			}
			return s;
		}

		public static boolean hasToken(Context context) {
			String access_token = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
			// True even for an empty token, unlike isSignedIn.
			return access_token != null;
		}

		public static void clear(Context context) {
			context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().clear().commit();
		}
	}

	public static class Dialog {
		/**
		 * Shows the app request dialog. Without a friend id the request can
		 * go to any friend; a null message is left out.
		 */
		public static void dialogAppRequest(Context context, String friendId, String message, Facebook.DialogListener listener) {
			Bundle parameters = new Bundle();
			if (friendId != null)
				parameters.putString("to", friendId);
			if (message != null)
				parameters.putString("message", message);
			facebook.dialog(context, "apprequests", parameters, listener);
		}
	}

	public static class ProfileImage {
		public enum Type {
			SQUARE, SMALL, NORMAL, LARGE
		}

		/**
		 * Returns the URL of the large profile picture.
		 */
		public static String getUrl(String facebookId) {
			return getUrl(facebookId, Type.LARGE);
		}

		public static String getUrl(String facebookId, Type type) {
			// Example: getUrl("123", Type.SMALL) yields a URL ending in 123/picture?type=small.
			String url = "https://graph.facebook.com/" + facebookId + "/picture?type=";
			switch (type) {
			case SMALL:
				url += "small";
				break;
			case NORMAL:
				url += "normal";
				break;
			case LARGE:
				url += "large";
				break;
			case SQUARE:
			default:
				url += "square";
				break;
			}
			return url;
		}

	}
}
