package obravia.util.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableLoader {
	private Context mContext;
	private ImageLoader mImageLoader;
	private DiskCacheAccess mDiskCacheAccess;

	public DrawableLoader(Context context) {
		// Make sure you always use the application context to hold the
		// caches
		mContext = context.getApplicationContext();
		mImageLoader = ImageLoader.getInstance(mContext);
		mDiskCacheAccess = new DiskCacheAccess(mContext);
	}

	public Context getContext() {
		return mContext;
	}

	// Load an image from disk, if available or load it async from network
	public Drawable loadDrawable(final String url,
			final DrawableLoaderListener listener) {

		BitmapDrawable drawable = null;

		if (url != null) {

			if (mDiskCacheAccess.getFile(url).exists()) {
				// If image already exists on disk don't go through
				// ImageLoader
				drawable = new BitmapDrawable(mImageLoader.getBitmapFromDisk(
						url, 50));
			} else {
				// If image hasn't been saved to file yet, download it async from network
				mImageLoader.DisplayImage(url, null, new ImageListener() {

					@Override
					public void onStarted() {
					}

					@Override
					public void onFailed() {
					}

					@Override
					public void onComplete(Bitmap b) {
						listener.onDownloadComplete(new BitmapDrawable(b));						
					}
				});
			}
		}

		return drawable;
	}

	public interface DrawableLoaderListener {
		public void onDownloadComplete(Drawable b);
	}
}
