/*
 * Implements IApiService without any network access: each call sleeps the calling thread for a
 * fixed time, then returns or throws a fixed result. The one piece of shared state is the device
 * token, which registerDevice sets and the constructor requests at once. The guarded methods throw
 * NotAuthorized unless the token equals the literal that registerDevice stores. The login methods
 * build User objects by parsing embedded JSON with UserParser. Most calls block for between 0.5
 * and 3.5 seconds, so they must not run on a thread that has to stay responsive.
 */
package be.obravia.smstiming.web.api;

import android.content.Context;

import be.obravia.smstiming.data.models.Message;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.ui.stats.util.RankingItem;
import be.obravia.smstiming.web.api.parsers.UserParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class TestApiService implements IApiService {

    /**
     * JSON user record returned by basicLogin("1111") and confirmFacebookAccount. facebookLogin
     * uses it as its first and third candidate. It is parsed again on every use, so each caller
     * gets a new User.
     */
    private static final String USER_DATA = "{\"Phone\":null,"
            + "\"Street\":null,"
            + "\"Number\":null,"
            + "\"Box\":null,"
            + "\"SimpleRaceStatistics\":null,"
            + "\"Country\":null,"
            + "\"LastName\":\"Vermeulen Janssen\","
            + "\"City\":null,"
            + "\"ZIP\":null,"
            + "\"Email\":null,"
            + "\"Nickname\":\"RacerOne\","
            + "\"AcceptsMail\":true,"
            + "\"Mobile\":null,"
            + "\"ID\":3863147,"
            + "\"Birthdate\":\"1988-07-04T00:00:00\","
            + "\"FirstName\":\"Lotte\","
            + "\"AcceptsSocialMessages\":true}";

    /**
     * Second JSON record, used only as the middle candidate of facebookLogin.
     */
    private static final String USER2_DATA = "{\"Phone\":null,"
            + "\"Street\":null,"
            + "\"Number\":null,"
            + "\"Box\":null,"
            + "\"SimpleRaceStatistics\":null,"
            + "\"Country\":null,"
            + "\"LastName\":\"Pieter Claes\","
            + "\"City\":null,"
            + "\"ZIP\":null,"
            + "\"Email\":null,"
            + "\"Nickname\":\"Formula Pieter\","
            + "\"AcceptsMail\":true,"
            + "\"Mobile\":null,"
            + "\"ID\":54654133,"
            + "\"Birthdate\":\"1987-06-04T00:00:00\","
            + "\"FirstName\":\"Pieter\","
            + "\"AcceptsSocialMessages\":true}";

    /**
     * Null until registerDevice runs. Any value other than the literal "deviceToken" makes the
     * guarded calls throw NotAuthorized.
     */
    private String deviceToken;

    /**
     * Registers during construction so guarded calls work straight away; this blocks the
     * constructing thread for two seconds. The context argument is not read.
     */
    public TestApiService(Context ctx) {
        try {
            // Register with an empty push id and an empty language
            registerDevice("", "");
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updatePushId(String pushId) throws ApiException {
        // Unlike most calls this one has no delay. It succeeds only when registered and does not
        // keep pushId.
        if (checkDeviceToken()) {
            return;
        } else {
            throw new ApiException(ApiExceptionType.NotAuthorized);
        }
    }

    @Override
    public void registerDevice(String pushId, String deviceLanguage) throws ApiException {
        waitWithLoading(2000);
        setDeviceToken("deviceToken");
    }

    @Override
    public User basicLogin(String userInput) throws ApiException {
        waitWithLoading(2000);
        if (!checkDeviceToken()) {
            throw new ApiException(ApiExceptionType.NotAuthorized);
        }
        // Outcomes: null gives Unknown, "dusty" returns a null user, "1111" returns the parsed
        // USER_DATA, and any other input, for example "2222", gives NotFound.
        if (userInput != null) {
            if (userInput.equals("dusty")) {
                return null;
            } else if (userInput.equals("1111")) {
                return UserParser.parse(USER_DATA);
            } else {
                throw new ApiException(ApiExceptionType.NotFound);
            }
        } else {
            throw new ApiException(ApiExceptionType.Unknown);
        }
    }

    @Override
    public User facebookLogin(String facebookId, String facebookAccessToken) throws ApiException,
            FacebookLoginException {
        waitWithLoading(2000);
        if (!checkDeviceToken()) {
            throw new ApiException(ApiExceptionType.NotAuthorized);
        }

        // Never returns a user. It collects three candidates (the first record twice, the second
        // once) and throws them with NotFound.
        ArrayList<User> possibleUsers = new ArrayList<User>();
        possibleUsers.add(UserParser.parse(USER_DATA));
        possibleUsers.add(UserParser.parse(USER2_DATA));
        possibleUsers.add(UserParser.parse(USER_DATA));

        // Each candidate is stamped with the current time as its last race.
        possibleUsers.get(0).setLastRace(new Date());
        possibleUsers.get(1).setLastRace(new Date());
        possibleUsers.get(2).setLastRace(new Date());

        throw new FacebookLoginException(ApiExceptionType.NotFound, possibleUsers);
    }

    @Override
    public User confirmFacebookAccount(String userId, String email, String facebookId,
            String facebookAccessToken) throws ApiException {
        waitWithLoading(2000);
        if (!checkDeviceToken()) {
            throw new ApiException(ApiExceptionType.NotAuthorized);
        }
        // Returns the first record whatever the arguments, once registered.
        return UserParser.parse(USER_DATA);
    }

    @Override
    public User updateUser(User user) throws ApiException {
        // Delegates, so it has the same delay, token check and outcome as registerUser.
        return registerUser(user);
    }

    @Override
    public User registerUser(User user) throws ApiException {
        waitWithLoading(2000);
        if (!checkDeviceToken()) {
            throw new ApiException(ApiExceptionType.NotAuthorized);
        }
        // Once the token check passes, it always ends in Unknown, so neither registration nor
        // update returns a user.
        throw new ApiException(ApiExceptionType.Unknown);
    }

    @Override
    public boolean uploadUserPicture(byte[] picture, String contentType)
            throws ApiException {
        waitWithLoading(2000);
        if (!checkDeviceToken()) {
            throw new ApiException(ApiExceptionType.NotAuthorized);
        }
        // Reports success for any picture once the device is registered.
        return true;
    }

    @Override
    public void sendContactInformation(String name, String email, String message)
            throws ApiException {
        // No token check; it only waits.
        waitWithLoading(2000);
    }

    /**
     * Not declared in IApiService. It checks the token with no delay and does nothing else.
     */
    public void getAllData() throws ApiException {
        if (!checkDeviceToken()) {
            throw new ApiException(ApiExceptionType.NotAuthorized);
        }
    }

    private boolean checkDeviceToken() {
        // The null check comes first, so an unregistered instance returns false instead of
        // failing.
        return deviceToken != null && deviceToken.equals("deviceToken");
    }

    private void waitWithLoading(long loadingInMillis) {
        try {
            // On interrupt the trace is printed and the wait ends early. Thread.sleep clears the
            // interrupt flag when it throws.
            Thread.sleep(loadingInMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    @Override
    public boolean sendFacebookMessage(String customerId, String facebookId, String message)
            throws ApiException {
        // The Facebook message and invite calls skip the token check and report true after two
        // seconds.
        waitWithLoading(2000);

        return true;
    }

    @Override
    public boolean sendFacebookInvite(String customerId, String facebookId, String message)
            throws ApiException {
        waitWithLoading(2000);

        return true;
    }

    @Override
    public void getFacebookFriendsForInvitation() throws ApiException {
        // The longest wait in this class, 3.5 seconds; nothing is fetched.
        waitWithLoading(3500);
    }

    @Override
    public Vector<RankingItem> getRanking(String minDate, boolean onlyFacebookFriends,
            String bestTimesGroupID) throws ApiException {
        waitWithLoading(1500);
        // Returns an empty Vector whatever the filters, so callers see an empty ranking.
        return new Vector<RankingItem>();
    }

    @Override
    public Vector<Message> getNews(String pageNumber, int pageSize) throws ApiException {
        waitWithLoading(3200);
        // Always an empty page, after 3.2 seconds, for any page number or size.
        return new Vector<Message>();
    }

    @Override
    public void markMessagesRead(Vector<String> messageIds) throws ApiException {
        // Half-second wait; the given ids are not changed.
        waitWithLoading(500);
    }

    @Override
    public void getAllAppData() throws ApiException {
        waitWithLoading(3000);
    }

    @Override
    public void getAllCustomerData(boolean fetchFacebookFriends) throws ApiException {
        waitWithLoading(2000);
    }

    /**
     * Reports true after one second but leaves the device token set, so guarded calls still pass
     * afterwards.
     */
    @Override
    public boolean unlink() throws ApiException {
        waitWithLoading(1000);
        return true;
    }

    @Override
    public boolean hasValidMembership() throws ApiException {
        waitWithLoading(500);
        // Reports a valid membership after half a second, without a token check.
        return true;
    }

}
