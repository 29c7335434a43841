/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXWebpageObject of the WeChat SDK (old libammsdk API, not served by
 * any registry): the web page link a WXMediaMessage shares.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
