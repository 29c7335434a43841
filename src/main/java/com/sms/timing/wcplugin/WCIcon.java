package com.sms.timing.wcplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import obravia.util.Res;

import be.obravia.smstiming.system.ApplicationController;

public class WCIcon
{
    /**
     * The thumbnail sent along with a WeChat message: the drawable "wechat".
     */
    public Bitmap icon()
    {
        // The application context lets the icon be decoded without an activity. decodeResource
        // returns null when the drawable cannot be decoded.
        Context context = ApplicationController.instance().getApplicationContext();
        return BitmapFactory.decodeResource(context.getResources(), Res.drawable("wechat"));
    }
}
