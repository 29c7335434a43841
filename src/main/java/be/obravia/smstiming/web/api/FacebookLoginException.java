/*
 * An ApiException for a Facebook login that does not map to one account. Which constructor is used
 * decides the payload: either the Facebook user or a list of possible users is set, and the other
 * field stays null.
 */
package be.obravia.smstiming.web.api;

import be.obravia.smstiming.data.models.User;

import java.util.ArrayList;

public class FacebookLoginException extends ApiException {

    private static final long serialVersionUID = 1L;
    private ArrayList<User> possibleUsers;
    private User facebookUser;

    public FacebookLoginException(ApiExceptionType exceptionType, User facebookUser) {
        super(exceptionType);
        this.facebookUser = facebookUser;
    }

    /**
     * TestApiService uses this form, passing three candidate users with NotFound.
     */
    public FacebookLoginException(ApiExceptionType exceptionType, ArrayList<User> possibleUsers) {
        super(exceptionType);
        this.possibleUsers = possibleUsers;
    }

    public ArrayList<User> getPossibleUsers() {
        return possibleUsers;
    }

    public void setPossibleUsers(ArrayList<User> possibleUsers) {
        this.possibleUsers = possibleUsers;
    }

    public User getFacebookUser() {
        return facebookUser;
    }

    public void setFacebookUser(User facebookUser) {
        this.facebookUser = facebookUser;
    }
}
