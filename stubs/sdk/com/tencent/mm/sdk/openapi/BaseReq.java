/*
 * Stand-in for com.tencent.mm.sdk.openapi.BaseReq of the WeChat SDK (old libammsdk API, not served by any
 * registry): a request handed over to the WeChat app.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	/** chosen by the sender; WeChat's response carries it back */
	public String transaction;

	public abstract int getType();
}
