/*
 * Stand-in for com.tencent.mm.sdk.openapi.IWXAPI of the WeChat SDK (old libammsdk API, not served by any
 * registry): the app's handle on the WeChat app. WXAPIFactory makes it and documents how it talks to WeChat.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * Declares fewer methods than the SDK interface, which also has sendResp, openWXApp and
 * unregisterApp.
 */
public interface IWXAPI {
	/** records the app id sent along with every request */
	boolean registerApp(String appId);

	/** reads a response WeChat sent back in the intent and passes it to handler.onResp; false when none */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	/** whether the package "com.tencent.mm" is installed */
	boolean isWXAppInstalled();

	/** hands the request over to the WeChat app; false when no activity takes it */
	boolean sendReq(BaseReq req);
}
