/*
 * Stand-in for com.tencent.mm.sdk.openapi.SendMessageToWX of the WeChat SDK (old libammsdk API, not served by
 * any registry): the request to post a message to a WeChat chat or to the timeline.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req extends BaseReq {
		/** to a chat the user picks */
		public static final int WXSceneSession = 0;
		/** to the user's timeline */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		/** 2: send a message */
		@Override
		public int getType() {
			return 2;
		}
	}
}
