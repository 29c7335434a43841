/*
 * Wraps the mobile server's REST endpoints as static calls that each build name-value parameters,
 * send them, and return the response body as text, or as a raw stream for the QR image. GET calls
 * encode the pairs into the query string, while PUT and list-based POST calls flatten them into
 * one JSON object body. Every response passes analyseResult, which lets only HTTP 200 through and
 * turns any other status, a null response or a transport error into an ApiException with a
 * matching type. getData then decodes the body, using inputStreamToReader to detect a byte-order
 * mark and choose the charset.
 */
package be.obravia.smstiming.web.api;

import android.text.format.DateFormat;

import obravia.security.Base64;
import obravia.util.App;
import obravia.util.Logcat;
import obravia.util.NetworkManager2;
import obravia.util.NetworkManager2.NetworkResponse;

import be.obravia.smstiming.data.models.Gender;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.data.models.Visibility;
import be.obravia.smstiming.system.ApplicationController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import telrorio.TelroRio;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHandler {

	/**
	 * Log tag for error lines; getRequest's debug line uses the same literal directly.
	 */
	public static final String TAG = "RegisterApiHandler";
	/**
	 * Built once during class initialisation from ApplicationController.instance(), so the
	 * controller must supply its URL before any method here is first touched, and later changes to
	 * that URL are not picked up. Every endpoint path below is appended to this value plus "/api".
	 */
	private final static String sApiURI = ApplicationController.instance().getApiUrl() + "/api";

	/**
	 * Sent as a PUT with a JSON body but without the extra Content-type request header that
	 * uploadUserPicture asks for.
	 */
	public static String registerDevice(String pushId, String platform, String webClientId, String deviceLanguage) throws ApiException {

		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("platform", platform));
		params.add(new BasicNameValuePair("webclientid", webClientId));
		params.add(new BasicNameValuePair("pushid", pushId));
		params.add(new BasicNameValuePair("devicelanguage", deviceLanguage));
		String url = sApiURI + "/MobileUser/Device";
		NetworkResponse result = putRequest(url, params, false);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	/**
	 * Any reply other than 200 surfaces as ApiException from postRequest before getData reads the
	 * body, and the same holds for every string-returning call here.
	 */
	public static String updatePushId(String pushId, String deviceToken) throws ApiException {

		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("pushid", pushId));
		params.add(new BasicNameValuePair("token", deviceToken));
		String url = sApiURI + "/MobileUser/pushid";
		NetworkResponse result = postRequest(url, params);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	public static String basicLogin(String userInput, String deviceToken, String facebookId, String facebookToken) throws ApiException {

		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("usersinput", userInput));
		params.add(new BasicNameValuePair("token", deviceToken));
		// Facebook fields are added only when both are non-null; empty strings are still sent,
		// unlike registerUser, which also requires non-empty values.
		if (facebookId != null && facebookToken != null) {
			params.add(new BasicNameValuePair("facebookid", facebookId));
			params.add(new BasicNameValuePair("facebooktoken", facebookToken));
		}
		String url = sApiURI + "/MobileUser/BasicLogin";
		NetworkResponse result = postRequest(url, params);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	public static String facebookLogin(String facebookId, String accessToken, String deviceToken) throws ApiException {

		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("facebookid", facebookId));
		params.add(new BasicNameValuePair("facebooktoken", accessToken));
		params.add(new BasicNameValuePair("token", deviceToken));
		String url = sApiURI + "/MobileUser/FacebookLogin1";
		NetworkResponse result = postRequest(url, params);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	public static String confirmFacebookAccount(String userId, String email, String facebookId, String accessToken, String deviceToken) throws ApiException {

		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("userid", userId));
		params.add(new BasicNameValuePair("Email", email));
		params.add(new BasicNameValuePair("facebookid", facebookId));
		params.add(new BasicNameValuePair("facebooktoken", accessToken));
		params.add(new BasicNameValuePair("token", deviceToken));
		String url = sApiURI + "/MobileUser/FacebookLogin2";
		NetworkResponse result = postRequest(url, params);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	public static String registerUser(User user, String facebookId, String facebookAccessToken, String deviceToken) throws ApiException {

		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("firstname", user.getFirstname()));
		params.add(new BasicNameValuePair("lastname", user.getLastname()));
		params.add(new BasicNameValuePair("lastname2", user.getLastname2()));
		// Both Facebook values must be non-null and non-empty, otherwise neither key is sent, so
		// the server never receives only one of the pair.
		if (facebookId != null && facebookId.length() > 0 && facebookAccessToken != null && facebookAccessToken.length() > 0) {
			params.add(new BasicNameValuePair("FacebookID", facebookId));
			params.add(new BasicNameValuePair("FacebookToken", facebookAccessToken));
		}
		params.add(new BasicNameValuePair("nickname", user.getNickname()));
		params.add(new BasicNameValuePair("email", user.getEmail()));
		params.add(new BasicNameValuePair("mobile", user.getMobileNumber()));
		params.add(new BasicNameValuePair("phone", user.getPhoneNumber()));
		params.add(new BasicNameValuePair("IDNumber", user.getIDPassportNumber()));
		// Gender.parse maps the user's gender to an int, sent as its decimal text.
		params.add(new BasicNameValuePair("gender", Integer.toString(Gender.parse(user.getGender()))));
		// A null date or a timestamp of exactly 0 ms counts as unset, and the key is left out
		// entirely rather than sent empty.
		if (user.getBirthday() != null && user.getBirthday().getTime() != 0) {
			// "hh" is the 1 to 12 hour field and the pattern has no AM/PM marker, so a birthday at
			// local midnight formats as "1990-05-04 12:00:00".
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
			// Formatting uses the device's default time zone, so the same Date can give a
			// different day string on devices in other zones.
			sd.setTimeZone(TimeZone.getDefault());
			String format = sd.format(user.getBirthday());
			params.add(new BasicNameValuePair("birthday", format));
		}
		params.add(new BasicNameValuePair("street", user.getStreet()));
		params.add(new BasicNameValuePair("number", user.getHouseNumber()));
		params.add(new BasicNameValuePair("box", user.getBox()));
		params.add(new BasicNameValuePair("zip", user.getPostalCode()));
		params.add(new BasicNameValuePair("city", user.getCity()));
		params.add(new BasicNameValuePair("countryid", user.getCountryId()));
		params.add(new BasicNameValuePair("allowmail", user.isAllowMail() ? "true" : "false"));
		params.add(new BasicNameValuePair("allowsocialmessages", user.isAcceptSocialMessages() ? "true" : "false"));
		params.add(new BasicNameValuePair("token", deviceToken));
		// The int from Visibility.parse becomes text by concatenation with "".
		params.add(new BasicNameValuePair("Visibility", "" + Visibility.parse(user.getVisibility())));
		// A new TelroRio instance is created on each call to supply the member card GUID.
		params.add(new BasicNameValuePair("MemberCardGUID", new TelroRio().getGUID()));
		String url = sApiURI + "/MOBILEKIOSK/REGISTER";
		NetworkResponse result = postRequest(url, params);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	public static String updateUser(User user, String facebookId, String facebookAccessToken, String deviceToken) throws ApiException {

		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("firstname", user.getFirstname()));
		params.add(new BasicNameValuePair("lastname", user.getLastname()));
		params.add(new BasicNameValuePair("lastname2", user.getLastname2()));
		if (facebookId != null && facebookId.length() > 0 && facebookAccessToken != null && facebookAccessToken.length() > 0) {
			params.add(new BasicNameValuePair("FacebookID", facebookId));
			params.add(new BasicNameValuePair("FacebookToken", facebookAccessToken));
		}
		params.add(new BasicNameValuePair("nickname", user.getNickname()));
		params.add(new BasicNameValuePair("email", user.getEmail()));
		params.add(new BasicNameValuePair("mobile", user.getMobileNumber()));
		params.add(new BasicNameValuePair("phone", user.getPhoneNumber()));
		params.add(new BasicNameValuePair("IDNumber", user.getIDPassportNumber()));
		params.add(new BasicNameValuePair("gender", Integer.toString(Gender.parse(user.getGender()))));
		if (user.getBirthday() != null && user.getBirthday().getTime() != 0) {
			// Android's DateFormat.format uses the same pattern and the default time zone,
			// matching registerUser's explicit SimpleDateFormat; its CharSequence result is
			// converted to String.
			params.add(new BasicNameValuePair("birthday", DateFormat.format("yyyy-MM-dd hh:mm:ss", user.getBirthday()).toString()));
		}
		params.add(new BasicNameValuePair("street", user.getStreet()));
		params.add(new BasicNameValuePair("number", user.getHouseNumber()));
		params.add(new BasicNameValuePair("box", user.getBox()));
		params.add(new BasicNameValuePair("zip", user.getPostalCode()));
		params.add(new BasicNameValuePair("city", user.getCity()));
		params.add(new BasicNameValuePair("countryid", user.getCountryId()));
		params.add(new BasicNameValuePair("allowmail", user.isAllowMail() ? "true" : "false"));
		params.add(new BasicNameValuePair("allowsocialmessages", user.isAcceptSocialMessages() ? "true" : "false"));
		params.add(new BasicNameValuePair("token", deviceToken));
		params.add(new BasicNameValuePair("Visibility", "" + Visibility.parse(user.getVisibility())));
		params.add(new BasicNameValuePair("MemberCardGUID", new TelroRio().getGUID()));
		String url = sApiURI + "/MobileKiosk/Update";
		NetworkResponse result = postRequest(url, params);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	/**
	 * Returns the response stream after the status check without reading it, so the caller owns
	 * the stream and must consume and close it; height and width go out as decimal query values.
	 */
	public static InputStream getQrCode(int height, int width, String deviceToken) throws ApiException {
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("height", "" + height));
		params.add(new BasicNameValuePair("width", "" + width));
		params.add(new BasicNameValuePair("token", deviceToken));
		String url = sApiURI + "/MobileUser/TagImage";
		NetworkResponse result = getRequest(url, params);
		return result.getContentStream(App.DEBUGGABLE);
	}

	/**
	 * The body is ignored, but postRequest still throws ApiException for any status other than
	 * 200, so callers learn of a failed send.
	 */
	public static void sendContactInformation(String name, String email, String message, String deviceToken) throws ApiException {
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("message", message));
		params.add(new BasicNameValuePair("token", deviceToken));
		String url = sApiURI + "/messages/contactform";
		postRequest(url, params);
	}

	public static String uploadUserPicture(byte[] imageByteArray, String token, String contentType) throws ApiException {
		List<NameValuePair> params = new Vector<NameValuePair>();
		// Image bytes are Base64-encoded into a JSON string field, which makes the body about a
		// third larger than the image: 3000 bytes become 4000 characters.
		params.add(new BasicNameValuePair("Picture", Base64.encodeBytes(imageByteArray)));
		params.add(new BasicNameValuePair("Token", token));
		params.add(new BasicNameValuePair("ContentType", contentType));
		String url = sApiURI + "/Customer/Picture";
		// true adds an explicit "Content-type: application/json" request header on top of the
		// entity's own content type.
		NetworkResponse result = putRequest(url, params, true);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	public static String getRaceLaps(String userToken, String scheduledRaceId) throws ApiException {
		List<NameValuePair> params = new Vector<NameValuePair>();

		params.add(new BasicNameValuePair("Token", userToken));
		// The scheduled race id is sent under the query name HeatID.
		params.add(new BasicNameValuePair("HeatID", scheduledRaceId));
		String url = sApiURI + "/RaceStatistics/Laps";

		NetworkResponse result = getRequest(url, params);

		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	public static String sendFacebookMessage(String customerId, String facebookId, String text, String deviceToken) throws ApiException {
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("ToCustomerID", customerId));
		params.add(new BasicNameValuePair("ToFacebookID", facebookId));
		params.add(new BasicNameValuePair("Text", text));
		// Type "0" marks a plain message; sendFacebookInvite posts to the same endpoint with "1".
		params.add(new BasicNameValuePair("Type", "0"));
		params.add(new BasicNameValuePair("Token", deviceToken));
		String url = sApiURI + "/Messages/FacebookMessage";
		NetworkResponse result = postRequest(url, params);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	public static String sendFacebookInvite(String customerId, String facebookId, String text, String deviceToken) throws ApiException {
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("ToCustomerID", customerId));
		params.add(new BasicNameValuePair("ToFacebookID", facebookId));
		params.add(new BasicNameValuePair("Text", text));
		params.add(new BasicNameValuePair("Type", "1"));
		params.add(new BasicNameValuePair("Token", deviceToken));
		String url = sApiURI + "/Messages/FacebookMessage";
		NetworkResponse result = postRequest(url, params);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	public static String getFacebookFriendsForInvitation(String deviceToken) throws ApiException {
		List<NameValuePair> params = new Vector<NameValuePair>();

		params.add(new BasicNameValuePair("Token", deviceToken));
		String url = sApiURI + "/Customer/FacebookFriendsForInvitation";

		NetworkResponse result = getRequest(url, params);

		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	public static String getRanking(String minDate, boolean onlyFriends, String minGroup, String deviceToken) throws ApiException {
		List<NameValuePair> params = new Vector<NameValuePair>();

		params.add(new BasicNameValuePair("MinDate", minDate));
		// minDate and minGroup pass through unchanged as strings, while the boolean becomes "true"
		// or "false".
		params.add(new BasicNameValuePair("OnlySocialFriends", onlyFriends ? "true" : "false"));
		params.add(new BasicNameValuePair("BestTimesGroupID", minGroup));
		params.add(new BasicNameValuePair("Token", deviceToken));
		String url = sApiURI + "/Ranking/Customer";

		NetworkResponse result = getRequest(url, params);

		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	public static String getNews(String pageNr, String perPage, String deviceToken) throws ApiException {
		List<NameValuePair> params = new Vector<NameValuePair>();

		params.add(new BasicNameValuePair("PageNumber", pageNr));
		params.add(new BasicNameValuePair("PageSize", perPage));
		params.add(new BasicNameValuePair("Token", deviceToken));
		String url = sApiURI + "/Messages/News";

		NetworkResponse result = getRequest(url, params);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	/**
	 * Builds the JSON body by hand because MessageIDs must be a JSON array, which the flat
	 * name-value path through postRequest cannot express. For ids "4" and "7" the body is
	 * {"MessageIDs":["4","7"],"Token":"..."}, and an empty vector gives an empty array.
	 */
	public static String markMessagesRead(Vector<String> messageIds, String deviceToken) throws ApiException {
		try {
			JSONArray ids = new JSONArray();

			for (String id : messageIds) {
				ids.put(id);
			}

			JSONObject json = new JSONObject();
			json.put("MessageIDs", ids);
			json.put("Token", deviceToken);

			// The text is encoded as UTF-8 bytes and labelled application/json on the next line.
			StringEntity se = new StringEntity(json.toString(), "UTF-8");

			se.setContentType(new BasicHeader("Content-Type", "application/json"));

			String url = sApiURI + "/Messages/MarkMessagesRead";
			NetworkResponse result = postRequest(url, se);
			return getData(result.getContentStream(App.DEBUGGABLE));
		} catch (JSONException e) {
			if (App.DEBUGGABLE)
				Logcat.e(TAG, "Error: " + e.getClass().getName() + ", " + e.getMessage());
			throw new ApiException(e, ApiExceptionType.Unknown);
		} catch (UnsupportedEncodingException e) {
			if (App.DEBUGGABLE)
				Logcat.e(TAG, "Error: " + e.getClass().getName() + ", " + e.getMessage());
			throw new ApiException(e, ApiExceptionType.Unknown);
		}
	}

	public static String getAllAppData(HashMap<String, Integer> dataMods, String deviceToken) throws ApiException {
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("Token", deviceToken));
		// Each map entry becomes a "Mods.<key>" query pair, so {"News": 3} yields Mods.News=3.
		// HashMap iteration order is unspecified, so parameter order can differ between calls, and
		// a null Integer is sent as the text "null".
		for (String key : dataMods.keySet()) {
			params.add(new BasicNameValuePair("Mods." + key, "" + String.valueOf(dataMods.get(key))));
		}
		String url = sApiURI + "/Data/AllApp";
		NetworkResponse result = getRequest(url, params);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	public static String getAllCustomerData(HashMap<String, Integer> dataMods, String facebookToken, boolean includeFriendsHistory, String deviceToken) throws ApiException {
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("Token", deviceToken));
		for (String key : dataMods.keySet()) {
			params.add(new BasicNameValuePair("Mods." + key, "" + String.valueOf(dataMods.get(key))));
		}
		// The Facebook token and the FetchFacebookFriends flag are sent only together and only for
		// a non-empty token; without a token includeFriendsHistory has no effect.
		if (!(facebookToken == null || facebookToken.length() == 0)) {
			params.add(new BasicNameValuePair("FacebookToken", facebookToken));
			params.add(new BasicNameValuePair("FetchFacebookFriends", includeFriendsHistory ? "true" : "false"));
		}
		String url = sApiURI + "/Data/AllCustomer";
		NetworkResponse result = getRequest(url, params);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	public static String unlink(String deviceToken) throws ApiException {
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("Token", deviceToken));
		String url = sApiURI + "/MobileUser/Unlink";
		NetworkResponse result = getRequest(url, params);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}
	
	public static String hasValidMembership(String deviceToken) throws ApiException {
		List<NameValuePair> params = new Vector<NameValuePair>();
		params.add(new BasicNameValuePair("Token", deviceToken));
		String url = sApiURI + "/MobileUser/HasValidMembership";
		NetworkResponse result = getRequest(url, params);
		return getData(result.getContentStream(App.DEBUGGABLE));
	}

	// utility functional methods
	
	private static NetworkResponse getRequest(String url, List<NameValuePair> params) throws ApiException {

		// Only the base URL is logged, before the query string carrying the token is appended.
		Logcat.d("RegisterApiHandler", "API Request: " + url);

		NetworkResponse result = null;
		try {
			// append the query separator if missing, then the encoded params
			if (!url.endsWith("?"))
				url += "?";
			// URLEncodedUtils uses form encoding: pairs are joined by "&" and spaces become "+",
			// so Token "a b" and Page "1" give "Token=a+b&Page=1". An empty list leaves the URL
			// ending in a bare "?".
			String paramString = URLEncodedUtils.format(params, "utf-8");
			url += paramString;

			// HttpGet rejects an invalid URI with an unchecked exception, which the catch below
			// handles like a network failure.
			HttpGet httpGet = new HttpGet(url);
			// allow gzipped responses to save bandwidth
			httpGet.addHeader("Accept-Encoding", "gzip");
			httpGet.addHeader("Accept-Charset", "utf-8");
			httpGet.addHeader("Accept", "Application/json");

			// Any exception from building or sending, checked or not, is caught below and rethrown
			// as ApiException of type Unknown, so callers handle a single exception type.
			result = NetworkManager2.getNetworkResponse(httpGet);

		} catch (Exception e) {
			if (App.DEBUGGABLE)
				Logcat.e(TAG, "Error: " + e.getClass().getName() + ", " + e.getMessage());
			throw new ApiException(e, ApiExceptionType.Unknown);
		}

		return analyseResult(result);
	}
	
	/**
	 * Sends the pairs as one flat JSON object of string values in the PUT body, and logs them
	 * through the same masking helper as postRequest.
	 */
	private static NetworkResponse putRequest(String url, List<NameValuePair> params, boolean addCustomContentTypeHeader) throws ApiException {

		NetworkResponse result = null;
		printPut(url, params);
		try {

			HttpPut httpPut = new HttpPut(url);

			httpPut.addHeader("Accept", "Application/json");
			if (addCustomContentTypeHeader) {
				httpPut.addHeader("Content-type", "application/json");
			}
			JSONObject json = new JSONObject();

			for (NameValuePair param : params) {
				// A repeated name overwrites the earlier value, since JSONObject.put replaces the
				// mapping, and a null value removes the key, so a null field is omitted rather
				// than sent as JSON null.
				json.put(param.getName(), param.getValue());
			}

			StringEntity se = new StringEntity(json.toString(), "UTF-8");

			// The entity's content type is JSON; when addCustomContentTypeHeader is false this is
			// the only content type the request carries.
			se.setContentType("application/json");
			se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));

			httpPut.setEntity(se);

			result = NetworkManager2.getNetworkResponse(httpPut);

		} catch (Exception e) {
			if (App.DEBUGGABLE)
				Logcat.e(TAG, "Error: " + e.getClass().getName() + ", " + e.getMessage());
			throw new ApiException(e, ApiExceptionType.Unknown);
		}

		return analyseResult(result);
	}
	
	/**
	 * Builds the same flat JSON object as putRequest and hands it to the entity overload, which
	 * already applies analyseResult. A non-200 status therefore throws there, and the check on the
	 * return line only ever sees a 200 response.
	 */
	private static NetworkResponse postRequest(String url, List<NameValuePair> params) throws ApiException {

		NetworkResponse result = null;
		printPut(url, params);
		try {

			JSONObject json = new JSONObject();

			for (NameValuePair param : params) {
				json.put(param.getName(), param.getValue());
			}

			StringEntity se = new StringEntity(json.toString(), "UTF-8");

			// The charset declared here matches the UTF-8 encoding chosen for the entity above.
			se.setContentType("application/json;charset=UTF-8");
			se.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));

			result = postRequest(url, se);

		} catch (JSONException e) {
			if (App.DEBUGGABLE)
				Logcat.e(TAG, "Error: " + e.getClass().getName() + ", " + e.getMessage());
			throw new ApiException(e, ApiExceptionType.Unknown);
		} catch (UnsupportedEncodingException e) {
			if (App.DEBUGGABLE)
				Logcat.e(TAG, "Error: " + e.getClass().getName() + ", " + e.getMessage());
			throw new ApiException(e, ApiExceptionType.Unknown);
		}

		return analyseResult(result);
	}

	/**
	 * Shared by the list-based postRequest and markMessagesRead; it adds the accept headers and
	 * sends whatever entity it is given.
	 */
	private static NetworkResponse postRequest(String url, StringEntity se) throws ApiException {

		NetworkResponse result;

		try {
			HttpPost httpRequest = new HttpPost(url);
			httpRequest.addHeader("Accept-Encoding", "gzip");
			httpRequest.addHeader("Accept-Charset", "utf-8");
			httpRequest.addHeader("Accept", "Application/json");

			httpRequest.setEntity(se);

			result = NetworkManager2.getNetworkResponse(httpRequest);
		} catch (Exception ex) {
			if (App.DEBUGGABLE)
				Logcat.e(TAG, "Error: " + ex.getClass().getName() + ", " + ex.getMessage());
			throw new ApiException(ex, ApiExceptionType.Unknown);
		}

		return analyseResult(result);
	}

	/**
	 * Only exactly 200 counts as success: 201, 204 or a 302 redirect fall to default and raise
	 * UnexpectedServerResponse, as do codes such as 404 or 503. 400, 401 and 500 each get their
	 * own type, and a null response becomes Unknown.
	 */
	private static NetworkResponse analyseResult(NetworkResponse result) throws ApiException {

		if (result== null)
			throw new ApiException(ApiExceptionType.Unknown);

		switch (result.getStatusLine().getStatusCode()) {
		case 200:
			return result;
		case 400:
			throw new ApiException(ApiExceptionType.BadRequest);
		case 401:
			throw new ApiException(ApiExceptionType.NotAuthorized);
		case 500:
			throw new ApiException(ApiExceptionType.InternalServerError);
		default:
			throw new ApiException(ApiExceptionType.UnexpectedServerResponse);
		}
	}

	private static void printPut(String url, List<NameValuePair> params) {

		// When Logcat is disabled nothing is built or written.
		if (Logcat.enabled()) {
			Logcat.d("API", "url: " + url);
			Logcat.d("API", "params:");
			for (NameValuePair nv : params) {
				// token values are masked so they never reach the log
				String name = nv.getName();
				// The match on the name ignores case, so "Token", "token" and "FacebookToken" all
				// log "***", while other values, such as "email", are logged as sent.
				String value = name != null && name.toLowerCase(Locale.US).contains("token") ? "***" : nv.getValue();
				Logcat.d("API", "name:" + name + ", value:" + value);
			}
		}
	}

	/**
	 * Reads the body line by line and appends the platform line separator after every line,
	 * including the last: a body "a\nb" returns "a"+sep+"b"+sep, and an empty body returns "". Any
	 * failure, including an IOException mid-read, becomes ApiException of type
	 * UnexpectedServerResponse.
	 */
	private static String getData(InputStream is) throws ApiException {
		try {
			BufferedReader in = new BufferedReader(inputStreamToReader(is));
			String inputLine;
			StringBuffer sb = new StringBuffer("");
			String NL = System.getProperty("line.separator");

			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine + NL);
			}
			in.close();

			return sb.toString();
		} catch (Exception e) {
			throw new ApiException(e, ApiExceptionType.UnexpectedServerResponse);
		}
	}

	/**
	 * Sniffs a byte-order mark to choose the decoder: FF FE gives UTF-16LE, FE FF gives UTF-16BE
	 * and EF BB BF gives UTF-8. In each of these cases the mark bytes stay consumed, so the reader
	 * starts after them. With no mark the stream is reset to its start and read with the platform
	 * default charset, which requires a stream that supports mark and reset.
	 */
	public static Reader inputStreamToReader(InputStream is) throws IOException {
		try {

			// A read limit of 3 covers the longest mark checked, UTF-8's three bytes, so reset
			// stays valid after up to three reads.
			is.mark(3);
			InputStreamReader isr;

			// read returns -1 at end of stream, so a body shorter than its would-be mark matches
			// nothing and is reset and read with the default charset.
			int byte1 = is.read();
			int byte2 = is.read();
			if (byte1 == 0xFF && byte2 == 0xFE) {
				isr = new InputStreamReader(is, "UTF-16LE");
			} else if (byte1 == 0xFE && byte2 == 0xFF) {
				isr = new InputStreamReader(is, "UTF-16BE");
			} else {
				// The third byte is read only here; a body starting with FF or FE but lacking the
				// full UTF-16 pair still ends in the reset branch.
				int byte3 = is.read();
				if (byte1 == 0xEF && byte2 == 0xBB && byte3 == 0xBF) {
					isr = new InputStreamReader(is, "UTF-8");
				} else {
					// Returning to the mark puts back the bytes read while testing, so content
					// without a mark loses nothing.
					is.reset();
					isr = new InputStreamReader(is);
				}
			}
			return isr;

		} catch (IOException e) {
			// The IOException propagates unchanged; getData wraps it as UnexpectedServerResponse.
			throw e;
		}
	}
}
