/*
 * Supplies the booking screen with the title key and URL for the driver display of one track. The
 * URL is built once from the track and the current user.
 */
package com.sms.timing.display;

import be.obravia.smstiming.data.models.track.Track;
import be.obravia.smstiming.ui.booking.IBookingActivityBehavior;

public class DisplayActivityBehavior implements IBookingActivityBehavior
{
    private static final long serialVersionUID = 1L;
    
    private String _url;
    
    public DisplayActivityBehavior(Track aTrack)
    {
        // Computed once at construction, so a change of user afterwards leaves this URL unchanged.
        _url = new DisplayConnectionStringProvider(aTrack).getURL();
    }
    
    public String getHeaderTitleTextKey()
    {
        return "SLDRIVERDISPLAY";
    }
    
    public Boolean shouldStartUrlLoading()
    {
        // DisplayConnectionStringProvider adds no path when there is no nickname, so this check
        // keeps the screen from loading that URL.
        return _url != null && _url.length() > 0;
    }
    
    public String getUrl()
    {
        return _url;
    }

    public String getTrackerPageUrl()
    {
    	return "/display";
    }

}
