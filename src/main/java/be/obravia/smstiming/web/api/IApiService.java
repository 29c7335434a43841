/*
 * Declares the service calls the app relies on: device and push registration, user login,
 * registration and update, messages and news, rankings, Facebook friends, messages and
 * invitations, contact details and membership. Every method declares ApiException. Several return
 * void, so calling them only reports failure. TestApiService implements this interface with fixed
 * answers and delays.
 */
package be.obravia.smstiming.web.api;

import be.obravia.smstiming.data.models.Message;
import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.ui.stats.util.RankingItem;

import java.util.Vector;

public interface IApiService {
    public void getAllCustomerData(boolean fetchFacebookFriends) throws ApiException;

    public void markMessagesRead(Vector<String> messageIds) throws ApiException;

    public void updatePushId(String pushId) throws ApiException;

    public void getAllAppData() throws ApiException;

    public void getFacebookFriendsForInvitation() throws ApiException;

    public boolean sendFacebookMessage(String customerId, String facebookId, String message) throws ApiException;

    public boolean sendFacebookInvite(String customerId, String facebookId, String message) throws ApiException;

    /**
     * The minimum date is passed as a String, not a Date, and the result is a Vector of
     * RankingItem.
     */
    public Vector<RankingItem> getRanking(String minDate, boolean onlyFacebookFriends,
            String bestTimesGroupID) throws ApiException;

    /**
     * The page number is a String, while the page size is an int.
     */
    public Vector<Message> getNews(String pageNumber, int pageSize) throws ApiException;

    public void registerDevice(String pushId, String deviceLanguage) throws ApiException;

    public User registerUser(User user) throws ApiException;

    public User updateUser(User user) throws ApiException;

    public void sendContactInformation(String name, String email, String message) throws ApiException;

    public boolean uploadUserPicture(byte[] picture, String contentType) throws ApiException;

    public User basicLogin(String userInput) throws ApiException;

    /**
     * Also declares FacebookLoginException, so an implementation can report candidate users or a
     * Facebook user instead of returning one.
     */
    public User facebookLogin(String facebookId, String facebookAccessToken) throws ApiException, FacebookLoginException;

    public User confirmFacebookAccount(String userId, String email, String facebookId, String facebookAccessToken)
            throws ApiException;

    public boolean unlink() throws ApiException;

    public boolean hasValidMembership() throws ApiException;
}
