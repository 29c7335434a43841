/*
 * Loads map tile bitmaps off the UI thread into an LRU cache bounded by bytes and keyed
 * "layer:row,col". On a cache miss, getTile queues the coordinates, interrupts this thread's sleep
 * and returns null. The loop then loads each queued tile that is still in the view's draw range
 * and invalidates the canvas so the next draw finds it. A change of scale layer empties the cache,
 * and tiles that leave the view are recycled and evicted.
 */
package obravia.view.map;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import obravia.util.Logcat;

import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings("deprecation")
public class MapTileLoaderThread extends Thread {
	private ConcurrentLinkedQueue<Integer[]> mLoadQueue;
	public boolean mRunning = true;
	public boolean mEnabled = true;
	public Context mContext;
	
	private int mCurrentLayerStored = 0;
	
	private boolean doRemoveInvisibleImages;
	private final int invisibleimagesPadding = 1;
	private TileSource mTileSource;
	private ObraviaMapView mMapView;
	private LruCache<String,Bitmap> mLruCache;
	private Bitmap mDefaultTile = null;
	private int mCachesizeX = 0, mCachesizeY = 0;

	public MapTileLoaderThread(ObraviaMapView mapview,Context context) {
		mMapView = mapview;
		mContext = context;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();
		// For example, a memory class of 48 gives 8 MB, which holds 32 tiles of 256×256 ARGB_8888
		// at 262144 bytes each.
		int cacheSize = 1024 * 1024 * memoryClass / 6;
		mLruCache = new LruCache<String, Bitmap>(cacheSize){
			@SuppressLint("NewApi")
			@Override
		    protected int sizeOf(String key, Bitmap value) {
				// Counting bytes per entry makes the limit above a byte budget rather than an
				// entry count.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public synchronized Bitmap getTile(int col, int row, int scaleLayer) {
		Bitmap mCachedBitmap = null;
		try {
			if (mRunning && mEnabled)  {
				// A layer change makes every cached tile stale. The cache is emptied and the grid
				// bounds that clearCache uses are read from the new layer.
				if (mCurrentLayerStored!=scaleLayer) {
					clearCache();
					mCurrentLayerStored = scaleLayer;
					mCachesizeX = mMapView.possibleCurrentMapHeights[mCurrentLayerStored];
					mCachesizeY = mMapView.possibleCurrentMapWidths[mCurrentLayerStored];
				}
				
				try {
					mCachedBitmap = mLruCache.get(scaleLayer + ":" + row + "," + col);
				} catch (ArrayIndexOutOfBoundsException e) {}
				
				if (mCachedBitmap == null || mCachedBitmap.isRecycled()) {
					if (mLoadQueue == null) {
						mLoadQueue = new ConcurrentLinkedQueue<>();
					}
					Logcat.d("TileLoader", "ask " + row + "," + col);
					doRemoveInvisibleImages = true;
					mLoadQueue.add(new Integer[] { col, row, scaleLayer });
					// Wakes the loader loop from its sleep so the request is served promptly.
					// Until then the caller gets null and must draw again later.
					try { interrupt(); } catch (Exception e) {};
					return null;
				} else {
					return mCachedBitmap;
				}
			} else {
				return null;
			}
		} catch (Throwable e) {
			if (Logcat.enabled()) e.printStackTrace();
			return null;
		}
	}

	public void clearCache() {
		// Recycles every bitmap across the grid bounds rather than only dropping references to
		// them.
		for (int i = 0; i < mCachesizeX; i++) {
			try {
				for (int r = 0; r < mCachesizeY; r++) {
					remove(i, r);
				}
			} catch (Exception e) {}
		}

		if (mLoadQueue != null) mLoadQueue.clear();
		// Also drops any entries that the grid walk above did not reach.
		mLruCache.evictAll();
		collectGarbage();
	}

	/**
	 * Evicts tiles outside the visible window widened by invisibleimagesPadding. For example, with
	 * padding 1 and drawStartRow 5, rows 0 to 3 go; with drawMaxCol 7, columns from 9 upward go
	 * within the visible rows. Garbage collection runs only if something was removed.
	 */
	public void removeInvisibleImages(int invisibleimagesPadding) {
		boolean ididsomething = false;
		if (mMapView.drawStartRow != 0) {
			for (int i = 0; i < mMapView.drawStartRow - invisibleimagesPadding; i++) {
				try {
					for (int r = 0; r < mMapView.possibleCurrentMapWidths[mCurrentLayerStored]; r++) {
						if (remove(i, r) || ididsomething) ididsomething = true;
					}
				} catch (Exception e) {}
			}
		}

		for (int i = mMapView.drawStartRow; i < mMapView.drawMaxRow; ++i) {
			try {
				for (int r = 0; r < mMapView.drawStartCol - invisibleimagesPadding; r++) {
					if (remove(i,r) || ididsomething) ididsomething = true;
				}

				for (int r = mMapView.drawMaxCol + 1 + invisibleimagesPadding; r < mMapView.possibleCurrentMapHeights[mCurrentLayerStored]; r++) {
					if (remove(i, r) || ididsomething) ididsomething = true;
				}
			} catch (Exception e) {}
		}

		if (mMapView.drawMaxRow > mMapView.possibleCurrentMapHeights[mCurrentLayerStored]) {
			for (int i = mMapView.drawMaxRow + 1 + invisibleimagesPadding; i < mMapView.possibleCurrentMapHeights[mCurrentLayerStored]; i++) {
				try {
					for (int r = 0; r < mMapView.possibleCurrentMapWidths[mCurrentLayerStored]; r++) {
						if (remove(i, r) || ididsomething) ididsomething = true;
					}
				} catch (Exception e) {}
			}
		}

		if (ididsomething) collectGarbage();
	}

	private boolean remove(int row, int col) {
		try {
			Bitmap res = null;
			if ((res = mLruCache.get(mCurrentLayerStored + ":" + row  + "," + col)) != null) {
				// The shared default tile, which reset hands to the tile source, is never recycled
				// so that it stays usable.
				if (res != mDefaultTile) res.recycle();
				mLruCache.remove(mCurrentLayerStored + ":" + row  + "," + col);
				return true;
			}
		} catch (ArrayIndexOutOfBoundsException e) {}
		
		return false;
	}

	@Override
	public void run() {
		// reset must run before the loop because it creates mTileSource, which the loading code
		// uses.
		reset();
		runLoadingThread();
		Logcat.d("TEST", "tileloaderthread stopped");
		clearCache();
		// Clearing these references after the loop stops lets the view and context be
		// garbage-collected.
		mMapView = null;
		mContext = null;
		mTileSource = null;
	}

	public void reset() {
		clearCache();
		System.gc();
		if (mDefaultTile == null) {
			mDefaultTile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);	
		}
		// The default tile is created once and reused across resets; only its fill color is
		// refreshed each time.
		mDefaultTile.eraseColor(mMapView.mMapViewProperties.mapBackgroundColor);

		if ( mMapView.mMapViewProperties.loadFromApp) {
			mTileSource = new ApplicationTileSource(this,mDefaultTile,mMapView.mMapViewProperties);
		} else {
			mTileSource = new FilestorageTileSource(this,mDefaultTile,mMapView.mMapViewProperties);
		}
	}

	/**
	 * hasInvalidated limits idle periods to a single canvas invalidation instead of one on every
	 * wakeup.
	 */
	private void runLoadingThread() {
		boolean hasInvalidated = false;
		doRemoveInvisibleImages = false;

		while (mRunning) {
			if (doRemoveInvisibleImages) {
				removeInvisibleImages(invisibleimagesPadding);
				doRemoveInvisibleImages = false;
			}

			if (mLoadQueue == null || mLoadQueue.size() == 0) {
				if (!hasInvalidated) {
					hasInvalidated = true;
					mMapView.invalidateCanvas();
				}
			} else {
				while (mLoadQueue != null && mLoadQueue.size() != 0 && mRunning) {
					try {
						Integer[] element = mLoadQueue.poll();
						int col = element[0];
						int row = element[1];
						int layer = element[2];

						// Requests for an old layer, or for tiles that have scrolled out of the
						// draw range since they were queued, are dropped without loading.
						if ((layer == mCurrentLayerStored)) {
							Bitmap mCachedBitmap = mLruCache.get(layer + ":" + row + "," + col);
							if (mCachedBitmap == null) {					
								if (col >= mMapView.drawStartCol && col <= mMapView.drawMaxCol && row >= mMapView.drawStartRow && row <= mMapView.drawMaxRow) {		
									Logcat.d("TileLoader", "load " + col + "," + row);
									mLruCache.put(layer + ":" + row + "," + col,mTileSource.getTile(mCurrentLayerStored,col,row));
								}
							}
						}
					} catch (Exception e) {}
				}

				// Redraws once after the whole batch and re-arms the single invalidation for the
				// next idle period.
				mMapView.invalidateCanvas();
				hasInvalidated = false;
				if (doRemoveInvisibleImages) removeInvisibleImages(invisibleimagesPadding);
			}

			if (mRunning) {
				try {
					sleep(10000);
				} catch (InterruptedException e) {}
			}
		}
	}

	private void collectGarbage() { System.gc(); }
}
