/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXMediaMessage of the WeChat SDK (old libammsdk API, not served by
 * any registry): the message a SendMessageToWX.Req carries.
 */
package com.tencent.mm.sdk.openapi;

public final class WXMediaMessage {
	public String title;
	public String description;
	/** thumbnail image, encoded (PNG) */
	public byte[] thumbData;
	/**
	 * IMediaObject declares no methods here, unlike the SDK, where it declares serialize, type and
	 * checkArgs.
	 */
	public IMediaObject mediaObject;

	/** what the message shares (the project uses WXWebpageObject) */
	public interface IMediaObject {
	}
}
