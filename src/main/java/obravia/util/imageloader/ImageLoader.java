package obravia.util.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from an url into ImageViews: from a memory cache, else from the disk cache ({@link DiskCacheAccess}),
 * else downloaded in the background. One instance per application.
 */
public class ImageLoader {

	private static final int TIMEOUT = 30000;
	private static final int THREADS = 3;

	private static ImageLoader sInstance;

	private DiskCacheAccess mDiskCacheAccess;
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * the url each ImageView has to show last, so a recycled view doesn't get an older image
	 */
	private Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService mExecutor;
	private Handler mHandler;

	private ImageLoader(Context context) {
		mDiskCacheAccess = new DiskCacheAccess(context);
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
		mExecutor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ImageLoader");
				t.setDaemon(true);
				return t;
			}
		});
		mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * @param context	any context; the loader keeps the application context
	 */
	public static synchronized ImageLoader getInstance(Context context) {
		if (sInstance == null)
			sInstance = new ImageLoader(context.getApplicationContext());
		return sInstance;
	}

	/**
	 * Shows the image of the url in the imageView, loading it in the background when it is not in memory yet.
	 * Call on the UI thread; the listener is called on the UI thread.
	 * 
	 * @param url
	 * @param imageView	may be null (only load the image into the caches)
	 * @param listener	may be null
	 */
	public void DisplayImage(final String url, final ImageView imageView, final ImageListener listener) {
		if (imageView != null)
			mImageViews.put(imageView, url == null ? "" : url);

		if (url == null || url.length() == 0) {
			if (listener != null)
				listener.onFailed();
			return;
		}

		Bitmap cached = mMemoryCache.get(url);
		if (cached != null) {
			if (imageView != null)
				imageView.setImageBitmap(cached);
			if (listener != null)
				listener.onComplete(cached);
			return;
		}

		if (listener != null)
			listener.onStarted();

		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = decodeFile(mDiskCacheAccess.getFile(url), 0);
					if (bitmap == null)
						bitmap = download(url, 0);
					if (bitmap != null)
						mMemoryCache.put(url, bitmap);
				} catch (OutOfMemoryError e) {
					mMemoryCache.evictAll();
				}

				final Bitmap result = bitmap;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// the view has been given another url meanwhile
						if (imageView != null && !url.equals(mImageViews.get(imageView)))
							return;

						if (result != null) {
							if (imageView != null)
								imageView.setImageBitmap(result);
							if (listener != null)
								listener.onComplete(result);
						} else {
							if (listener != null)
								listener.onFailed();
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the image of the url from the disk cache (synchronous).
	 * 
	 * @param url
	 * @param requiredSize	decode at a reduced size (powers of 2) that still keeps both sides at least this many pixels; 0 = full size
	 * @return the image, or null if it is not on disk
	 */
	public Bitmap getBitmapFromDisk(String url, int requiredSize) {
		return decodeFile(mDiskCacheAccess.getFile(url), requiredSize);
	}

	/**
	 * Downloads the image of the url (synchronous, not on the UI thread) and stores it in the disk cache.
	 * 
	 * @param url
	 * @param requiredSize	see {@link #getBitmapFromDisk(String, int)}
	 * @return the image, or null if it could not be loaded
	 */
	public Bitmap getBitmapOnline(String url, int requiredSize) {
		if (url == null || url.length() == 0)
			return null;
		Bitmap bitmap = download(url, requiredSize);
		if (bitmap != null)
			mMemoryCache.remove(url);
		return bitmap;
	}

	/**
	 * Removes the image of the url from the memory and disk cache, so it is downloaded again next time.
	 */
	public void removeImage(String url) {
		if (url == null)
			return;
		mMemoryCache.remove(url);
		mDiskCacheAccess.removeImage(url);
	}

	private Bitmap download(String url, int requiredSize) {
		File file = mDiskCacheAccess.getFile(url);
		File tmp = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setInstanceFollowRedirects(true);
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
				return null;

			// write to a temporary file first: another thread may load the same url
			tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
			InputStream is = connection.getInputStream();
			OutputStream os = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = is.read(buffer)) != -1)
					os.write(buffer, 0, count);
			} finally {
				os.close();
				is.close();
			}
			if (!tmp.renameTo(file))
				return null;
			tmp = null;

			return decodeFile(file, requiredSize);
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
			if (tmp != null)
				tmp.delete();
		}
	}

	private Bitmap decodeFile(File file, int requiredSize) {
		if (file == null || !file.exists())
			return null;

		if (requiredSize <= 0)
			return BitmapFactory.decodeFile(file.getPath());

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);

		int scale = 1;
		while (bounds.outWidth / (scale * 2) >= requiredSize && bounds.outHeight / (scale * 2) >= requiredSize)
			scale *= 2;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
