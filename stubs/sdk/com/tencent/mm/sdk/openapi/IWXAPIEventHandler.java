/*
 * Stand-in for com.tencent.mm.sdk.openapi.IWXAPIEventHandler of the WeChat SDK (old libammsdk API, not
 * served by any registry): receives what IWXAPI.handleIntent reads from an intent WeChat sent back.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
