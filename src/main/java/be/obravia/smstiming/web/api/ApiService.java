/*
 * Talks to the remote API for the app: each method first runs a readiness check, calls the
 * matching static ApiHandler request with the device token, and turns the JSON reply into a model,
 * a boolean or rows in the local database. The constructor builds a chain of three helpers, with
 * RegisterDeviceExService wrapping RegisterDeviceService, which wraps
 * CheckInternetConnectionService, and each method runs perform on one or both of them before its
 * request. The two sync methods, getAllAppData and getAllCustomerData, send the change markers
 * kept in the AppMods or CustomerMods preferences. They write the returned rows and deletions
 * under the DatabaseManager lock, one transaction per section, then store the markers from the
 * reply for the next call. A reply that cannot be read as the expected JSON becomes an
 * ApiException of type UnexpectedServerResponse.
 */
package be.obravia.smstiming.web.api;

import android.content.Context;
import android.content.SharedPreferences;

import obravia.helper.FacebookHelper;
import obravia.util.App;
import obravia.util.Logcat;
import obravia.util.NetworkManager2;
import obravia.util.imageloader.ImageLoader;

import be.obravia.smstiming.data.core.DatabaseManager;
import be.obravia.smstiming.data.core.ListenerManager;
import be.obravia.smstiming.data.datamanagers.BestTimesDM;
import be.obravia.smstiming.data.datamanagers.DriverDM;
import be.obravia.smstiming.data.datamanagers.FacebookFriendDM;
import be.obravia.smstiming.data.datamanagers.HeatDM;
import be.obravia.smstiming.data.datamanagers.MessageDM;
import be.obravia.smstiming.data.datamanagers.PracticalItemDM;
import be.obravia.smstiming.data.datamanagers.TrackDM;
import be.obravia.smstiming.data.datamanagers.TrackInfoDM;
import be.obravia.smstiming.data.datamanagers.TranslationDM;
import be.obravia.smstiming.data.datamanagers.UserDM;
import be.obravia.smstiming.data.models.FacebookFriend;
import be.obravia.smstiming.data.models.Gender;
import be.obravia.smstiming.data.models.Message;
import be.obravia.smstiming.data.models.PracticalItem;
import be.obravia.smstiming.data.models.PracticalType;
import be.obravia.smstiming.data.models.Translation;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.data.models.race.Driver;
import be.obravia.smstiming.data.models.race.Heat;
import be.obravia.smstiming.data.models.race.SortingMode;
import be.obravia.smstiming.data.models.track.BestTimes;
import be.obravia.smstiming.data.models.track.Track;
import be.obravia.smstiming.data.models.track.TrackInfo;
import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.ui.stats.util.RankingItem;
import be.obravia.smstiming.util.ImageUtil;
import be.obravia.smstiming.util.ParseUtils;
import be.obravia.smstiming.web.api.parsers.FacebookUserParser;
import be.obravia.smstiming.web.api.parsers.MessageParser;
import be.obravia.smstiming.web.api.parsers.PossibleUsersParser;
import be.obravia.smstiming.web.api.parsers.UserParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import telrorio.TelroRio;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IApiService without keeping any per-request state: the only fields are the context
 * and the three readiness helpers built once in the constructor, so the same instance serves every
 * call.
 */
public class ApiService implements IApiService
{
	/**
	 * Log tag used for the raw server replies written with Logcat when a reply fails to parse.
	 */
	private static final String TAG = "API";
	/**
	 * Context used to read the Facebook id and token, open the mod preferences and build image
	 * URLs.
	 */
	private Context mContext = null;
	/**
	 * Innermost helper; methods that need only a network check call it directly.
	 */
	private CheckInternetConnectionService mCheckInternetConnectionService = null;
	/**
	 * Wraps the connectivity helper; registerDevice calls it directly with the push id and
	 * language.
	 */
	private RegisterDeviceService mRegisterDeviceService = null;
	/**
	 * Outermost helper; most calls that need the device token run its perform first, and
	 * updateUser uses the token it returns.
	 */
	private RegisterDeviceExService mRegisterDeviceExService = null;
	
	
	/**
	 * The helpers must be built in this order because each one takes the previous one as its
	 * argument.
	 */
	public ApiService(Context context)
	{
		mContext = context;
		mCheckInternetConnectionService = new CheckInternetConnectionService(mContext);
		mRegisterDeviceService = new RegisterDeviceService(mCheckInternetConnectionService);
		mRegisterDeviceExService = new RegisterDeviceExService(mRegisterDeviceService);
	}
	
	
	@Override
	public void registerDevice(String pushId, String deviceLanguage) throws ApiException
	{
		// Registration goes straight to RegisterDeviceService; no ApiHandler call or reply parsing
		// happens in this method.
		mRegisterDeviceService.perform(pushId, deviceLanguage);
	}
	
	
	@Override
	public void updatePushId(String pushId) throws ApiException
	{
		// A null or empty push id returns at once, with no network check and no request sent.
		if (pushId == null || pushId.length() <= 0)
			return;
		
		// Runs before the token is read below, so the request uses the token that exists after
		// this step.
		mRegisterDeviceExService.perform();
		
		try
		{
			ApiHandler.updatePushId(pushId, DeviceTokenStorage.getDeviceToken());	
		}
		catch (ApiException ex)
		{
			// Any ApiException from the request is passed through
			// ApiException.checkNotAuthorizedException, and whatever that returns is thrown.
			throw ApiException.checkNotAuthorizedException(ex);
		}
	}
	
	
	@Override
	public User basicLogin(String userInput) throws ApiException
	{
		// Same pattern as the other login calls: readiness step, request with the device token and
		// stored Facebook id and token, then parse.
		mRegisterDeviceExService.perform();

		String response = null;
		
		try
		{
			response = ApiHandler.basicLogin(userInput, DeviceTokenStorage.getDeviceToken(),
				FacebookHelper.getFacebookId(mContext), FacebookHelper.getFacebookToken(mContext));
			JSONObject json = new JSONObject(response);
			
			// Boolean.parseBoolean is true only for the text "true" in any letter case, so
			// "false", "1" or any other value ends in a NotFound ApiException.
			if (!Boolean.parseBoolean(json.getString("Result")))
			{
				throw new ApiException(ApiExceptionType.NotFound);
			}
			
			User user = null;
			// A null or missing Customer while Result is true returns null instead of throwing,
			// and no GUID is set in that case.
			if (!json.isNull("Customer"))
			{
				String customer = json.getString("Customer");
				// UserParser builds the model; the same text is parsed a second time on the next
				// lines only to read MemberCardGUID.
				user = UserParser.parse(customer);
				JSONObject jsonobj = new JSONObject(customer);
				// The card GUID goes to a new TelroRio through setGUID; if the key is absent,
				// getString throws JSONException and the login ends as UnexpectedServerResponse.
				new TelroRio().setGUID(jsonobj.getString("MemberCardGUID"));
			}			
			return user;
		}
		catch (JSONException ex)
		{
			// The stack trace is printed only in debuggable builds, but the raw reply is always
			// passed to Logcat.d before the exception is wrapped.
			if (App.DEBUGGABLE)
				ex.printStackTrace();
			
			Logcat.d(TAG, "register device: server response: " + response);
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);
		}
		catch (ApiException ex)
		{
			throw ApiException.checkNotAuthorizedException(ex);
		}
	}
	
	
	@Override
	public User facebookLogin(String facebookId, String facebookAccessToken) throws ApiException, FacebookLoginException
	{
		// Runs the readiness step before the token is read for the request below.
		mRegisterDeviceExService.perform();
		
		String response = null;
				
		try
		{
			response = ApiHandler.facebookLogin(facebookId, facebookAccessToken, DeviceTokenStorage.getDeviceToken());
			JSONObject json = new JSONObject(response);
			
			// Customer must be present even when there is no match, since getString throws
			// JSONException on a missing key and the call then fails as UnexpectedServerResponse.
			String customer = json.getString("Customer");
			User user = UserParser.parse(customer);
			
			// When the Customer does not parse into a user, the code tries three outcomes in
			// order: a list of possible users, then a Facebook-only user read from the whole
			// reply, then NotFound.
			if (user == null)
			{
				// A non-null list of candidates is carried out of the method inside a
				// FacebookLoginException instead of a return value.
				ArrayList<User> possibleUsers = PossibleUsersParser.parse(json.getString("PossibleUsers"));
				
				if (possibleUsers == null)
				{
					// FacebookUserParser reads the full reply text, not the Customer field.
					user = FacebookUserParser.parse(response);
					
					if (user == null)
					{
						// Neither candidates nor a Facebook user: a plain NotFound ApiException.
						throw new ApiException(ApiExceptionType.NotFound);
					}
					else
					{
						// A Facebook user with no matching customer is handed to the caller inside
						// FacebookLoginException.
						throw new FacebookLoginException(ApiExceptionType.NotFound, user);
					}					
				}
				else
				{
					throw new FacebookLoginException(ApiExceptionType.NotFound, possibleUsers);
				}
			}
			else
			{	
				// Only a matched customer stores its MemberCardGUID; the fallback paths above
				// leave it unchanged.
				new TelroRio().setGUID(new JSONObject(customer).getString("MemberCardGUID"));
			}
			
			return user;
		}
		catch (JSONException ex)
		{
			if (App.DEBUGGABLE)
				ex.printStackTrace();
			
			Logcat.d(TAG, "register device: server response: " + response);
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);
		}
		catch (ApiException ex)
		{
			throw ApiException.checkNotAuthorizedException(ex);
		}
	}
	
	
	@Override
	public User confirmFacebookAccount(
			String userId, String email, String facebookId, String facebookAccessToken) 
			throws ApiException
	{
		// Runs the readiness step, then sends the chosen account id, e-mail and Facebook
		// credentials with the device token.
		mRegisterDeviceExService.perform();
		
		String response = null;
		
		try
		{
			response = ApiHandler.confirmFacebookAccount(
					userId, email, facebookId, facebookAccessToken, DeviceTokenStorage.getDeviceToken());
			
			JSONObject json = new JSONObject(response);
			
			String customer = json.getString("Customer");
			User user = UserParser.parse(customer);
			
			// Unlike facebookLogin there is no fallback here: a Customer that does not parse into
			// a user is treated as an unexpected reply.
			if (user == null)
			{
				throw new ApiException(ApiExceptionType.UnexpectedServerResponse);				
			}
			
			return user;
		}
		catch (JSONException ex)
		{
			if (App.DEBUGGABLE)
				ex.printStackTrace();
			
			Logcat.d(TAG, "register device: server response: " + response);
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);
		}
		catch (ApiException ex)
		{
			throw ApiException.checkNotAuthorizedException(ex);
		}
	}
	
	
	@Override
	public User updateUser(User tempUser) throws ApiException
	{
		// Uses the token returned by perform instead of reading DeviceTokenStorage as the other
		// methods do.
		String token = mRegisterDeviceExService.perform();	
		String response = null;
		
		try
		{
			// Sends the edited user with the stored Facebook id and token; the reply's Customer
			// holds the saved profile.
			response = ApiHandler.updateUser(tempUser, FacebookHelper.getFacebookId(mContext), 
					FacebookHelper.getFacebookToken(mContext), token);
			
			JSONObject json = new JSONObject(response);
			String customer = json.getString("Customer");
			
			User user = UserParser.parse(customer);
			
			// Only a parsed user is written locally, through addOrUpdate, so a null Customer
			// leaves the database untouched and null is returned.
			if (user != null)
			{				
				Logcat.d("UserDM", "ApiService updateUser");
              
              	UserDM userDM = ApplicationController.instance().getDatabaseManager().getUserDM();
              	userDM.addOrUpdate(user);
			}
			
			return user;
		}
		catch (JSONException ex)
		{
			if (App.DEBUGGABLE)
				ex.printStackTrace();
			
			Logcat.d(TAG, "update user: server response: " + response);
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);
		}
		catch (ApiException ex)
		{
			throw ApiException.checkNotAuthorizedException(ex);
		}
	}
	
	
	@Override
	public User registerUser(User tempUser) throws ApiException  
	{
		// Runs the readiness step before the device token is read for the request below.
		mRegisterDeviceExService.perform();	
		
		String response = null;
		
		try
		{
			response = ApiHandler.registerUser(tempUser, FacebookHelper.getFacebookId(mContext), 
					FacebookHelper.getFacebookToken(mContext), DeviceTokenStorage.getDeviceToken());
			
			JSONObject json = new JSONObject(response);
			String customer = json.getString("Customer");
			
			User user = UserParser.parse(customer);
			
			// A new user is written with add rather than addOrUpdate, unlike updateUser.
			if (user != null)
			{
				Logcat.d("UserDM", "ApiService registerUser");
              
              	DatabaseManager dm = ApplicationController.instance().getDatabaseManager();
              	UserDM userDM = dm.getUserDM();

              	userDM.add(user);
			}
			
			return user;
		}
		catch (JSONException ex)
		{
			if (App.DEBUGGABLE)
				ex.printStackTrace();
			
			Logcat.d(TAG, "register user: server response: " + response);
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);	
		}
		catch (ApiException ex)
		{
			throw ApiException.checkNotAuthorizedException(ex);
		}
	}
	
	
	@Override
	public boolean uploadUserPicture(byte[] picture, String contentType) throws ApiException
	{
		// Runs the readiness step before the upload reads the device token.
		mRegisterDeviceExService.perform();
		
		String response = null;
		
		try
		{
			response = ApiHandler.uploadUserPicture(picture, DeviceTokenStorage.getDeviceToken(), contentType);
			JSONObject json = new JSONObject(response);			
			// The upload counts as done only when Result is the text "true" in any letter case;
			// any other value returns false.
			return Boolean.parseBoolean(json.getString("Result"));
		}
		catch (JSONException ex)
		{
			if (App.DEBUGGABLE)
				ex.printStackTrace();
			
			Logcat.d(TAG, "register device: server response: " + response);
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);			
		}
		catch (ApiException ex)
		{
			throw ApiException.checkNotAuthorizedException(ex);
		}
	}
	
	
	@Override
	public void sendContactInformation(
			String name, String email, String message) throws ApiException
	{
		// Only the connectivity check runs here, with no registration step, and the reply is not
		// read, so success means ApiHandler did not throw.
		mCheckInternetConnectionService.perform();
		ApiHandler.sendContactInformation(name, email, message, 
				DeviceTokenStorage.getDeviceToken());			
	}
	
	
	@Override
	public boolean sendFacebookMessage(String customerId, String facebookId, String message) throws ApiException
	{
		// Connectivity check only; ApiException from the request is thrown as is, because the try
		// below covers parsing alone.
		mCheckInternetConnectionService.perform();
		String response = ApiHandler.sendFacebookMessage(customerId, facebookId, message, 
				DeviceTokenStorage.getDeviceToken());
		
		try
		{
			JSONObject json = new JSONObject(response);
			// True only when Result is the text "true" in any letter case.
			return Boolean.parseBoolean(json.getString("Result"));
		}
		catch (JSONException ex)
		{
			if (App.DEBUGGABLE)
				ex.printStackTrace();
			
			Logcat.d(TAG, "sendFacebookMessage: server response: " + response);
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);
		}
	}
	
	
	@Override
	public boolean sendFacebookInvite(String customerId, String facebookId, String message) throws ApiException
	{
		// Same shape as sendFacebookMessage, against the invite request.
		mCheckInternetConnectionService.perform();
		String response = ApiHandler.sendFacebookInvite(customerId, facebookId, message, 
				DeviceTokenStorage.getDeviceToken());
		
		try
		{
			JSONObject json = new JSONObject(response);
			return Boolean.parseBoolean(json.getString("Result"));
		}
		catch (JSONException ex)
		{
			if (App.DEBUGGABLE)
				ex.printStackTrace();
			
			Logcat.d(TAG, "sendFacebookInvite: server response: " + response);
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);
		}
	}
	
	
	@Override
	public void getFacebookFriendsForInvitation() throws ApiException
	{
		// Connectivity check only; the friends returned are written to the database and nothing is
		// returned.
		mCheckInternetConnectionService.perform();
		String response = ApiHandler.getFacebookFriendsForInvitation(DeviceTokenStorage.getDeviceToken());
		
		try
		{
			JSONObject json = new JSONObject(response);
			JSONArray friends = json.getJSONArray("Friends");
					
			// One FacebookFriend instance is reused for every element; each pass sets id, names
			// and the invited flag again before the write.
			FacebookFriend facebookFriend = new FacebookFriend();
			JSONObject friend = null;
			
			// These writes take neither the DatabaseManager lock nor a transaction, unlike the
			// sync methods below.
			DatabaseManager dm = ApplicationController.instance().getDatabaseManager();
			FacebookFriendDM facebookFriendDM = dm.getFacebookFriendDM();
			
			FacebookFriend existingFriend;
			int friends_length = friends.length();
			
			for (int i = 0; i < friends_length; i++)
			{		
				friend = friends.getJSONObject(i);
				
				facebookFriend.setId(friend.getString("ID"));
				facebookFriend.setFirstname(friend.getString("FirstName"));
				facebookFriend.setLastname(friend.getString("LastName"));
				
				// The local row is looked up by the friend's ID so its invited flag survives the
				// refresh.
				existingFriend = facebookFriendDM.getById(facebookFriend.getId());
				
				if (existingFriend != null)
				{
					facebookFriend.setInvited(existingFriend.isInvited());
					
					facebookFriendDM.update(facebookFriend);
				}
				else
				{
					// A friend not yet stored starts as not invited.
					facebookFriend.setInvited(false);
					facebookFriendDM.add(facebookFriend);
				}
			}
			
			return;
		}
		catch (JSONException ex)
		{
			if (App.DEBUGGABLE)
				ex.printStackTrace();
			
			Logcat.d(TAG, "getFacebookFriendsForInvitation: server response: " + response);
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);
		}
	}
	
	
	@Override
	public Vector<RankingItem> getRanking(String minDate, boolean onlyFacebookFriends,
			String bestTimesGroupID) throws ApiException 
	{
		// Connectivity check only; the reply is turned into RankingItem objects and nothing is
		// stored locally.
		mCheckInternetConnectionService.perform();
		String response = ApiHandler.getRanking(minDate, onlyFacebookFriends,
				bestTimesGroupID, DeviceTokenStorage.getDeviceToken());
		
		Vector<RankingItem> result = new Vector<RankingItem>();
		
		try
		{
			JSONObject json = new JSONObject(response);						
			JSONArray ranking = json.getJSONArray("Ranking");
			int ranking_length;
			
			JSONObject rankingItem;
			RankingItem item;
			String[] value;
			double time;
			
			ranking_length = ranking.length();
			for (int i = 0; i < ranking_length; i++)
			{				
				rankingItem = ranking.getJSONObject(i);				
				
				// best time is formatted as hours:minutes:seconds
				value = rankingItem.getString("BestTime").split(":");
				
				// Worked example: "01:02:03.456" splits into 01, 02 and 03.456, giving 3.456 + 2 *
				// 60 + 1 * 3600 = 3723.456 seconds; fewer than three parts throws
				// ArrayIndexOutOfBoundsException, which the JSONException catch does not handle.
				time = Double.parseDouble(value[2]);
				time += Integer.parseInt(value[1]) * 60;
				time += Integer.parseInt(value[0]) * 60 * 60;
				
				item = new RankingItem();
				// A null CustomerID becomes the empty string; otherwise the number is read as a
				// long and turned into text, so 42 becomes "42".
				item.setCustomerId((!rankingItem.isNull("CustomerID") ? rankingItem.getLong("CustomerID") : "") + "");
				item.setNickname(rankingItem.getString("Nickname"));
				item.setFullname(rankingItem.getString("FullName"));
				item.setShowPrivateInfo(rankingItem.getBoolean("ShowPrivateInfo"));
				// Seconds become whole milliseconds, so 3723.456 is stored as 3723456.
				item.setBestTime(Math.round(time * 1000));
				// Position comes from the server as given; list order follows the Ranking array.
				item.setPosition(rankingItem.getInt("Position"));
				
				result.add(item);
			}
			
			return result;
		}
		catch (JSONException ex)
		{
			if (App.DEBUGGABLE)
				ex.printStackTrace();
			
			Logcat.d(TAG, "getRanking: server response: " + response);
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);
		}
	}
	
	
	@Override
	public Vector<Message> getNews(String pageNumber, int pageSize) throws ApiException
	{
		// Runs the readiness step before the news request reads the device token.
		mRegisterDeviceExService.perform();
		// The page size is sent as text, so 20 becomes "20"; the page number is passed through
		// unchanged.
		String response = ApiHandler.getNews(pageNumber, pageSize + "", DeviceTokenStorage.getDeviceToken());
		
		Vector<Message> result = new Vector<Message>();
		
		try
		{
			JSONObject json = new JSONObject(response);						
			JSONArray news = json.getJSONArray("News");
			int news_length;
			
			news_length = news.length();
			for (int i = 0; i < news_length; i++)
			{				
				// Each News element is handed to MessageParser as JSON text; the messages are
				// returned, not stored.
				result.add(MessageParser.parse(news.getString(i)));				
			}
			
			return result;
		}
		catch (JSONException ex)
		{
			// Prints the stack trace only when Logcat is enabled and does not log the reply,
			// unlike the calls above.
			if (Logcat.enabled())
				ex.printStackTrace();
			
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);
		}
		catch (ApiException ex)
		{
			throw ApiException.checkNotAuthorizedException(ex);
		}
	}
	
	
	@Override
	public void markMessagesRead(Vector<String> messageIds) throws ApiException
	{
		// Runs the readiness step, then sends the ids; the reply is not read, so success means
		// ApiHandler did not throw.
		mRegisterDeviceExService.perform();
		ApiHandler.markMessagesRead(messageIds, DeviceTokenStorage.getDeviceToken());
	}
	
	
	@Override
	public void getAllAppData() throws ApiException
	{
		mRegisterDeviceExService.perform();		
		// Every stored marker is sent with the request; the cast expects each value to be an
		// Integer, which holds for the values written by putInt at the end of this method.
		SharedPreferences mods = mContext.getSharedPreferences("AppMods", Context.MODE_PRIVATE);
		String response = ApiHandler.getAllAppData((HashMap<String, Integer>)mods.getAll(), 
				DeviceTokenStorage.getDeviceToken());
		
		// Maps a track id to its image URL; filled while Resources are saved and fetched only
		// after all database work, so a duplicate id keeps a single entry.
		HashMap<String, String> resourcesToDownload = new HashMap<String, String>();
		// Image URLs gathered from ResourceInfo and WebInfo, handed to the loader at the very end.
		Vector<String> imagesToPreload = new Vector<String>();
		// The same loader serves both the preloading and the removal of images for deleted
		// resource infos.
		ImageLoader loader = ImageLoader.getInstance(ApplicationController.instance());
		
		try
		{
			JSONObject json = new JSONObject(response);
			DatabaseManager dm = ApplicationController.instance().getDatabaseManager();
			
			TranslationDM translationDM = dm.getTranslationDM();
			TrackDM trackDM = dm.getTrackDM();
			TrackInfoDM trackinfoDM = dm.getTrackInfoDM();		
			BestTimesDM besttimesDM = dm.getBestTimesDM();
			PracticalItemDM practicalitemDM = dm.getPracticalItemDM();
			
			
			// save translations in the database
			if (json.has("Translations") && !json.isNull("Translations"))
			{
				// The has and isNull checks above skip a missing or null section; getJSONArray
				// still throws JSONException if the value is not an array, which aborts the whole
				// sync.
				JSONArray translations = json.getJSONArray("Translations");
				
				if (translations != null)
				{
					final int translations_length = translations.length();
					
					if (translations_length != 0)
					{
						// One model instance is reused and overwritten for each element in the
						// loop.
						Translation translation = new Translation();
						JSONObject object = null;
						
						// The lock is held around the whole transaction so that other users of
						// this lock do not run their database work in the middle of it.
						synchronized (dm.lock)
						{
							dm.getDatabase().beginTransaction();
							try
							{
								for (int i = 0; i < translations_length; i++)
								{										
									object = translations.getJSONObject(i);
									
									translation.setId(object.getString("Code"));
									translation.setTranslation(object.getString("Value"));
									
									translationDM.addOrUpdate(translation);
								}
							}
							catch (Exception e)
							{}

							// An exception inside the loop ends it early and is caught above, yet
							// the transaction is still marked successful, so rows already written
							// in this section are kept and the rest are skipped.
							dm.getDatabase().setTransactionSuccessful();
							dm.getDatabase().endTransaction();
						}
					}
				}
			}			
			
			
			// save resources in the database
			if (json.has("Resources") && !json.isNull("Resources"))
			{
				JSONArray resources = json.getJSONArray("Resources");
				
				if (resources != null)
				{
					final int resources_length = resources.length();
					
					if (resources_length != 0)
					{
						Track track = new Track();
						JSONObject object = null;
						
						synchronized (dm.lock)
						{
							dm.getDatabase().beginTransaction();
							try
							{
								for (int i = 0; i < resources_length; i++)
								{										
									object = resources.getJSONObject(i);
									
									track.setId(object.getString("ID"));
									track.setName(object.getString("Name"));
									// The image is cleared on every upsert and filled again by the
									// download step after all sections are saved.
									track.setImage(null);
										
									trackDM.addOrUpdate(track);
									
									// Queues this track's image URL from ImageUtil for the
									// download step below.
									resourcesToDownload.put(track.getId(), ImageUtil.getResourceImage(track.getId()));
								}
							}
							catch (Exception e)
							{}
	
							dm.getDatabase().setTransactionSuccessful();
							dm.getDatabase().endTransaction();
						}
					}
				}
			}


			// save resourceinfos in the database
			if (json.has("ResourceInfo") && !json.isNull("ResourceInfo"))
			{
				JSONArray resourceinfo = json.getJSONArray("ResourceInfo");
				
				if (resourceinfo != null)
				{
					final int resourceinfo_length = resourceinfo.length();
					
					if (resourceinfo_length != 0)
					{
						// Resource infos link to a track through ResourceID and carry X and Y as
						// integers.
						TrackInfo trackinfo = new TrackInfo();
						JSONObject object = null;
						
						synchronized (dm.lock)
						{
							dm.getDatabase().beginTransaction();
							try
							{
								for (int i = 0; i < resourceinfo_length; i++)
								{										
									object = resourceinfo.getJSONObject(i);
									
									trackinfo.setId(object.getString("ID"));
									trackinfo.setTrackId(object.getString("ResourceID"));
									trackinfo.setxCoordinate(object.getInt("X"));
									trackinfo.setyCoordinate(object.getInt("Y"));
									trackinfo.setTitle(object.getString("Title"));
									trackinfo.setContent(object.getString("Content"));
										
									trackinfoDM.addOrUpdate(trackinfo);
									
									// The preload URL is built from the info's own id, the same
									// key used to remove the image when the info is deleted.
									imagesToPreload.add(ImageUtil.getWebResourceImage(mContext, trackinfo.getId()));
								}
							}
							catch (Exception e)
							{}
	
							dm.getDatabase().setTransactionSuccessful();
							dm.getDatabase().endTransaction();
						}
					}
				}
			}



			// save besttimesgroups in the database
			if (json.has("BestTimesGroups") && !json.isNull("BestTimesGroups"))
			{
				JSONArray besttimesgroups = json.getJSONArray("BestTimesGroups");
				
				if (besttimesgroups != null)
				{
					final int besttimes_length = besttimesgroups.length();
					
					if (besttimes_length != 0)
					{
						// Each best-times group is tied to a track through ResourceID.
						BestTimes besttimes = new BestTimes();
						JSONObject object = null;
						
						synchronized (dm.lock)
						{
							dm.getDatabase().beginTransaction();
							try
							{
								for (int i = 0; i < besttimes_length; i++) 
								{										
									object = besttimesgroups.getJSONObject(i);
									
									besttimes.setId(object.getString("ID"));
									besttimes.setName(object.getString("Name"));
									besttimes.setTrackId(object.getString("ResourceID"));
									
									besttimesDM.addOrUpdate(besttimes);
								}
							}
							catch (Exception e)
							{}
	
							dm.getDatabase().setTransactionSuccessful();
							dm.getDatabase().endTransaction();
						}
					}
				}
			}
			
			
			// save practical items in the database
			if (json.has("WebInfo") && !json.isNull("WebInfo"))
			{
				JSONArray webinfo = json.getJSONArray("WebInfo");
				
				if (webinfo != null)
				{
					final int practical_length = webinfo.length();
					
					if (practical_length != 0)
					{
						PracticalItem practical = new PracticalItem();
						JSONObject object = null;
	
						synchronized (dm.lock)
						{
							dm.getDatabase().beginTransaction();
							try
							{
								for (int i = 0; i < practical_length; i++)
								{
									object = webinfo.getJSONObject(i);
									
									practical.setId(object.getString("ID"));
									// Kind arrives as an integer and is mapped through
									// PracticalType.parse; ParentID and Order are read as
									// integers.
									practical.setType(PracticalType.parse(object.getInt("Kind")));
									practical.setParentId(object.getInt("ParentID"));
									practical.setOrder(object.getInt("Order"));
									practical.setTitle(object.getString("Title"));
									practical.setContent(object.getString("Content"));
									
									practicalitemDM.addOrUpdate(practical);
									
									// Queues the header image URL for this practical item.
									imagesToPreload.add(ImageUtil.getWebInfoHeaderImage(mContext, practical.getId()));
								}
							}
							catch (Exception e)
							{}
	
							dm.getDatabase().setTransactionSuccessful();
							dm.getDatabase().endTransaction();
						}
					}
				}
			}
			
			
			//save settings
			if (json.has("Settings") && !json.isNull("Settings"))
			{
				JSONObject settings = json.getJSONObject("Settings");
				String server;
				int port;
				
				if (settings != null)
				{
					if (settings.has("LiveTimingServer") && !settings.isNull("LiveTimingServer"))
					{
						// An empty server string leaves the stored live socket URL as it was; the
						// port below is applied whenever present and not null.
						server = settings.getString("LiveTimingServer");
						
						if (server.length() != 0)
							ApplicationController.instance().setLiveSocketUrl(server);
					}
					
					if (settings.has("LiveTimingPort") && !settings.isNull("LiveTimingPort"))
					{
						port = settings.getInt("LiveTimingPort");
						ApplicationController.instance().setLiveSocketPort(port);
					}
				}
			}
			
			
			// delete stuff
			if (json.has("Deletes") && !json.isNull("Deletes"))
			{
				JSONObject deletes = json.getJSONObject("Deletes");
				
				if (deletes != null && deletes.length() != 0)
				{
					// deleteResources is used again for the WebInfo section, since both are plain
					// arrays of ids.
					JSONArray deleteResources;
					JSONArray deleteResourceinfos;
					JSONArray deleteBesttimes;
					
					// Filled per id in the ResourceInfo deletion loop so the image key can be read
					// before the row is removed.
					TrackInfo trackinfo;
					
					
					// delete resources from the database
					if (deletes.has("Resources") && !deletes.isNull("Resources"))
					{						
						// Deletion runs after all upserts in this reply, so an id that is both
						// added and deleted here ends up removed.
						deleteResources = deletes.getJSONArray("Resources");
						
						if (deleteResources.length() != 0) 
						{
							synchronized (dm.lock)
							{
								dm.getDatabase().beginTransaction();
								try
								{
									final int deleteResources_length = deleteResources.length();
									
									for (int i = 0; i < deleteResources_length; i++) 
									{
										// Ids are read as integers; an element that is not a
										// number throws inside the loop, is caught, and stops the
										// remaining deletions of this section.
										trackDM.deleteById(deleteResources.getInt(i));
									}
								}
								catch (Exception e)
								{}
								
								dm.getDatabase().setTransactionSuccessful();
								dm.getDatabase().endTransaction();
							}
						}						
					}
					
					
					// delete web infos in the database
					if (deletes.has("WebInfo") && !deletes.isNull("WebInfo"))
					{
						deleteResources = deletes.getJSONArray("WebInfo");
						
						if (deleteResources.length() != 0) 
						{
							synchronized (dm.lock)
							{
								dm.getDatabase().beginTransaction();
								try
								{
									final int deleteResources_length = deleteResources.length();
									
									for (int i = 0; i < deleteResources_length; i++) 
									{
										// Web info rows are practical items, so they are removed
										// through the PracticalItemDM.
										practicalitemDM.deleteById(deleteResources.getInt(i));
									}
								}
								catch (Exception e)
								{}
								
								dm.getDatabase().setTransactionSuccessful();
								dm.getDatabase().endTransaction();
							}
						}
					}
					
					// delete resourceinfos
					if (deletes.has("ResourceInfo") && !deletes.isNull("ResourceInfo"))
					{						
						deleteResourceinfos = deletes.getJSONArray("ResourceInfo");
						
						if (deleteResourceinfos.length() != 0)
						{
							synchronized (dm.lock)
							{
								dm.getDatabase().beginTransaction();
								try
								{
									final int deleteResourceinfos_length = deleteResourceinfos.length();
									
									for (int i = 0; i < deleteResourceinfos_length; i++)
									{
										// The integer id is turned into text for getById; the row
										// is read first because its id is needed to drop the
										// cached image, and ids with no stored row are skipped.
										trackinfo = trackinfoDM.getById(deleteResourceinfos.getInt(i) + "");
										
										if (trackinfo != null)
										{
											// Removes the cached image under the same URL that was
											// used to preload it.
											loader.removeImage(ImageUtil.getWebResourceImage(mContext, trackinfo.getId()));
											trackinfoDM.deleteById(trackinfo.getId());
										}
									}
								}
								catch (Exception e)
								{}
								
								dm.getDatabase().setTransactionSuccessful();
								dm.getDatabase().endTransaction();
							}
						}
					}					
					
					// delete besttimesgroups
					if (deletes.has("BestTimesGroups") && !deletes.isNull("BestTimesGroups"))
					{						
						deleteBesttimes = deletes.getJSONArray("BestTimesGroups");
						
						if (deleteBesttimes.length() != 0)
						{
							synchronized (dm.lock)
							{
								dm.getDatabase().beginTransaction();
								try
								{
									final int deleteBesttimes_length = deleteBesttimes.length();
									
									for (int i = 0; i < deleteBesttimes_length; i++)
									{
										// Best-times groups are deleted by integer id in the same
										// lock-and-transaction pattern.
										besttimesDM.deleteById(deleteBesttimes.getInt(i));
									}
								}
								catch (Exception e)
								{}
								
								dm.getDatabase().setTransactionSuccessful();
								dm.getDatabase().endTransaction();
							}
						}						
					}
					
				}
			}
			
			
			// save the returned mods in the preferences
			if (json.has("Mods") && !json.isNull("Mods"))
			{
				// Markers are replaced only when the reply carries a non-empty Mods object;
				// otherwise the previous markers stay and are sent again next time.
				JSONObject responsemods = json.getJSONObject("Mods");
				
				if (responsemods != null && responsemods.length() != 0)
				{										
					// The old markers are cleared and committed first, so keys the server no
					// longer returns disappear; a reply of {"X": 3} leaves exactly one entry, X =
					// 3.
					mods.edit().clear().commit();
					SharedPreferences.Editor editor = mods.edit();
					
					Iterator<?> keys = responsemods.keys();
					String key = "";
					
					while (keys.hasNext())
					{
						key = (String)keys.next();
						// If a value is not an integer, getInt throws after the clear was
						// committed, so the stored markers stay empty and the next call sends
						// none.
						editor.putInt(key, responsemods.getInt(key));
					}
					
					editor.commit();
				}
			}			
			
			
			// Downloads run one after another on the calling thread, after the database sections,
			// so tracks added in this reply already exist when their image arrives.
			if (resourcesToDownload.size() != 0)
			{
				for (String id : resourcesToDownload.keySet())
				{
					String url = resourcesToDownload.get(id);
	
					HttpGet get = new HttpGet(url);
					NetworkManager2.NetworkResponse networkResponse;
					
					try 
					{
						// The reply body is stored as text in the track's image field, not as
						// bytes.
						networkResponse = NetworkManager2.getNetworkResponse(get);
						
						if (networkResponse.hasContent())
						{
							String resourceResponse = networkResponse.getContentString();
							
							// The track may have been removed by the Deletes section of this same
							// reply; a null lookup skips the update.
							Track track = trackDM.getById(id);
							
							if (track != null)
							{
								track.setImage(resourceResponse);
								trackDM.update(track);
							}
						}
					}
					catch (ClientProtocolException e)
					{
						// A failed download is printed only in debuggable builds and the loop
						// moves on, leaving that track's image null.
						if (App.DEBUGGABLE)
							e.printStackTrace();
					}
					catch (IOException e) 
					{
						if (App.DEBUGGABLE)
							e.printStackTrace();
					}
				}
			}
			
			
			// Preloading runs last; URLs from ResourceInfo come before those from WebInfo, and
			// each is passed to DisplayImage with null for the other two arguments.
			if (imagesToPreload.size() != 0)
			{
				for (String imageUrl : imagesToPreload) 
				{
					loader.DisplayImage(imageUrl, null, null);
				}
			}
		}
		catch (JSONException ex)
		{
			// Any JSONException, whether in parsing or in reading a section's top-level value,
			// aborts the rest of the sync; sections already committed stay written.
			if (Logcat.enabled())
				ex.printStackTrace();
			
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);
		}
	}
	
	
	@Override
	public void getAllCustomerData(boolean fetchFacebookFriends) throws ApiException
	{
		// Runs the readiness step before the request reads the device token.
		mRegisterDeviceExService.perform();
		
		// Customer markers live in their own preference file, so they are replaced independently
		// of the app data markers.
		SharedPreferences mods = mContext.getSharedPreferences("CustomerMods", Context.MODE_PRIVATE);
		// Sends the stored markers, the Facebook token and the flag that asks the server to
		// include Facebook friends.
		String response = ApiHandler.getAllCustomerData((HashMap<String, Integer>)mods.getAll(), 
				FacebookHelper.getFacebookToken(mContext), fetchFacebookFriends, DeviceTokenStorage.getDeviceToken());
		
		Vector<String> imagesToPreload = new Vector<String>();
		ImageLoader loader = ImageLoader.getInstance(ApplicationController.instance());
		
		
		try
		{
			JSONObject json = new JSONObject(response);
			DatabaseManager dm = ApplicationController.instance().getDatabaseManager();
			
			
			FacebookFriendDM facebookfriendDM = dm.getFacebookFriendDM();		
			HeatDM heatDM = dm.getHeatDM();			
			DriverDM driverDM = dm.getDriverDM();			
			MessageDM messageDM = dm.getMessageDM();			
			UserDM userDM = dm.getUserDM();			
			
			
			// save facebook friends in the database
			if (json.has("FacebookFriends") && !json.isNull("FacebookFriends"))
			{
				JSONArray facebookfriends = json.getJSONArray("FacebookFriends");
				
				if (facebookfriends != null)
				{
					final int facebookfriends_length = facebookfriends.length();
					
					if (facebookfriends_length != 0)
					{
						// One FacebookFriend is reused; the row is keyed by FacebookID and linked
						// to a customer through CustomerID.
						FacebookFriend friend = new FacebookFriend();
						JSONObject object = null;
						
						synchronized (dm.lock)
						{
							dm.getDatabase().beginTransaction();
							try
							{
								for (int i = 0; i < facebookfriends_length; i++)
								{										
									object = facebookfriends.getJSONObject(i);
									
									friend.setId(object.getString("FacebookID"));
									friend.setUserId(object.getString("CustomerID"));									
									String s = "";
									// A null LastRaceWithUser is stored as the empty string
									// instead of null.
									if (!object.isNull("LastRaceWithUser"))
									{										
										s = object.getString("LastRaceWithUser");
									}									
									friend.setPrevRaceTogether(s);									
									friend.setFirstname(object.getString("CustomerFirstName"));
									friend.setLastname(object.getString("CustomerLastName"));
										
									facebookfriendDM.addOrUpdate(friend);
								}
							}
							catch (Exception e)
							{}
							
							dm.getDatabase().setTransactionSuccessful();
							dm.getDatabase().endTransaction();
						}
					}
				}
			}

			
			// save heats in the database
			if (json.has("Heats") && !json.isNull("Heats"))
			{
				JSONArray heats = json.getJSONArray("Heats");
				
				if (heats != null)
				{
					final int heats_length = heats.length();
					
					if (heats_length != 0)
					{
						Heat heat = new Heat();
						JSONObject object = null;
						
						synchronized (dm.lock)
						{
							dm.getDatabase().beginTransaction();
							try
							{
								for (int i = 0; i < heats_length; i++)
								{										
									object = heats.getJSONObject(i);
									
									heat.setId(object.getString("ID"));
									heat.setName(object.getString("Description"));
									// StartTime goes through ParseUtils.parseDate and Sorting is
									// an integer mapped by SortingMode.parse.
									heat.setStartTime(ParseUtils.parseDate(object.getString("StartTime")));
									heat.setSortingMode(SortingMode.parse(object.getInt("Sorting")));
									heat.setActive(object.getBoolean("Active"));
									heat.setTrackId(object.getString("ResourceID"));
									// Each heat links to a track through ResourceID and to a
									// best-times group through BestTimesID.
									heat.setBestTimesId(object.getString("BestTimesID"));
										
									heatDM.addOrUpdate(heat);
								}
							}
							catch (Exception e)
							{}
	
							dm.getDatabase().setTransactionSuccessful();
							dm.getDatabase().endTransaction();
						}
					}
				}
			}

			
			// save drivers in the database
			if (json.has("Drivers") && !json.isNull("Drivers"))
			{
				JSONArray drivers = json.getJSONArray("Drivers");
				
				if (drivers != null)
				{
					final int drivers_length = drivers.length();
					
					if (drivers_length != 0)
					{
						Driver driver = new Driver();
						JSONObject object = null;
						
						synchronized (dm.lock)
						{
							dm.getDatabase().beginTransaction();
							try
							{							
								for (int i = 0; i < drivers_length; i++)
								{								
									object = drivers.getJSONObject(i);
									
									driver.setId(object.getString("ID"));
									driver.setHeatId(object.getString("HeatID"));
									driver.setUserId(object.getString("CustomerID"));
									driver.setNickName(object.getString("Nickname"));
									driver.setPosition(object.getInt("Position"));									
									// Best and average times are text turned into milliseconds by
									// ParseUtils.getMillis; Gap is stored as the text the server
									// sent.
									driver.setLow(ParseUtils.getMillis(object.getString("BestTime")));
									driver.setAverage(ParseUtils.getMillis(object.getString("Average")));
									driver.setGap(object.getString("Gap"));
										
									driverDM.addOrUpdate(driver);
								}
							}
							catch (Exception e)
							{}
							
							dm.getDatabase().setTransactionSuccessful();
							dm.getDatabase().endTransaction();
						}
					}
				}
			}
			
			
			// save messages in the database
			if (json.has("Messages") && !json.isNull("Messages"))
			{
				JSONArray messages = json.getJSONArray("Messages");
				
				// The unread message count listeners are notified whenever Messages is present and
				// not null, even when the array is empty.
				if (messages != null)
				{
					final int messages_length = messages.length();
					
					if (messages_length != 0)
					{
						Message message = new Message();
						JSONObject object = null;
						
						synchronized (dm.lock)
						{
							dm.getDatabase().beginTransaction();
							try
							{						
								for (int i = 0; i < messages_length; i++)
								{										
									object = messages.getJSONObject(i);
									
									message.setId(object.getString("ID"));
									message.setTitle(object.getString("Title"));									
									// Created is parsed into a date and stored as epoch
									// milliseconds.
									message.setCreated(ParseUtils.parseDate(object.getString("Created")).getTime());									
									// Only a null Read marks the message unread; any non-null
									// value, whatever it is, marks it read.
									if (object.isNull("Read"))
										message.setRead(false);
									else
										message.setRead(true);
									message.setContent(object.getString("Content"));
									
										
									messageDM.addOrUpdate(message);
									
									// Queues the message header image URL for preloading after all
									// sections are saved.
									imagesToPreload.add(ImageUtil.getMessageHeaderImage(mContext, message.getId()));
								}
							}
							catch (Exception e)
							{}
							
							dm.getDatabase().setTransactionSuccessful();
							dm.getDatabase().endTransaction();
						}
					}					
					
					
					// notify the listeners so it can update itself
					ListenerManager.notifyListeners("unreadmessagecount");
				}
			}
			
			
			// save customers in the database
			if (json.has("Customers") && !json.isNull("Customers"))
			{
				JSONArray customers = json.getJSONArray("Customers");
				
				if (customers != null)
				{
					final int customers_length = customers.length();
					
					if (customers_length != 0)
					{
						// Only the public fields are refreshed for other customers: names,
						// nickname and gender.
						User user = new User();
						JSONObject object = null;
						
						synchronized (dm.lock)
						{
							dm.getDatabase().beginTransaction();
							try
							{
								for (int i = 0; i < customers_length; i++)
								{										
									object = customers.getJSONObject(i);
									
									user.setId(object.getString("ID"));
									user.setFirstname(object.getString("FirstName"));
									user.setLastname(object.getString("LastName"));
									user.setNickname(object.getString("Nickname"));
									user.setGender(Gender.parse(object.getInt("Gender")));
										
									userDM.addOrUpdate(user);									
								}
							}
							catch (Exception e)
							{}
							
							dm.getDatabase().setTransactionSuccessful();
							dm.getDatabase().endTransaction();
						}
					}
				}
			}
			
			
			// The logged-in customer is built as a fresh User with the full profile and saved
			// through saveCurrentUser, apart from the Customers loop and outside any transaction.
			if (json.has("LoggedInCustomer") && !json.isNull("LoggedInCustomer"))
			{
				JSONObject object = json.getJSONObject("LoggedInCustomer");
				String sTemp;
				
				User user = new User();
				
				user.setId(object.getString("ID"));
				user.setNickname(object.getString("Nickname"));
				user.setFirstname(object.getString("FirstName"));
				user.setLastname(object.getString("LastName"));
				user.setLastname2(object.getString("LastName2"));
				user.setGender(Gender.parse(object.getInt("Gender")));
				
				JSONObject jStats = object.getJSONObject("SimpleRaceStatistics");
				// Worked example: FirstPlaces 2, SecondPlaces 1, ThirdPlaces 0 and TotalRaces 7
				// give the string "7,2,1,0", total first and then places in order.
				int numbers[] = new int[4];
				numbers[0] = jStats.getInt("FirstPlaces");
				numbers[1] = jStats.getInt("SecondPlaces");
				numbers[2] = jStats.getInt("ThirdPlaces");
				numbers[3] = jStats.getInt("TotalRaces");
				user.setSimpleRaceResults(numbers[3] + "," + numbers[0] + "," + numbers[1] + "," + numbers[2]);
				
				user.setAllowMail(object.getBoolean("AcceptsMail"));
				user.setAcceptSocialMessages(object.getBoolean("AcceptsSocialMessages"));
				sTemp = object.getString("Birthdate");
				// getString returns a JSON null as the text "null", so that text maps to no
				// birthday instead of being passed to the date parser.
				user.setBirthday(sTemp != null && !sTemp.equals("null") ? ParseUtils.parseDate(sTemp) : null);
				user.setStreet(object.getString("Street"));
				user.setHouseNumber(object.getString("Number"));
				user.setBox(object.getString("Box"));
				user.setPostalCode(object.getString("ZIP"));
				user.setCity(object.getString("City"));
				user.setCountryId(object.getString("Country"));
				user.setEmail(object.getString("Email"));
				user.setPhoneNumber(object.getString("Phone"));
				user.setMobileNumber(object.getString("Mobile"));
				sTemp = object.getString("MembershipExpiration");
				// Same null-text rule for the membership expiry date.
				user.setExpireDate(sTemp != null && !sTemp.equals("null") ? ParseUtils.parseDate(sTemp) : null);
				user.setConfirmationCode(object.getString("CC"));
				// Both flags are set before saving so the stored row counts as the current,
				// logged-in user.
				user.setCurrentUser(true);
				user.setLoggedIn(true);
				
				userDM.saveCurrentUser(user);
			}
			
			
			// delete stuff
			if (json.has("Deletes") && !json.isNull("Deletes"))
			{
				JSONObject deletes = json.getJSONObject("Deletes");
				
				if (deletes != null && deletes.length() != 0)
				{
					// deleteArray is reused for every section below, each read as a list of
					// integer ids.
					JSONArray deleteArray;					
					
					
					// delete facebook friends
					if (deletes.has("FacebookFriends") && !deletes.isNull("FacebookFriends"))
					{
						deleteArray = deletes.getJSONArray("FacebookFriends");
						
						if (deleteArray.length() != 0)
						{
							synchronized (dm.lock)
							{
								dm.getDatabase().beginTransaction();
								try
								{
									final int deleteArray_length = deleteArray.length();
									
									for (int i = 0; i < deleteArray_length; i++)
									{
										// Facebook friends are deleted by integer id, in the same
										// lock-and-transaction pattern as the other sections.
										facebookfriendDM.deleteById(deleteArray.getInt(i));
									}
								}
								catch (Exception e)
								{}
								
								dm.getDatabase().setTransactionSuccessful();
								dm.getDatabase().endTransaction();
							}
						}						
					}
					
										
					// delete heats in the database
					if (deletes.has("Heats") && !deletes.isNull("Heats"))
					{
						deleteArray = deletes.getJSONArray("Heats");
						
						if (deleteArray.length() != 0) 
						{
							synchronized (dm.lock)
							{
								dm.getDatabase().beginTransaction();
								try
								{
									final int deleteArray_length = deleteArray.length();
									
									for (int i = 0; i < deleteArray_length; i++) 
									{
										heatDM.deleteById(deleteArray.getInt(i));
									}
								}
								catch (Exception e)
								{}
								
								dm.getDatabase().setTransactionSuccessful();
								dm.getDatabase().endTransaction();
							}
						}						
					}
					
					
					// delete drivers in the database
					if (deletes.has("Drivers") && !deletes.isNull("Drivers"))
					{
						deleteArray = deletes.getJSONArray("Drivers");
						
						if (deleteArray.length() != 0) 
						{
							synchronized (dm.lock)
							{
								dm.getDatabase().beginTransaction();
								try
								{
									final int deleteArray_length = deleteArray.length();
									
									for (int i = 0; i < deleteArray_length; i++) 
									{
										driverDM.deleteById(deleteArray.getInt(i));
									}
								}
								catch (Exception e)
								{}
								
								dm.getDatabase().setTransactionSuccessful();
								dm.getDatabase().endTransaction();
							}
						}
					}
					
					// delete messages in the database
					if (deletes.has("Messages") && !deletes.isNull("Messages"))
					{
						deleteArray = deletes.getJSONArray("Messages");
						
						if (deleteArray.length() != 0) 
						{
							synchronized (dm.lock)
							{
								dm.getDatabase().beginTransaction();
								try
								{
									final int deleteArray_length = deleteArray.length();
									
									for (int i = 0; i < deleteArray_length; i++) 
									{
										messageDM.deleteById(deleteArray.getInt(i));										
									}
								}
								catch (Exception e)
								{}
								
								dm.getDatabase().setTransactionSuccessful();
								dm.getDatabase().endTransaction();
							}
						}
					}
					
					// delete customers in the database
					if (deletes.has("Customers") && !deletes.isNull("Customers"))
					{
						deleteArray = deletes.getJSONArray("Customers");
						
						if (deleteArray.length() != 0)
						{
							synchronized (dm.lock)
							{
								dm.getDatabase().beginTransaction();
								try
								{
									final int deleteArray_length = deleteArray.length();
									
									for (int i = 0; i < deleteArray_length; i++)
									{
										// Customers are deleted by integer id through the UserDM,
										// the same store that holds the logged-in user.
										userDM.deleteById(deleteArray.getInt(i));
									}
								}
								catch (Exception e)
								{}
								
								dm.getDatabase().setTransactionSuccessful();
								dm.getDatabase().endTransaction();
							}
						}						
					}
				}
			}			
			
			
			// save the returned mods in the preferences
			if (json.has("Mods") && !json.isNull("Mods"))
			{
				JSONObject responsemods = json.getJSONObject("Mods");
				
				if (responsemods != null && responsemods.length() != 0)
				{										
					// Same replace rule as in getAllAppData, applied to the CustomerMods file:
					// clear and commit first, then write each returned integer.
					mods.edit().clear().commit();
					SharedPreferences.Editor editor = mods.edit();
					
					Iterator<?> keys = responsemods.keys();
					String key = "";
					
					while (keys.hasNext())
					{
						key = (String)keys.next();
						editor.putInt(key, responsemods.getInt(key));
					}
					
					editor.commit();
				}
			}			
			
			
			// Message header images are preloaded only after every section and the markers are
			// saved.
			if (imagesToPreload.size() != 0)
			{
				for (String imageUrl : imagesToPreload)
				{
					loader.DisplayImage(imageUrl, null, null);
				}
			}
		}
		catch (JSONException ex)
		{
			if (Logcat.enabled())
				ex.printStackTrace();
			
			// Leaving here skips the customerdata notification below; an ApiException from the
			// request is not caught in this method, so it also skips the notification and is not
			// passed through checkNotAuthorizedException.
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);
		}
		
		// notify the listeners so they can update themselves
		ListenerManager.notifyListeners("customerdata");
	}
	
	
	@Override
	public boolean unlink() throws ApiException
	{
		// Connectivity check only; the reply's Result decides the returned value.
		mCheckInternetConnectionService.perform();		
		String response = ApiHandler.unlink(DeviceTokenStorage.getDeviceToken());
		
		try
		{
			JSONObject json = new JSONObject(response);
			// True only when Result is the text "true" in any letter case; any other value returns
			// false.
			return Boolean.parseBoolean(json.getString("Result"));
		}
		catch (JSONException ex)
		{
			if (App.DEBUGGABLE)
				ex.printStackTrace();
			
			Logcat.d(TAG, "unlink: server response: " + response);
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);
		}
	}
	
	
	@Override
	public boolean hasValidMembership() throws ApiException
	{
		// Runs the connectivity check and then the registration step, so the network is checked
		// before registration is attempted.
		mCheckInternetConnectionService.perform();
		mRegisterDeviceExService.perform();
		String response = ApiHandler.hasValidMembership(DeviceTokenStorage.getDeviceToken());
		
		try
		{
			JSONObject json = new JSONObject(response);
			// True only when Result is the text "true" in any letter case; a missing Result throws
			// JSONException and ends as UnexpectedServerResponse.
			return Boolean.parseBoolean(json.getString("Result"));
		}
		catch (JSONException ex)
		{
			if (App.DEBUGGABLE)
				ex.printStackTrace();
			
			Logcat.d(TAG, "hasValidMembership: server response: " + response);
			throw new ApiException(ex, ApiExceptionType.UnexpectedServerResponse);
		}
	}
}
