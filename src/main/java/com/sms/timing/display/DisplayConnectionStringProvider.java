/*
 * Builds the driver display web address for a track and the signed-in user. The current user's
 * nickname is read on each call. When there is no nickname, nothing is added to the builder.
 */
package com.sms.timing.display;

import android.net.Uri;

import obravia.helper.XMLConfigHelper;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.data.models.track.Track;
import be.obravia.smstiming.system.ApplicationController;

public class DisplayConnectionStringProvider
{
    Track _track;
    
    public DisplayConnectionStringProvider(Track aTrack)
    {
        _track = aTrack;
    }
    
    public String getURL()
    {
        String nickname = null;
        // Looked up on every call rather than cached, so the nickname in the URL matches whoever
        // is signed in now.
        User user = ApplicationController.instance().getDatabaseManager().getUserDM().getCurrentUser();
        if (user != null)
        {
            nickname = user.getNickname();
        }
        
        Uri.Builder builder = new Uri.Builder(); 
        if (nickname != null)
        {
            builder.scheme("http");
            // appendEncodedPath takes the host part as it is, while each appendPath below
            // percent-encodes its segment, so a nickname such as "Jo B" becomes "Jo%20B".
            builder.appendEncodedPath("/driverdisplay.kartservice.example");
            builder.appendPath("timing");
            // Segment order is track name, configured website id, then nickname.
            builder.appendPath(_track.getName());
            builder.appendPath(XMLConfigHelper.getString("app", "websiteid"));
            builder.appendPath(nickname);
        }
        return builder.build().toString();
    }
}
