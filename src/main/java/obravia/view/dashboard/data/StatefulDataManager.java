/*
 * Persists a dashboard's tile order as tile ids in a SharedPreferences file named after the given
 * id. The ids are stored as a JSON object whose "tiles" array lists them in order. getTiles starts
 * from the subclass's getInitialTiles and, when a stored order exists, returns those tiles in the
 * stored order. onTilesChanged writes the order, and reset erases it so getTiles falls back to the
 * initial tiles.
 */
package obravia.view.dashboard.data;

import android.content.Context;
import android.content.SharedPreferences;

import obravia.view.dashboard.tile.Tile;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StatefulDataManager extends AbstractDataManager {

	private Context mContext;
	private String mId;
	private SharedPreferences mPreferences;

	public StatefulDataManager(Context context, String id) {
		mContext = context;
		mId = id;
		// Mode 0 is Context.MODE_PRIVATE.
		mPreferences = mContext.getSharedPreferences("obravia.dashboard[" + mId + "]", 0);
	}

	@Override
	public Vector<Tile> getTiles() {
		Vector<Tile> tiles = getInitialTiles();
		try {
			// A missing entry parses as an empty object, and a parse error is swallowed, so both
			// cases return the initial tiles unchanged.
			JSONObject prefs = new JSONObject(mPreferences.getString("tiles", "{}"));

			if (prefs.has("tiles") && !prefs.isNull("tiles")) {
				JSONArray tilesjson = prefs.getJSONArray("tiles");
				int size = tilesjson.length();
				Vector<Tile> mTiles = new Vector<Tile>(size);
				for (int i = 0; i < size; ++i) {
					String id = tilesjson.getString(i);
					// Stored ids with no matching initial tile are dropped, and initial tiles not
					// in the stored list are left out, e.g. initial [a,b,c] and stored
					// ["c","x","a"] give [c,a].
					Tile currentTile = findById(tiles, id);
					if (currentTile != null) {
						mTiles.add(currentTile);
					}
				}

				return mTiles;
			}
		} catch (JSONException e) {
		}

		return tiles;
	}

	private Tile findById(Vector<Tile> tiles, String id) {
		if (tiles != null && id != null) {
			for (Tile tile : tiles) {
				if (id.equals(tile.getTileId())) {
					return tile;
				}
			}
		}

		return null;
	}

	@Override
	public void onTilesChanged(Vector<Tile> tiles) {
		try {
			JSONArray tilesjson = new JSONArray();
			for (Tile tile : tiles) {
				tilesjson.put(tile.getTileId());
			}

			JSONObject object = new JSONObject();
			object.put("tiles", tilesjson);

			// commit writes synchronously before returning.
			mPreferences.edit().putString("tiles", object.toString()).commit();
		} catch (JSONException e) {
		}
	}

	public void reset() {
		mPreferences.edit().clear().commit();
	}

	public abstract Vector<Tile> getInitialTiles();

}
