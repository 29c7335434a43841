/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory of the WeChat SDK (old libammsdk API, not served by any
 * registry). The IWXAPI it makes hands requests over to the WeChat app the plain way:
 *
 * - sendReq(req) starts the activity intent ACTION_SEND_MESSAGE ("com.tencent.mm.action.SEND_MESSAGE") in
 *   package WECHAT_PACKAGE ("com.tencent.mm") with the extras EXTRA_APP_ID, EXTRA_TRANSACTION and, for a
 *   SendMessageToWX.Req, EXTRA_SCENE (int), EXTRA_TITLE, EXTRA_DESCRIPTION, EXTRA_WEBPAGE_URL (when the message
 *   shares a WXWebpageObject) and EXTRA_THUMB_DATA (byte[]).
 * - handleIntent(intent, handler) takes an intent carrying EXTRA_ERR_CODE (int) as WeChat's response and calls
 *   handler.onResp with a BaseResp holding that errCode and EXTRA_TRANSACTION.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {

	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	public static final String ACTION_SEND_MESSAGE = "com.tencent.mm.action.SEND_MESSAGE";

	public static final String EXTRA_APP_ID = "appId";
	public static final String EXTRA_TRANSACTION = "transaction";
	public static final String EXTRA_SCENE = "scene";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_DESCRIPTION = "description";
	public static final String EXTRA_WEBPAGE_URL = "webpageUrl";
	public static final String EXTRA_THUMB_DATA = "thumbData";
	public static final String EXTRA_ERR_CODE = "errCode";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context, appId);
	}

	/** checkSignature: the stand-in checks no signatures */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context, appId);
	}

	private static class WXApi implements IWXAPI {
		private final Context mContext;
		private String mAppId;

		WXApi(Context context, String appId) {
			mContext = context;
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			mAppId = appId;
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResp(resp);
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			Intent intent = new Intent(ACTION_SEND_MESSAGE);
			intent.setPackage(WECHAT_PACKAGE);
			if (!(mContext instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			intent.putExtra(EXTRA_APP_ID, mAppId);
			intent.putExtra(EXTRA_TRANSACTION, req.transaction);
			if (req instanceof SendMessageToWX.Req) {
				SendMessageToWX.Req send = (SendMessageToWX.Req) req;
				intent.putExtra(EXTRA_SCENE, send.scene);
				if (send.message != null) {
					intent.putExtra(EXTRA_TITLE, send.message.title);
					intent.putExtra(EXTRA_DESCRIPTION, send.message.description);
					intent.putExtra(EXTRA_THUMB_DATA, send.message.thumbData);
					if (send.message.mediaObject instanceof WXWebpageObject) {
						intent.putExtra(EXTRA_WEBPAGE_URL, ((WXWebpageObject) send.message.mediaObject).webpageUrl);
					}
				}
			}
			try {
				mContext.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}
	}
}
