/*
 * Builds server image URLs from the API base URL held by ApplicationController. Each URL carries
 * the id, the requested pixel size and the device token as query parameters. Each Context overload
 * converts a fixed dp size, or the screen width, to pixels and delegates to the matching
 * explicit-size method.
 */
package be.obravia.smstiming.util;

import android.content.Context;

import obravia.helper.ScreenHelper;

import be.obravia.smstiming.system.ApplicationController;

public class ImageUtil
{

	public static String getProfilePicUrl(Context context)
	{
		// Converts 80dp to pixels for a square image; at a density factor of 2 this requests 160
		// by 160.
		int imageSize = (int) ScreenHelper.dp2px(context, 80);
		return getProfilePicUrl(imageSize, imageSize);
	}

	public static String getProfilePicUrl(Context context, String cid)
	{
		int imageSize = (int) ScreenHelper.dp2px(context, 80);
		return getProfilePicUrl(cid, imageSize, imageSize);
	}

	public static String getProfilePicUrl(String cid, int imageWidth, int imageHeight)
	{
		// Appends with "&" because the base URL already opens its query string with "?token=".
		return getProfilePicUrl(imageWidth, imageHeight) + "&CustomerId=" + cid;
	}

	public static String getProfilePicUrl(int imageWidth, int imageHeight)
	{
		// Result: the API URL, then "/api/Customer/Picture?token=" plus the device token, then
		// "&width=160&height=160" for a 160-pixel request.
		String url = "";
		url = ApplicationController.instance().getApiUrl() + "/api/Customer/Picture?token=";
		url += ApplicationController.instance().getSettingsHelper().getDeviceToken();
		url += "&width=" + imageWidth + "&height=" + imageHeight;
		return url;

	}

	public static String getWebResourceImage(Context context, String webresourceInfoId)
	{
		int imageSize = (int) ScreenHelper.dp2px(context, 300);
		return getWebResourceImage(webresourceInfoId, imageSize, imageSize);
	}

	/**
	 * For id 7 at 300 by 300, this returns the API URL plus
	 * "/api/WebResourceInfo/Image?WebResourceInfoID=7&Width=300&Height=300&Token=" and the device
	 * token. Ids and tokens are concatenated as they are, without URL encoding.
	 */
	public static String getWebResourceImage(String webresourceInfoId, int width, int height)
	{

		String url = ApplicationController.instance().getApiUrl() + "/api/WebResourceInfo/Image";
		url += "?WebResourceInfoID=" + webresourceInfoId;
		url += "&Width=" + width;
		url += "&Height=" + height;
		url += "&Token=" + ApplicationController.instance().getSettingsHelper().getDeviceToken();

		return url;
	}

	/**
	 * Unlike the other builders, this sends no width or height parameters.
	 */
	public static String getResourceImage(String resourceId)
	{

		String url = ApplicationController.instance().getApiUrl() + "/api/Resource/Image";
		url += "?ResourceID=" + resourceId;
		url += "&Token=" + ApplicationController.instance().getSettingsHelper().getDeviceToken();

		return url;
	}

	public static String getWebInfoHeaderImage(Context context, String webInfoId)
	{
		// Uses the full screen width in pixels by a 150dp-high banner, since the explicit-size
		// method takes pixel values.
		int width = ScreenHelper.getScreenWidth(context);
		int height = (int) ScreenHelper.dp2px(context, 150);
		return getWebInfoHeaderImage(webInfoId, width, height);
	}

	public static String getWebInfoHeaderImage(String infoId, int width, int height)
	{

		String url = ApplicationController.instance().getApiUrl() + "/api/WebInfo/Image";
		url += "?WebInfoID=" + infoId;
		url += "&Width=" + width;
		url += "&Height=" + height;
		url += "&Token=" + ApplicationController.instance().getSettingsHelper().getDeviceToken();

		return url;
	}

	public static String getMessageHeaderImage(Context context, String infoId)
	{
		// Same sizing as getWebInfoHeaderImage, but keyed by a message id.
		int width = ScreenHelper.getScreenWidth(context);
		int height = (int) ScreenHelper.dp2px(context, 150);
		return getMessageHeaderImage(infoId, width, height);
	}

	public static String getMessageHeaderImage(String infoId, int width, int height)
	{

		String url = ApplicationController.instance().getApiUrl() + "/api/Messages/MessageHeaderImage";
		url += "?MessageID=" + infoId;
		url += "&Width=" + width;
		url += "&Height=" + height;
		url += "&Token=" + ApplicationController.instance().getSettingsHelper().getDeviceToken();

		return url;
	}
}
