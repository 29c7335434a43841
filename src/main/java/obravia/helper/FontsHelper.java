/*
 * Loads typefaces from assets by index into a font-name list read from the obravia config. Each
 * typeface is cached under a soft reference, so the memory can be reclaimed and the font reloaded
 * on next use.
 */
package obravia.helper;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class FontsHelper {
	private static Context mContext;
	private static String[] mFontNames;
	private final static Hashtable<Integer, SoftReference<Typeface>> mFontCache = new Hashtable<Integer, SoftReference<Typeface>>();
	
	public static void init(Context context) {
		mContext = context;
		mFontNames = XMLConfigHelper.getStringArray("obravia", "fonts");
	}
	
	public static Typeface get(int id) {
		synchronized (mFontCache) {
			if (mFontCache.get(Integer.valueOf(id)) != null) {
				SoftReference<Typeface> ref = mFontCache.get(Integer.valueOf(id));
				if (ref.get() != null) {
					return ref.get();
				}
			}
			// This is reached on a cache miss or a cleared reference. init must have run, and id
			// must index mFontNames, or an ArrayIndexOutOfBoundsException is thrown.
			Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), mFontNames[id]);
			mFontCache.put(id, new SoftReference<Typeface>(typeface));
			return typeface;
		}
	}

}
