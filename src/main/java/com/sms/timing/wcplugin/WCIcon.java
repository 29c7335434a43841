package com.sms.timing.wcplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import obravia.util.Res;

import be.obravia.smstiming.system.ApplicationController;

public class WCIcon
{
    private static final int FALLBACK_SIZE = 64;

    /**
     * The thumbnail sent along with a WeChat message: the drawable "wechat", or a plain drawn icon when that
     * drawable is not a bitmap.
     */
    public Bitmap icon()
    {
        Context context = ApplicationController.instance().getApplicationContext();
        Bitmap result = BitmapFactory.decodeResource(context.getResources(), Res.drawable("wechat"));
        if (result == null)
        {
            result = Bitmap.createBitmap(FALLBACK_SIZE, FALLBACK_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(9, 187, 7));
            canvas.drawCircle(FALLBACK_SIZE / 2f, FALLBACK_SIZE / 2f, FALLBACK_SIZE / 2f, paint);
        }
        return result;
    }
}
