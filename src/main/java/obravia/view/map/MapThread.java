/*
 * Redraws the map view on a background loop about every ten seconds. It locks the surface canvas,
 * draws under the holder's lock and posts the canvas back. Clearing mRunning ends the loop once
 * the current sleep is over, and an interrupt cuts that sleep short.
 */
package obravia.view.map;

import android.graphics.Canvas;

import obravia.util.Logcat;

/**
 * MapThread is responsible for drawing the map.
 */
public class MapThread extends Thread {
	private ObraviaMapView mMapView;
	public boolean mRunning = false;

	public MapThread(ObraviaMapView mapview) {
		mMapView = mapview;
	}

	@Override
	public void run() {
		while (mRunning) {
			Canvas c = null;
			if (mMapView.isReady() && !mMapView.getHolder().isCreating()) {
				try {
					c = mMapView.getHolder().lockCanvas(null);
					synchronized (mMapView.getHolder()) {
						Logcat.d("MapThread", "onDraw");
						mMapView.onDraw(c);
					}
				} finally {
					// lockCanvas returns null when the surface is not available, so only a canvas
					// that was actually locked is posted.
					if (c != null) {
						mMapView.getHolder().unlockCanvasAndPost(c);
					}
				}
			}
			
			try {
				sleep(10000);
			} catch (InterruptedException e) {}
		}
	}
}
