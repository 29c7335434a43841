/*
 * Supplies the bitmap for one map tile, addressed by layer, column and row.
 */
package obravia.view.map;

import android.graphics.Bitmap;

public interface TileSource {
	Bitmap getTile(int layer, int col, int row);
}
