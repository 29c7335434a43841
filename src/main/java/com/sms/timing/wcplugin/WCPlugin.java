/*
 * Wraps the WeChat SDK API: it creates the API lazily from the app id and this context, registers
 * the app when constructed, and sends requests made by WCMessageBuilder. Incoming intents are
 * passed to the SDK with this object as the handler. Its request and response callbacks ignore
 * every type and error code.
 */
package com.sms.timing.wcplugin;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WCPlugin implements IWXAPIEventHandler
{
    private IWXAPI              m_WechatApi    = null;
    private Context             m_Context      = null;

    public WCPlugin(Context aContext)
    {
        m_Context = aContext;
        registerApp();
    }

    private void registerApp()
    {
        if (getApi() != null)
            getApi().registerApp(new WCAppID().getID());
    }

    public void handleIntent(Intent aIntent)
    {
        getApi().handleIntent(aIntent, this);
    }

    /**
     * Reads the field directly rather than through getApi, so it returns false whenever no API
     * could be created.
     */
    public boolean isAvailable()
    {
        boolean result = false;
        if (m_WechatApi != null)
        {
            result = m_WechatApi.isWXAppInstalled();
        }
        return result;
    }

    public boolean send(WCMessageBuilder aBuilder)
    {
        return getApi().sendReq(aBuilder.build());
    }

    /**
     * Stays null while the app id is empty or the context is null, and then handleIntent and send
     * get null from here.
     */
    private IWXAPI getApi()
    {
        if (m_WechatApi == null)
        {
            String appId = new WCAppID().getID();
            if (appId.length() > 0 && m_Context != null)
            {
                m_WechatApi = WXAPIFactory.createWXAPI(m_Context, appId, true);
            }
        }
        return m_WechatApi;
    }

    @Override
    public void onReq(BaseReq req)
    {
        switch (req.getType())
        {
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp)
    {
        switch (resp.errCode)
        {
            default:
                break;
        }
    }
}
