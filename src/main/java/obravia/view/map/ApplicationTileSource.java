/*
 * Loads map tiles bundled as drawable resources of the running app. It falls back to a default
 * bitmap when no resource matches or loading keeps failing. Out-of-memory errors are met by
 * freeing the loader thread's images in two escalating steps, with a retry after each step.
 */
package obravia.view.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class ApplicationTileSource implements TileSource {
	private Bitmap mDefaultTile;
	private ObraviaMapView.MapViewProperties mMapViewProperties;
	private Resources mResources;
	private String mPackageName;
	private String mDefType;
	private MapTileLoaderThread mMapTileLoaderThread;

	public ApplicationTileSource(MapTileLoaderThread mapTileLoaderThread, Bitmap defaultTile, ObraviaMapView.MapViewProperties mapViewProperties) {
		mMapTileLoaderThread = mapTileLoaderThread;
		mDefaultTile = defaultTile;
		mMapViewProperties = mapViewProperties;
		mResources = mapTileLoaderThread.mContext.getResources();
		mPackageName = mapTileLoaderThread.mContext.getPackageName();
		mDefType = "drawable";
	}

	@Override
	public Bitmap getTile(int layer, int col, int row) {
		// The name is prefix, "s", layer, "_", row, "_", col, with the row before the column. For
		// example, prefix "m", layer 2, col 3 and row 5 looks up "ms2_5_3".
		int drawableId = mResources.getIdentifier(mMapViewProperties.filenamePrefix + "s" + layer + "_" + row + "_" + col, mDefType, mPackageName);
		// getIdentifier returns 0 when no resource of that name exists.
		if (drawableId != 0) {
			try {
				return ((BitmapDrawable) mResources.getDrawable(drawableId)).getBitmap();
			} catch (OutOfMemoryError e) {
				// The first recovery step drops only off-screen images before retrying.
				mMapTileLoaderThread.removeInvisibleImages(0);
				System.gc();Runtime.getRuntime().gc();
				try {
					return ((BitmapDrawable) mResources.getDrawable(drawableId)).getBitmap();
				} catch (OutOfMemoryError e1) {
					// The second step empties the whole cache before the last attempt.
					mMapTileLoaderThread.clearCache();
					System.gc();Runtime.getRuntime().gc();
					try {
						return ((BitmapDrawable) mResources.getDrawable(drawableId)).getBitmap();
					} catch (Throwable e3) {
						// give up
					}
				}
			}
		}

		return mDefaultTile;
	}
}
