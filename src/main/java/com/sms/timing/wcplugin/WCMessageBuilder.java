/*
 * Builds a WeChat share request for a web page, using either the app-store share link or a race
 * picture link. A static factory sets the URL and the translated text, then toTimeline or toFriend
 * picks the scene and copies that text into the title or the description. Only then should build
 * be called, which packs the URL, the text and a PNG thumbnail of the app icon into a request with
 * a unique transaction id.
 */
package com.sms.timing.wcplugin;

import android.graphics.Bitmap;

import obravia.helper.XMLConfigHelper;

import be.obravia.smstiming.util.TranslationHelper;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;

public class WCMessageBuilder
{
    private String mUrl;
    private String mDescription;
    private String mTitle;
    private int mScene;
    private String mText;

    public WCMessageBuilder(String aUrl)
    {
        mUrl = aUrl;
    }

    /**
     * Reads mText as it is now, so it needs a factory to have set the text first. A builder made
     * with the constructor alone gets a null title.
     */
    public WCMessageBuilder toTimeline()
    {
        mScene = SendMessageToWX.Req.WXSceneTimeline;
        mTitle = mText;

        return this;
    }

    /**
     * The text goes into the description instead of the title. If both scene methods are called,
     * both fields are filled and the last call's scene wins.
     */
    public WCMessageBuilder toFriend()
    {
        mScene = SendMessageToWX.Req.WXSceneSession;
        mDescription = mText;

        return this;
    }

    /**
     * If neither scene method was called, the scene is the int default 0 and both title and
     * description are null.
     */
    public SendMessageToWX.Req build()
    {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = mUrl;
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = mTitle;
        msg.description = mDescription;
        // The icon is encoded again on every build.
        byte[] appIcon = convert(new WCIcon().icon());
        msg.thumbData = appIcon;
        msg.mediaObject = webpage;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = mScene;

        return req;
    }

    public static WCMessageBuilder appStoreBuilder()
    {
        final String webclientid = XMLConfigHelper.getString("app", "webclientid", "");
        // The web client id from the app config becomes one path segment of the share URL.
        WCMessageBuilder b = new WCMessageBuilder(String.format("http://share.kartlink.example/%s/wechat", webclientid));
        b.mText = TranslationHelper.getTranslation("SLSHAREMESSAGE");
        return b;
    }

    public static WCMessageBuilder raceBuilder(String aRaceId)
    {
        WCMessageBuilder b = new WCMessageBuilder(new WCRacePictureProvider(aRaceId).url());
        b.mText = TranslationHelper.getTranslation("SLRACESHAREMESSAGE");
        return b;
    }

    private byte[] convert(Bitmap aBmp)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        aBmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    private String buildTransaction(String type)
    {
        // The type is followed by the current milliseconds, so a clock reading of 12345 gives
        // "webpage12345".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
