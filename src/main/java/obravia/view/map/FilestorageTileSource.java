/*
 * Loads map tiles as JPEG files from the directory named in the map properties. File names follow
 * the same scheme as bundled tiles, with a .jpg suffix added. An out-of-memory error triggers the
 * loader thread's two escalating cleanups, with a retry after each.
 */
package obravia.view.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class FilestorageTileSource implements TileSource {
	private Bitmap mDefaultTile;
	private ObraviaMapView.MapViewProperties mMapViewProperties;
	private MapTileLoaderThread mMapTileLoaderThread;

	public FilestorageTileSource(MapTileLoaderThread mapTileLoaderThread, Bitmap defaultTile, ObraviaMapView.MapViewProperties mapViewProperties) {
		mMapTileLoaderThread = mapTileLoaderThread;
		mDefaultTile = defaultTile;
		mMapViewProperties = mapViewProperties;
		File dir =new File(mMapViewProperties.externallocation);
		if(!dir.exists()){
			// mkdir creates only the final path segment.
			dir.mkdir();
		}
	}

	@Override
	public Bitmap getTile(int layer, int col, int row) {
		// The row comes before the column in the name, as in the resource-based source.
		File image = new File(mMapViewProperties.externallocation,mMapViewProperties.filenamePrefix + "s" + layer + "_" + row + "_" + col + ".jpg");
		if (image.exists()) {
			try {
				return BitmapFactory.decodeFile(image.getAbsolutePath());
			} catch (OutOfMemoryError e) {
				mMapTileLoaderThread.removeInvisibleImages(0);
				System.gc();Runtime.getRuntime().gc();
				try {
					return BitmapFactory.decodeFile(image.getAbsolutePath());
				} catch (OutOfMemoryError e1) {
					mMapTileLoaderThread.clearCache();
					System.gc();Runtime.getRuntime().gc();
					try {
						return BitmapFactory.decodeFile(image.getAbsolutePath());
					} catch (Throwable e3) {
						// give up
					}
				}
			}
		}

		// Reached when the file is missing or the final decode attempt also fails.
		return mDefaultTile;
	}
}
