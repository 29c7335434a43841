/*
 * Stand-in for com.tencent.mm.sdk.openapi.BaseResp of the WeChat SDK (old libammsdk API, not served by any
 * registry): WeChat's answer to a request, as IWXAPI.handleIntent reads it (0 = success).
 */
package com.tencent.mm.sdk.openapi;

/**
 * Concrete, with no errStr or getType, unlike the abstract SDK class.
 */
public class BaseResp {
	public int errCode;
	/** transaction of the request answered */
	public String transaction;
}
