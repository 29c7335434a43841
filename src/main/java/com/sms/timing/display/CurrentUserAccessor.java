/*
 * Wraps the signed-in user from the user data manager and answers whether that user still holds a
 * valid membership.
 */
package com.sms.timing.display;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.system.ApplicationController;

public class CurrentUserAccessor
{
    final User _user;
    
    public CurrentUserAccessor()
    {
        // The user is read once, here, so later sign-ins or sign-outs are not seen by this
        // instance; make a new accessor to get fresh state.
        _user = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
    }
    
    public Boolean membershipStillValid()
    {
        // False when there is no user or the user has no nickname; only then is the user's own
        // validity check asked.
        return _user != null && _user.getNickname() != null && _user.memberShipStillValid();
    }
    
    public User getUser()
    {
        return _user;
    }
}
