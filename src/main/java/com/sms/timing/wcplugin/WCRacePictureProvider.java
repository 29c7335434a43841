/*
 * Builds the mobile page URL for a race statistic. The host is chosen from the configured API URL,
 * and the language tag comes from the device locale.
 */
package com.sms.timing.wcplugin;

import obravia.helper.XMLConfigHelper;

import java.util.Locale;

public class WCRacePictureProvider
{
    private String mStatId;
    
    public WCRacePictureProvider(String aStatId)
    {
        mStatId = aStatId;
    }
    
    public String url()
    {
        return String.format("http://%s/DriverRaceStatFBPost/MobilePage?id=%s&lan=%s", webserver(), mStatId, lang());
    }
    
    /**
     * The host depends on which known API host the config URL contains; when neither matches, the
     * result stays an empty string.
     */
    private String webserver()
    {
        String result = "";
        String apiUrl = XMLConfigHelper.getString("app", "apiUrl");
        if (apiUrl.indexOf("go4.kartservice.example") != -1)
        {
            result = "facebook4.kartservice.example";
        }
        else if (apiUrl.indexOf("go.kartservice.example") != -1)
        {
            result = "facebook.kartservice.example";
        }
        return result;
    }
    
    private String lang()
    {
        // The locale's underscore form becomes a hyphenated tag; for example en_US gives "en-US".
        return Locale.getDefault().toString().replace('_', '-');
    }
}
