/*
 * Reads the messaging app key from the app configuration when created.
 */
package com.sms.timing.wcplugin;

import obravia.helper.XMLConfigHelper;

public class WCAppID
{
    /**
     * An empty string is the fallback when the config key is absent.
     */
    private String m_AppId = XMLConfigHelper.getString("app", "weChatAppKey", "");

    public String getID()
    {
        return m_AppId;
    }
}
