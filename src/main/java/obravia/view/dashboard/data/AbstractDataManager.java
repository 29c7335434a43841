/*
 * Contract for a dashboard tile source: supply tiles and accept a changed tile list.
 */
package obravia.view.dashboard.data;

import obravia.view.dashboard.tile.Tile;

import java.util.Vector;

public abstract class AbstractDataManager {

	public abstract Vector<Tile> getTiles();

	public abstract void onTilesChanged(Vector<Tile> tiles);

}
