package obravia.util.imageloader;

import android.content.Context;
import android.content.SharedPreferences;

import obravia.util.NetworkManager2;

import java.io.File;

public class DiskCacheAccess {

	private Context mContext;
	private SharedPreferences mSharedPreferences;
	private File mCacheDir;
	private long mMaxImageAge = 1000 * 60 * 60 * 24 * 14; // 14 days

	public DiskCacheAccess(Context context) {
		this.mContext = context;
		mSharedPreferences = mContext.getSharedPreferences("diskcache",
				Context.MODE_PRIVATE);
		// Find the dir to save cached images
		mCacheDir = mContext.getCacheDir();
		if (!mCacheDir.exists())
			mCacheDir.mkdirs();
	}
	
	/**
	 * Set the max age of an image on disk to an new value
	 * @param maxImageAge in ms
	 */
	public void setMaxImageAge(long maxImageAge)
	{
		// A value of -1 turns expiry off.
		this.mMaxImageAge = maxImageAge;
	}

	/**
	 * Returns the path whether or not the file exists; URLs with equal hashCodes share one file.
	 */
	public File getFile(String url) {
		// Identify the image via its url-hashcode to save local storage
		// space
		String filename = String.valueOf(url.hashCode());

		// Check if the image has to be redownloaded
		if (mMaxImageAge != -1) {
			// An unrecorded URL reads as time 0, so it counts as expired on its first request
			// while a connection exists.
			long imageAge = System.currentTimeMillis()
					- mSharedPreferences.getLong(filename, 0);
			// Without a connection, expired files are kept rather than deleted.
			if ((imageAge > mMaxImageAge)
					&& NetworkManager2.hasDataConnection()) {
				removeImage(url);
				mSharedPreferences.edit()
						.putLong(filename, System.currentTimeMillis())
						.commit();
			}
		}

		return new File(mCacheDir, filename);
	}

	public void clearDiskCache() {
		// Clear cache directory
		File[] files = mCacheDir.listFiles();
		for (File f : files)
			f.delete();
	}

	public void removeImage(String url) {
		if (url != null) {
			String filename = String.valueOf(url.hashCode());
			File f = new File(mCacheDir, filename);
			f.delete();
		}
	}
}
