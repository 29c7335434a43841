/*
 * Looks up Android resources named "config_<namespace>$<key>" through Res and reads their values
 * from the Context stored by init. init must be called before any getter, because the getters read
 * through mContext. The string, boolean and color getters return a default when Res gives id 0.
 */
package obravia.helper;

import android.content.Context;

import obravia.util.Res;

/**
 * Convenience class to retrieve values from xml config definitions
 */
public class XMLConfigHelper {

	private static Context mContext;

	public static void init(Context context) {
		mContext = context;
	}

	/**
	 * Build the config resource name for a namespace and key
	 */
	private static final String getIdName(String namespace, String key) {
		// For namespace "ui" and key "title" this gives "config_ui$title".
		return "config_" + namespace + "$" + key;
	}

	public static final String getString(String namespace, String key) {
		return getString(namespace, key, "");
	}

	public static final String getString(String namespace, String key, String defValue) {
		int id = Res.string(getIdName(namespace, key));
		// An id of 0 means no resource was matched, so defValue is returned instead. The
		// two-argument overload passes "".
		return (id != 0) ? mContext.getString(id) : defValue;
	}

	public static final String getString(String namespace, String key, Object... formatArgs) {
		return getString(namespace, key, "", formatArgs);
	}

	public static final String getString(String namespace, String key, String defValue,
			Object... formatArgs) {
		int id = Res.string(getIdName(namespace, key));
		// formatArgs are applied only to a found resource; defValue is returned unformatted.
		return (id != 0) ? mContext.getString(id, formatArgs) : defValue;
	}

	public static final String[] getStringArray(String namespace, String key) {
		int id = Res.array(getIdName(namespace, key));
		return mContext.getResources().getStringArray(id);
	}

	public static final boolean getBoolean(String namespace, String key) {
		return getBoolean(namespace, key, false);
	}

	public static final boolean getBoolean(String namespace, String key, boolean defValue) {
		int id = Res.bool(getIdName(namespace, key));
		return (id != 0) ? mContext.getResources().getBoolean(id) : defValue;
	}

	public static final int getColor(String namespace, String key) {
		// The default is white RGB with zero alpha, which is fully transparent.
		return getColor(namespace, key, 0x00FFFFFF);
	}

	public static final int getColor(String namespace, String key, int defValue) {
		int id = Res.color(getIdName(namespace, key));
		return (id != 0) ? mContext.getResources().getColor(id) : defValue;
	}

}
