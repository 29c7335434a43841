/*
 * A broadcast receiver that registers this app with the messaging SDK each time it receives a
 * broadcast, using the configured app key.
 */
package com.sms.timing.wcplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WCAppRegister extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        // A new API object is created per broadcast, with no app id passed at creation; the id is
        // supplied through registerApp instead.
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(new WCAppID().getID());
    }
}
