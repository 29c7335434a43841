package obravia.view.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import be.obravia.smstiming.Harness;

/**
 * Tiles load from files per scale layer, are cached, reloaded after a layer change and drawn in place; a missing
 * tile draws the default tile (legacy graphics: drawn bitmaps are read from the canvas description). Scale layers
 * stay within the map's and scaling to a size the map can't reach stops at its limit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ObraviaMapViewTest {
	/**
	 * A legacy canvas description line for a drawn tile. Group 1 is the base name of a .jpg file,
	 * group 2 is "erased" for the default tile, and groups 3 and 4 are the drawn position, which
	 * may be negative.
	 */
	private static final Pattern DRAW = Pattern.compile("(?:/(\\w+)\\.jpg|(erased)).* at \\((-?\\d+),(-?\\d+)\\)");

	@Test
	public void tilesLoadPerLayerAndMissingTileDrawsDefault() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = new File(activity.getCacheDir(), "tiles");
		dir.mkdirs();
		// These are blank 256x256 JPEGs named map<tile>.jpg. Only the file names matter, since
		// lastDraws reads names from the description, not pixels.
		for (String tile : new String[] { "s0_0_0", "s1_0_0", "s1_0_1", "s1_1_0" }) // s1_1_1 missing
			ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "map" + tile + ".jpg"));
		ObraviaMapView.MapViewProperties properties = new ObraviaMapView.MapViewProperties();
		properties.filenamePrefix = "map";
		properties.externallocation = dir.getPath();
		properties.mapPixelWidth = 512;
		properties.mapPixelHeight = 512;
		properties.loadFromApp = false;

		final ObraviaMapView map = new ObraviaMapView(activity, null);
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(map, new FrameLayout.LayoutParams(400, 400));
		map.construct(properties);
		map.setProperties(properties);
		map.start();
		((ShadowSurfaceView) Shadow.extract(map)).getFakeSurfaceHolder().emitSurfaceChanged(0, 400, 400);

		// layer 0: the whole map in one tile, centred
		final List<String> layer0 = Arrays.asList("maps0_0_0 72,72");
		// Layer 0 draws the 512px map as one 256px tile in the 400px view: (400 - 256) / 2 = 72 on
		// both axes.
		Harness.waitFor(() -> lastDraws(map, 1).equals(layer0), 10000);

		// zoomed into layer 1: four 192px tiles, the missing one drawn as the default tile
		final List<String> layer1 = Arrays.asList("maps1_0_0 8,8", "maps1_0_1 200,8", "maps1_1_0 8,200", "default 200,200");
		// Zooming at the view centre keeps the map centred. Two 192px tiles span 384px, so (400 -
		// 384) / 2 = 8, and the second column starts at 8 + 192 = 200.
		map.zoom(0.5f, 200, 200);
		Harness.waitFor(() -> lastDraws(map, 4).equals(layer1), 10000);

		// out to layer 0 (cache cleared) and back in: layer 1 loads again, default tile included
		map.zoom(-0.5f, 200, 200);
		// Zooming back out must reach layer 0; only the tile name is checked here, not its
		// position.
		Harness.waitFor(() -> lastDraws(map, 1).get(0).startsWith("maps0_0_0"), 10000);
		map.zoom(0.9f, 200, 200);
		// The list is the same as before: the files and the default tile come back after the layer
		// 1 cache was cleared.
		Harness.waitFor(() -> lastDraws(map, 4).equals(layer1), 10000);
		assertEquals(1, map.currentMapScaleLayer);
		map.stop();
	}

	@Test
	public void scaleLayersStayWithinTheMapAndScalingStopsAtItsLimits() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ObraviaMapView.MapViewProperties large = properties(2048); // layers 0-3
		final ObraviaMapView map = new ObraviaMapView(activity, null);
		map.construct(large);
		map.setProperties(large);
		// Layer 3 is the top layer of a 2048px map: 2048 / 256 = 8 tiles a side, doubling from
		// layer 0 (1, 2, 4, 8).
		map.scaleToValue(1.0f, 3, 0, 0);

		map.setProperties(properties(256)); // one tile: layer 0 only
		// setProperties alone must bring the layer down from 3 to the smaller map's only layer.
		assertEquals(0, map.currentMapScaleLayer);
		// onRecreate must also keep the layer within the map.
		map.onRecreate(null);
		assertEquals(0, map.currentMapScaleLayer);

		map.setProperties(large);
		// Scaling runs on its own thread with a 10 s join, so a scaling loop that never ends fails
		// the test instead of hanging it. It is a daemon so that a stuck thread does not keep the
		// JVM alive.
		Thread scaling = new Thread(() -> {
			map.absoluteScaleTo(0.01f, 0, 0); // smaller than the whole map in one tile
			map.absoluteScaleTo(100f, 0, 0); // larger than the top layer shows it
		});
		scaling.setDaemon(true);
		scaling.start();
		scaling.join(10000);
		assertFalse(scaling.isAlive());
		// Scaling past what the top layer shows stops at layer 3.
		assertEquals(3, map.currentMapScaleLayer);
	}

	private static ObraviaMapView.MapViewProperties properties(int size) {
		ObraviaMapView.MapViewProperties properties = new ObraviaMapView.MapViewProperties();
		properties.mapPixelWidth = size;
		properties.mapPixelHeight = size;
		properties.loadFromApp = false;
		return properties;
	}

	/** The last n tiles drawn onto the map: "<file> x,y" or "default x,y". */
	private static List<String> lastDraws(ObraviaMapView map, int n) {
		// A fresh bitmap is used on each call, so its description holds only this frame's draws.
		// In legacy graphics mode they are recorded as text rather than pixels.
		Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		map.onDraw(new Canvas(screen));
		List<String> draws = new ArrayList<String>();
		for (String line : shadowOf(screen).getDescription().split("\n")) {
			Matcher m = DRAW.matcher(line);
			if (m.find()) draws.add((m.group(1) != null ? m.group(1) : "default") + " " + m.group(3) + "," + m.group(4));
		}
		// Keeps only the last n draws. Fewer than n gives a shorter list, so the equals checks
		// fail and waitFor keeps polling.
		return draws.subList(Math.max(0, draws.size() - n), draws.size());
	}
}
