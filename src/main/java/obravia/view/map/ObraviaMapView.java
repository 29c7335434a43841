/*
 * Shows a large map as a grid of 256-pixel tiles on a SurfaceView and lets the user pinch,
 * double-tap and drag to zoom and pan. The map is split into scale layers, each half the size of
 * the next, and the view tracks a layer index plus an in-layer scale value that layer
 * recalculation keeps between 0.6 and 1.2. Scale changes pass through scale and scaleToValue,
 * which recompute tile sizes, scroll offsets and the visible tile range. Scale and scroll changes
 * end in invalidateCanvas, which draws the visible tiles from MapTileLoaderThread into an
 * offscreen development bitmap, copies it into the production bitmap and interrupts the worker
 * threads; doDraw then blits the production bitmap. Properties must be set before startLoading,
 * since it reads the map size and background color, and subclasses hook in through onTap and
 * doAfterDraw.
 */
package obravia.view.map;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import obravia.util.Logcat;

/**
 * Registers itself as its own SurfaceHolder callback in startLoading, so creating or resizing the
 * surface rebuilds the offscreen bitmaps.
 */
public class ObraviaMapView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Map size and background color; initMapSize, startLoading, onTouchEvent and
	 * onSingleTapConfirmed all read it, so it must be set before any of them run.
	 */
	public MapViewProperties mMapViewProperties;

	public static final String TAG = "MapView";
	private ActivityManager activityManager;

	// Offscreen bitmap
	private Bitmap mSurfaceDevelopmentBitmap;
	/**
	 * prepareDraw paints tiles here; destroySurface nulls it before recycling the bitmap, and that
	 * makes prepareDraw skip drawing.
	 */
	private Canvas mSurfaceDevelopmentCanvas;
	// Offscreen bitmap to copy drawn bitmap to
	// Only after fully drawn to prevent flickering
	private Bitmap mSurfaceProductionBitmap;
	/**
	 * prepareDraw copies the finished development bitmap into this canvas with a single drawBitmap
	 * call.
	 */
	private Canvas mSurfaceProductionCanvas;
	/**
	 * Surface size set in createSurface, used for the centering margins and the background strips.
	 */
	private int mSurfaceCanvasWidth;
	private int mSurfaceCanvasHeight;

	/**
	 * Reused MemoryInfo that getMemoryInfo refills on each debug frame.
	 */
	private ActivityManager.MemoryInfo mi;
	// Objects to use in the prepareDraw loop (prevent runtime allocation)
	private Bitmap mDrawTileBitmap;
	/**
	 * Visible tile range for the current layer, start inclusive and max exclusive, computed by
	 * calculateDrawRegion and walked by prepareDraw.
	 */
	public int drawStartRow;
	public int drawStartCol;
	public int drawMaxRow;
	public int drawMaxCol;

	/**
	 * Created in startLoading or startAllThreads; killAllThreads drops both references.
	 */
	private MapTileLoaderThread mTileLoaderThread;
	private MapThread mMapThread;

	private Paint mDebugPaint;
	private Paint mBackgroundPaint;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	private Context mApplicationContext;
	private Context mActivityContext;

	// TODO: Fix that the lock is properly released, when something goes wrong

	private Object mDrawLock = new Object();

	/**
	 * When true, doDraw overlays memory, size, offset and scale values on each frame.
	 */
	public boolean debugmode = false;
	// The maximum size of the tiles
	public final int maxCellWidth = 256;
	public final int maxCellHeight = 256;

	/**
	 * On-screen tile size: maxCellWidth times mCurrentMapScaleValue, truncated, so 256 at 1.0 and
	 * 204 at 0.8.
	 */
	public int scaledCellWidth = 256;
	public int scaledCellHeight = 256;

	/**
	 * On-screen size of the last column and row at the current layer, which can be narrower than a
	 * full tile.
	 */
	public int scaledFinalCellWidth = 256;
	public int scaledFinalCellHeight = 256;

	/**
	 * Total on-screen map size at the current layer and value; the previous pair holds the size
	 * before the last scaleToValue, so the scroll offset can be rescaled around a focus point.
	 */
	public int currentScaledMapPixelWidth = 0;
	public int currentScaledMapPixelHeight = 0;

	public int previousScaledMapPixelWidth = 0;
	public int previousScaledMapPixelHeight = 0;

	/**
	 * Indexed by layer from 0 to maxMapScaleLayer and filled by initMapSize: tile columns, tile
	 * rows, and the pixel width and height of the last column and row.
	 */
	public int[] possibleCurrentMapWidths;
	public int[] possibleCurrentMapHeights;
	public int[] possibleFinalCellWidths;
	public int[] possibleFinalCellHeights;

	/**
	 * Highest layer index; that layer holds the map at full resolution, and layer 0 fits inside
	 * one tile.
	 */
	public int maxMapScaleLayer = 0;
	/**
	 * Per layer, the largest and smallest value a pinch may reach while the layer stays fixed.
	 */
	private float[] mMaxScaleValues;
	private float[] mMinScaleValues;
	public int currentMapScaleLayer = 0;
	/**
	 * Displayed map width divided by mapPixelWidth; converts between original map pixels and
	 * on-screen pixels.
	 */
	public float currentAbsoluteScale = 0;
	/**
	 * When scale recalculates layers, a value outside this range makes it move to a neighbouring
	 * layer.
	 */
	private final float mScaleLowerTreshold = 0.6f;
	private final float mScaleUpperTreshold = 1.2f;

	/**
	 * Margin that centers the map when it is narrower or shorter than the surface; zero otherwise.
	 */
	public int mCenterMapXOffset = 0;
	public int mCenterMapYOffset = 0;
	/**
	 * Part of the scroll offset that falls inside the first visible tile, i.e. mXOffset modulo the
	 * tile size.
	 */
	private int mDrawXScrollOffset = 0;
	private int mDrawYScrollOffset = 0;
	private int mDrawloopX = 0;
	private int mDrawloopY = 0;
	private int mDrawloopI = 0;
	private int mDrawloopJ = 0;

	/**
	 * Scroll position: the scaled-map pixel shown at the view's left and top edge, clamped between
	 * 0 and map size minus view size.
	 */
	public int mXOffset = 0;
	public int mYOffset = 0;
	
	/**
	 * Read lazily from getWidth and getHeight wherever they are still zero.
	 */
	protected int mViewWidth = 0;
	protected int mViewHeight = 0;

	/**
	 * Last finger position that produced a scroll; it only updates after a move beyond the
	 * 10-pixel threshold.
	 */
	private int mTouchPreviousX = 0;
	private int mTouchPreviousY = 0;
	/**
	 * In-layer scale value; 1.0 draws tiles at their 256-pixel size.
	 */
	private float mCurrentMapScaleValue = 1.0f;

	/**
	 * Set after onDraw has centered the map for the first time.
	 */
	private boolean mInitialCentered = false;
	/**
	 * mTouchHasScaled marks that the current event triggered onScale; mTouchIsScaling stays set
	 * from then until an ACTION_UP reaches onTouch, so moves during a pinch are not treated as
	 * drags.
	 */
	private boolean mTouchHasScaled = false;
	private boolean mTouchIsScaling = false;
	/**
	 * prepareDraw sets mRedrawRequested on every call. While a pass runs,
	 * mSurfaceDevelopmentCanvasReady is false, so a nested call only sets the flag and the pass
	 * repeats.
	 */
	private boolean mRedrawRequested = false;
	private boolean mSurfaceDevelopmentCanvasReady = true;

	/**
	 * Settings holder; mapPixelWidth and mapPixelHeight are the full-resolution map size that
	 * initMapSize splits into layers, and mapBackgroundColor fills the area outside the map.
	 */
	public static class MapViewProperties {
		public String filenamePrefix = "";
		public String externallocation = "";
		public int mapPixelWidth = 0;
		public int mapPixelHeight = 0;
		public int mapBackgroundColor = 0xff000000;
		public boolean loadFromApp = true;
	}

	/**
	 * Only calls the superclass; properties, construct and startLoading must follow before the
	 * view handles touches or draws.
	 */
	public ObraviaMapView(Context context, AttributeSet attrs) {
		super(context, attrs); // Use (MapViewProperties) afterwards
	}

	/**
	 * Applies new properties while the threads keep running. It resets the loader, rebuilds the
	 * layer tables, clamps the layer to the new maximum so array lookups stay in range, and scales
	 * to 1.0 with layer recalculation.
	 */
	public void setProperties(MapViewProperties properties) {
		mMapViewProperties = properties;
		if (mTileLoaderThread != null) {
			mTileLoaderThread.reset();
		}
		initMapSize();
		currentMapScaleLayer = Math.min(currentMapScaleLayer, maxMapScaleLayer);
		scale(1.0f, 0, 0, true);
	}

	/**
	 * Replaces the map entirely: it stops both threads, clears every scroll and drawing offset,
	 * rebuilds the layer tables and starts from layer 0. scale receives 0.0f and treats it as 1.0.
	 * killAllThreads nulls mMapThread, so start goes through startLoading again and creates new
	 * detectors, paints with the new background color, and fresh threads.
	 */
	public void switchProperties(MapViewProperties properties) {
		killAllThreads();
		mMapViewProperties = properties;
		if (mTileLoaderThread != null) {
			mTileLoaderThread.reset();
		}
		mCenterMapXOffset = 0;
		mCenterMapYOffset = 0;
		mDrawXScrollOffset = 0;
		mDrawYScrollOffset = 0;
		mDrawloopX = 0;
		mDrawloopY = 0;
		mDrawloopI = 0;
		mDrawloopJ = 0;

		mXOffset = 0;
		mYOffset = 0;
		mTouchPreviousX = 0;
		mTouchPreviousY = 0;

		initMapSize();
		currentMapScaleLayer = 0;
		mCurrentMapScaleValue = 1.0f;
		scale(0.0f, properties.mapPixelWidth / 2, properties.mapPixelHeight / 2, true);
		start();
		invalidateCanvas();
		// Fills the whole development canvas with the background, so margins left over from the
		// previous map are covered.
		if (mSurfaceDevelopmentCanvas != null) {
			mSurfaceDevelopmentCanvas.drawRect(0, 0, mSurfaceCanvasWidth, mSurfaceCanvasHeight, mBackgroundPaint);
		}
	};

	/**
	 * Captures the layer, value, scroll and centering offsets, which onRecreate restores.
	 */
	public Bundle onSave() {
		Bundle state = new Bundle();
		state.putInt("scaleLayer", currentMapScaleLayer);
		state.putFloat("scaleValue", mCurrentMapScaleValue);
		state.putInt("XOffset", mXOffset);
		state.putInt("YOffset", mYOffset);
		state.putInt("mCenterMapXOffset", mCenterMapXOffset);
		state.putInt("mCenterMapYOffset", mCenterMapYOffset);

		return state;
	};

	/**
	 * scaleToValue runs first because it rewrites the offsets while rescaling; the saved offsets
	 * then overwrite its results and a redraw follows. Without saved data the view starts at layer
	 * 1, or 0 for a one-layer map, at value 1.0. The layer tables from initMapSize must already
	 * exist.
	 */
	public void onRecreate(Bundle data) {
		if (data != null) {
			int scaleLayer = data.getInt("scaleLayer");
			float scaleValue = data.getFloat("scaleValue");
			scaleToValue(scaleValue, scaleLayer, 0, 0);
			mXOffset = data.getInt("XOffset");
			mYOffset = data.getInt("YOffset");
			mCenterMapXOffset = data.getInt("mCenterMapXOffset");
			mCenterMapYOffset = data.getInt("mCenterMapYOffset");
			invalidateCanvas();
		} else {
			scaleToValue(1.0f, Math.min(1, maxMapScaleLayer), 0, 0);
			invalidateCanvas();
		}
	};

	/**
	 * Stores both contexts and builds the tap detector. A double tap zooms by 0.2 around the tap
	 * point, and a confirmed single tap is converted to map pixels and passed to onTap. The plain
	 * gesture callbacks return false, which leaves those events to onTouch unless the double-tap
	 * listener consumes them.
	 */
	public void construct(MapViewProperties properties) {
		mApplicationContext = getContext().getApplicationContext();
		mActivityContext = getContext();

		setFocusable(true);

		activityManager = (ActivityManager) mActivityContext.getSystemService(Context.ACTIVITY_SERVICE);
		mi = new ActivityManager.MemoryInfo();

		mGestureDetector = new GestureDetector(mActivityContext, new OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {

			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {

			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

		});
		mGestureDetector.setOnDoubleTapListener(new OnDoubleTapListener() {

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// With layer recalculation, a result past 1.2 moves up a layer: 1.1 + 0.2 = 1.3
				// becomes 0.65 on the next layer.
				scale(mCurrentMapScaleValue + 0.2f, (int) e.getX(), (int) e.getY(), true);
				if (mMapThread != null) {
					mMapThread.interrupt();
				}
				Logcat.d("INTERRUPT", "onDoubleTap");
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				// Screen to map pixels: add the scroll, remove the centering margin, divide by the
				// absolute scale. Scroll 100, tap x 50, margin 0 and scale 0.5 give (100 + 50) /
				// 0.5 = 300.
				int absoluteX = (int) ((mXOffset + event.getX() - mCenterMapXOffset) / currentAbsoluteScale);
				int absoluteY = (int) ((mYOffset + event.getY() - mCenterMapYOffset) / currentAbsoluteScale);
				// Taps on the margins around the map are not reported; the bounds include the
				// width and height themselves.
				if (absoluteX >= 0 && absoluteX <= mMapViewProperties.mapPixelWidth && absoluteY >= 0 && absoluteY <= mMapViewProperties.mapPixelHeight) {
					onTap(absoluteX, absoluteY);
				}
				if (mMapThread != null) {
					mMapThread.interrupt();
				}
				Logcat.d("INTERRUPT", "onSingleTapConfirmed");
				return true;
			}
		});
	};

	/**
	 * Map pixel to screen pixel along one axis, the inverse of getAbsoluteXY: with margin 0, scale
	 * 0.5 and scroll 100, map pixel 300 lands at 150 - 100 = 50.
	 */
	public float getRelativeXY(int mCenterMapXYOffset, int mXYOffset, int absoluteXY) {
		return mCenterMapXYOffset + absoluteXY * currentAbsoluteScale - mXYOffset;
	}

	public float getAbsoluteXY(int mCenterMapXYOffset, int mXYOffset, int relativeXY) {
		return (relativeXY + mXYOffset - mCenterMapXYOffset) / currentAbsoluteScale;
	}

	/**
	 * Creates the paints, the layer tables, the pinch detector and both worker threads, and
	 * registers the surface callback. The threads are created here but not started;
	 * startAllThreads starts them.
	 */
	public void startLoading() {
		mDebugPaint = new Paint();
		mDebugPaint.setColor(Color.RED);
		mDebugPaint.setTextSize(20);

		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(mMapViewProperties.mapBackgroundColor);

		initMapSize();

		if (mActivityContext == null) {
			mActivityContext = getContext();
		}

		mScaleDetector = new ScaleGestureDetector(mActivityContext, new SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mTouchHasScaled = true;
				// While fingers are down the layer stays fixed: recalc is false, so the value is
				// only clamped to this layer's limits.
				scale(mCurrentMapScaleValue * detector.getScaleFactor(), (int) detector.getFocusX(), (int) detector.getFocusY(), false);
				if (mMapThread != null) {
					mMapThread.interrupt();
				}
				Logcat.d("INTERRUPT", "onScale");
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				super.onScaleEnd(detector);
				// When the pinch ends the value is recalculated into 0.6..1.2, switching layers as
				// needed.
				scale(mCurrentMapScaleValue * detector.getScaleFactor(), (int) detector.getFocusX(), (int) detector.getFocusY(), true);
				if (mMapThread != null) {
					mMapThread.interrupt();
				}
				Logcat.d("INTERRUPT", "onScaleEnd");
			}
		});

		// Register for changes to DrawSurface
		getHolder().addCallback(this);

		mTileLoaderThread = new MapTileLoaderThread(this, mApplicationContext);
		mMapThread = new MapThread(this);
	};

	/**
	 * Does nothing until startLoading has created the loader.
	 */
	public void disableTileLoader() {
		if (mTileLoaderThread != null) {
			mTileLoaderThread.mEnabled = false;
		}
	}

	public void enableTileLoader() {
		if (mTileLoaderThread != null) {
			mTileLoaderThread.mEnabled = true;
		}
	}

	/*
	 * Calculate the tile-size for this specific mapsize
	 */
	private void initMapSize() {
		// For a 1000x600 map the loop below runs 1000x600 -> 500x300 -> 250x150, so
		// maxMapScaleLayer is 2 and there are three layers.
		maxMapScaleLayer = 0;

		int tempWidth = mMapViewProperties.mapPixelWidth;
		int tempHeight = mMapViewProperties.mapPixelHeight;

		/*
		 * Calculate amount of scale-layers. The highest layer is the original size, each lower layer halves
		 * it until it fits in a single tile (layer 0).
		 * 
		 * TODO: decide if it would even be better to have a tile-size of more than 256x256.. Perhaps 512
		 * would be better for some screen sizes to have less circulation?
		 */
		while (tempWidth > maxCellWidth || tempHeight > maxCellHeight) {
			tempWidth = tempWidth >> 1;
			tempHeight = tempHeight >> 1;
			maxMapScaleLayer++;
		}

		possibleCurrentMapWidths = new int[maxMapScaleLayer + 1];
		possibleCurrentMapHeights = new int[maxMapScaleLayer + 1];
		possibleFinalCellWidths = new int[maxMapScaleLayer + 1];
		possibleFinalCellHeights = new int[maxMapScaleLayer + 1];
		mMaxScaleValues = new float[maxMapScaleLayer + 1];
		mMinScaleValues = new float[maxMapScaleLayer + 1];

		tempWidth = mMapViewProperties.mapPixelWidth;
		tempHeight = mMapViewProperties.mapPixelHeight;

		// Walks from full size downward, halving each time. Layer 2 of a 1000x600 map has
		// ceil(1000/256) = 4 columns with the last 256 - (1024 - 1000) % 256 = 232 wide (3*256 +
		// 232 = 1000), and 3 rows with the last 88 high. Layer 1 (500x300) has 2 columns ending at
		// 244 and 2 rows ending at 44.
		for (int i = maxMapScaleLayer; i >= 0; i--) {
			possibleCurrentMapWidths[i] = (int) FloatMath.ceil((float) tempWidth / (float) maxCellWidth);
			possibleCurrentMapHeights[i] = (int) FloatMath.ceil((float) tempHeight / (float) maxCellHeight);
			possibleFinalCellWidths[i] = maxCellWidth - ((maxCellWidth << i) - tempWidth) % maxCellWidth;
			possibleFinalCellHeights[i] = maxCellHeight - ((maxCellHeight << i) - tempHeight) % maxCellHeight;
			// Doubles per layer of difference: with maxMapScaleLayer 2, layer 1 may be pinched
			// from 0.6/2 = 0.3 up to 1.2*2 = 2.4.
			mMaxScaleValues[i] = getScaleValueAtLayer(maxMapScaleLayer, i, mScaleUpperTreshold);
			mMinScaleValues[i] = getScaleValueAtLayer(0, i, mScaleLowerTreshold);
			tempWidth = tempWidth >> 1;
			tempHeight = tempHeight >> 1;
		}
	};

	/*
	 * Calculate the part (rows/cols) that should be requested for the current view
	 */
	private void calculateDrawRegion() {
		// Skips the update when a tiny value truncates the tile size to zero, so the divisions
		// below cannot fail.
		if (scaledCellWidth != 0 && scaledCellHeight != 0) {
			// Starts at the row containing the top edge; the +2 covers a partial tile at each end,
			// and the min keeps the end inside the layer. With tile 256, view 800 and mYOffset 300
			// this gives rows 1 to min(rows, 1 + 3 + 2 = 6).
			drawStartRow = mYOffset / scaledCellHeight;
			drawMaxRow = (int) Math .min(possibleCurrentMapHeights[currentMapScaleLayer] , drawStartRow + Math.floor(mViewHeight / scaledCellHeight) + 2);
			drawStartCol = mXOffset / scaledCellWidth;
			drawMaxCol = (int) Math.min(possibleCurrentMapWidths[currentMapScaleLayer], drawStartCol + Math.floor(mViewWidth / scaledCellWidth) + 2);

			// Fractional tile count times tile size, which equals mXOffset modulo the tile size:
			// 300/256 = 1.17, minus 1, times 256 gives 44.
			mDrawXScrollOffset = (int) (((float) mXOffset / (float) scaledCellWidth - mXOffset / scaledCellWidth) * scaledCellWidth);
			mDrawYScrollOffset = (int) (((float) mYOffset / (float) scaledCellHeight - mYOffset / scaledCellHeight) * scaledCellHeight);
		}
	};

	/*
	 * Get the tiles from the MapTileLoaderThread and draw parts of them on the Canvas.
	 */
	private synchronized void prepareDraw() {
		// Runs on whichever thread calls invalidateCanvas; it holds the same lock as scale, so a
		// pass cannot overlap a size update.
		synchronized (mDrawLock) {
			// Set before the ready check, so a nested call that finds the canvas busy still makes
			// the loop below run one more pass.
			mRedrawRequested = true;
			// Nothing is drawn until the surface bitmaps and the tile loader exist.
			if (mSurfaceDevelopmentCanvas != null && mSurfaceDevelopmentCanvasReady && mTileLoaderThread != null && mSurfaceDevelopmentBitmap != null) {
				mSurfaceDevelopmentCanvasReady = false;

				do {
					mRedrawRequested = false;

					// When the map is centered, strips on both sides cover whatever the previous
					// frame left there; the one-pixel overlap reaches the map edge.
					if (mCenterMapXOffset != 0) {
						mSurfaceDevelopmentCanvas.drawRect(0, 0, mCenterMapXOffset + 1, mSurfaceCanvasHeight, mBackgroundPaint);
						mSurfaceDevelopmentCanvas.drawRect(mSurfaceCanvasWidth - mCenterMapXOffset - 1, 0, mSurfaceCanvasWidth, mSurfaceCanvasHeight, mBackgroundPaint);
					}
					if (mCenterMapYOffset != 0) {
						mSurfaceDevelopmentCanvas.drawRect(0, 0, mSurfaceCanvasWidth, mCenterMapYOffset + 1, mBackgroundPaint);
						mSurfaceDevelopmentCanvas.drawRect(0, mSurfaceCanvasHeight - mCenterMapYOffset - 1, mSurfaceCanvasWidth, mSurfaceCanvasHeight,
								mBackgroundPaint);
					}

					// mDrawloopI and mDrawloopJ count tiles from the first visible one, so a
					// tile's screen position is its index times the tile size minus the scroll
					// remainder.
					mDrawloopI = 0;
					for (int i = drawStartRow; i < drawMaxRow; i++) {
						mDrawloopJ = 0;
						mDrawloopY = mDrawloopI * scaledCellWidth - mDrawYScrollOffset;

						for (int j = drawStartCol; j < drawMaxCol; j++) {
							mDrawloopX = mDrawloopJ * scaledCellHeight - mDrawXScrollOffset;

							// A null or recycled tile is skipped, and that cell keeps what the
							// previous pass drew there.
							mDrawTileBitmap = mTileLoaderThread.getTile(j, i, currentMapScaleLayer);

							if (mDrawTileBitmap != null && !mDrawTileBitmap.isRecycled()) {
								try {
									// For the last column and row the layer's final cell size is
									// used instead: at 0.8, 232 becomes 185 rather than 204.
									int bitmapWidth = (int) (mCurrentMapScaleValue * maxCellWidth);
									int bitmapHeight = (int) (mCurrentMapScaleValue * maxCellHeight);
									
									if(j == possibleCurrentMapWidths[currentMapScaleLayer]-1) {
										bitmapWidth = (int)((possibleFinalCellWidths[currentMapScaleLayer] )* mCurrentMapScaleValue);
									}
									if(i == possibleCurrentMapHeights[currentMapScaleLayer]-1) {
										bitmapHeight = (int)((possibleFinalCellHeights[currentMapScaleLayer] )* mCurrentMapScaleValue);
									}

									// A null source rect makes the whole tile bitmap scale into
									// the destination rectangle. An exception while drawing one
									// tile is swallowed, so the remaining tiles still draw.
									mSurfaceDevelopmentCanvas.drawBitmap(mDrawTileBitmap, null, new Rect(mCenterMapXOffset + mDrawloopX, mCenterMapYOffset
											+ mDrawloopY, mCenterMapXOffset + mDrawloopX + bitmapWidth, mCenterMapYOffset + mDrawloopY + bitmapHeight), null);
								} catch (Exception e) {

								}
							}
							mDrawTileBitmap = null;
							mDrawloopJ++;
						}
						mDrawloopI++;
					}
					// Subclass overlays go onto the development canvas before the copy, so they
					// appear in the same frame as the tiles.
					doAfterDraw(mSurfaceDevelopmentCanvas, mXOffset, mYOffset, mCenterMapXOffset, mCenterMapYOffset, currentAbsoluteScale);
					// Only the finished image reaches the production bitmap, so doDraw never blits
					// a half-drawn frame.
					if (mSurfaceProductionCanvas != null && mSurfaceDevelopmentBitmap != null && !mSurfaceDevelopmentBitmap.isRecycled()) {
						mSurfaceProductionCanvas.drawBitmap(mSurfaceDevelopmentBitmap, 0, 0, null);
					}
				} while (mRedrawRequested);

				mSurfaceDevelopmentCanvasReady = true;
			}
		}
	};

	/**
	 * The debug lines stack upward from the bottom edge in 25-pixel steps.
	 */
	private void doDraw(Canvas canvas) {
		if (mSurfaceProductionBitmap != null) {
			canvas.drawBitmap(mSurfaceProductionBitmap, 0, 0, null);

			if (debugmode == true) {
				// TODO: add statistics (time taken), add optional grid?

				activityManager.getMemoryInfo(mi);
				canvas.drawText("MemoryUsage: " + (mi.lowMemory ? "LOW " : "") + mi.availMem, 5, mSurfaceCanvasHeight - 180, mDebugPaint);
				canvas.drawText("CanvasSize: " + mSurfaceCanvasWidth + "x" + mSurfaceCanvasHeight, 5, mSurfaceCanvasHeight - 155, mDebugPaint);
				canvas.drawText("ScrollOffset: " + mDrawXScrollOffset + ", " + mDrawYScrollOffset, 5, mSurfaceCanvasHeight - 130, mDebugPaint);
				canvas.drawText("Location: " + mXOffset + ", " + mYOffset, 5, mSurfaceCanvasHeight - 105, mDebugPaint);
				canvas.drawText("CenterOffset: " + mCenterMapXOffset + ", " + mCenterMapYOffset, 5, mSurfaceCanvasHeight - 80, mDebugPaint);
				canvas.drawText("ScaledCellSize: " + scaledCellWidth + "x" + scaledCellHeight, 5, mSurfaceCanvasHeight - 55, mDebugPaint);
				canvas.drawText("MapSize: " + possibleCurrentMapWidths[currentMapScaleLayer] + "x" + possibleCurrentMapHeights[currentMapScaleLayer], 5, mSurfaceCanvasHeight - 30,
						mDebugPaint);
				canvas.drawText("Scale: " + currentMapScaleLayer + ", " + mCurrentMapScaleValue + "; " + currentAbsoluteScale, 5, mSurfaceCanvasHeight - 5, mDebugPaint);
			}
		}
	};

	@Override
	public void onDraw(Canvas canvas) {
		if (mSurfaceProductionBitmap != null && canvas != null) {
			canvas.drawColor(mMapViewProperties.mapBackgroundColor);
			doDraw(canvas);
			
			if(!mInitialCentered) {
				scale(1.0f,mViewWidth / 2, mViewHeight / 2,true);
				mInitialCentered = true;
				prepareDraw();
				canvas.drawColor(mMapViewProperties.mapBackgroundColor);
				doDraw(canvas);
			}
		}
		else {
			if (mSurfaceProductionBitmap == null) {
				Logcat.d(TAG, "  no bitmap yet");
			}
			if (canvas == null) {
				Logcat.d(TAG, "  no canvas yet");
			}
			Logcat.d(TAG, "Could not draw, not ready");
		}
	};

	/**
	 * True from createSurface until destroySurface recycles the bitmaps.
	 */
	public boolean isReady() {
		if (mSurfaceProductionBitmap != null) {
			return true;
		}
		return false;
	}

	/*
	 * scale the Canvas, and fix the scalevalues that do not confirm with the range.
	 */
	private synchronized void scale(float scale, int centerX, int centerY, boolean recalcScaleLayer) {
		// Folds a requested value into a layer and value, then applies both through scaleToValue
		// while holding the draw lock.
		synchronized (mDrawLock) {
			// A zero request, such as switchProperties passes, is treated as 1.0.
			if (scale == 0) {
				scale = 1.0f;
			}

			if (recalcScaleLayer) {
				float requestedScaleValue = scale;
				float realScaleValue = mCurrentMapScaleValue;
				int realScaleLayer = currentMapScaleLayer;

				// Each pass moves at most one layer. Below 0.6 the value doubles on the layer
				// beneath; above 1.2 it halves on the layer above, which keeps the on-screen size
				// because that layer has twice the pixels. At layer 0 or the top layer it is
				// clamped instead. From layer 0 with top layer 2, 5.0 -> 2.5 on layer 1 -> 1.25 on
				// layer 2 -> clamped to 1.2. Each layer change clears the tile cache.
				do {
					if (requestedScaleValue < mScaleLowerTreshold) {
						if (realScaleLayer != 0) {
							realScaleValue = requestedScaleValue * 2;
							realScaleLayer--;
							if (mTileLoaderThread != null) {
								mTileLoaderThread.clearCache();
							}
						} else {
							realScaleValue = mScaleLowerTreshold;
						}
					} else if (requestedScaleValue > mScaleUpperTreshold) {
						if (realScaleLayer != maxMapScaleLayer) {
							realScaleValue = requestedScaleValue / 2;
							realScaleLayer++;
							if (mTileLoaderThread != null) {

								mTileLoaderThread.clearCache();
							}
						} else {
							realScaleValue = mScaleUpperTreshold;
						}
					} else {
						realScaleValue = requestedScaleValue;
					}

					requestedScaleValue = realScaleValue;
				} while (realScaleValue < mScaleLowerTreshold || realScaleValue > mScaleUpperTreshold);

				mCurrentMapScaleValue = realScaleValue;
				currentMapScaleLayer = realScaleLayer;
			} else {
				// check scale range
				if (scale > mMaxScaleValues[currentMapScaleLayer]) {
					scale = mMaxScaleValues[currentMapScaleLayer];
				} else if (scale < mMinScaleValues[currentMapScaleLayer]) {
					scale = mMinScaleValues[currentMapScaleLayer];
				}

				mCurrentMapScaleValue = scale;
			}

			scaleToValue(mCurrentMapScaleValue, currentMapScaleLayer, centerX, centerY);
		}
	};

	/**
	 * Multiplies by 2 for each layer of difference: (2, 1, 1.2) gives 2.4 and (0, 1, 0.6) gives
	 * 0.3.
	 */
	private float getScaleValueAtLayer(int targetLayer, int sourceLayer, float sourceScaleValue) {
		return (float) (sourceScaleValue * Math.pow(2, targetLayer - sourceLayer));
	}

	/**
	 * Clears each thread's mRunning flag and drops the references without waiting. Because
	 * mMapThread is then null, startAllThreads rebuilds everything through startLoading.
	 */
	private synchronized void killAllThreads() {
		if (mMapThread != null) {
			mMapThread.mRunning = false;
			mMapThread = null;
		}
		if (mTileLoaderThread != null) {
			mTileLoaderThread.mRunning = false;
			mTileLoaderThread = null;

		}
	}

	/**
	 * A Thread cannot be started twice, so one that is not alive is replaced with a new instance.
	 * start on a running thread throws IllegalThreadStateException, which is ignored, so calling
	 * this while both threads run leaves them running.
	 */
	private synchronized void startAllThreads() {
		if (mMapThread == null) {
			startLoading();
		}

		if (!mTileLoaderThread.isAlive()) {
			mTileLoaderThread = new MapTileLoaderThread(this, mApplicationContext);
		}

		try {
			mTileLoaderThread.mRunning = true;
			mTileLoaderThread.start();
		} catch (IllegalThreadStateException e) {

		}
		Logcat.d("THREADS", "Tileloaderthread running");

		if (!mMapThread.isAlive()) {
			mMapThread = new MapThread(this);
		}

		try {
			mMapThread.mRunning = true;
			mMapThread.start();
		} catch (IllegalThreadStateException e) {

		}
		Logcat.d("THREADS", "Mapthread running");
	}

	// ==============================================================
	// SurfaceHolder callback methods
	// ==============================================================
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logcat.d("SURFACE", "surfaceCreated");
		// Uses the view's current size; surfaceChanged follows with the surface's reported size
		// and rebuilds again.
		createSurface(getWidth(), getHeight());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Logcat.d("SURFACE", "surfaceChanged");
		createSurface(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logcat.d("SURFACE", "surfaceDestroyed");
		destroySurface();
	}

	// ==============================================================
	// Surface functions
	// ==============================================================
	private void createSurface(int width, int height) {
		// Rebuilds both ARGB_8888 buffers at the surface size, at 4 bytes per pixel each (about
		// 8.3 MB apiece at 1080x1920). The old buffers are recycled before the new ones are
		// allocated.
		Logcat.d("SURFACE", "createSurface");

		if (mTileLoaderThread != null) {
			mTileLoaderThread.clearCache();
		}

		if (mSurfaceDevelopmentBitmap != null) {
			mSurfaceDevelopmentBitmap.recycle();
			mSurfaceDevelopmentBitmap = null;
			System.gc();
		}
		if (mSurfaceProductionBitmap != null) {
			mSurfaceProductionBitmap.recycle();
			mSurfaceProductionBitmap = null;
			System.gc();
		}

		mSurfaceDevelopmentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mSurfaceProductionBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mSurfaceDevelopmentCanvas = new Canvas(mSurfaceDevelopmentBitmap);
		mSurfaceProductionCanvas = new Canvas(mSurfaceProductionBitmap);

		mSurfaceCanvasWidth = width;
		mSurfaceCanvasHeight = height;
		
		mViewWidth=getWidth();
		mViewHeight=getHeight();

		// Recenters at 1.0 with layer recalculation, then recomputes the tile range and redraws
		// into the new buffers.
		scale(1.0f, width / 2, height / 2, true);

		calculateDrawRegion();

		invalidateCanvas();

		Logcat.d("SURFACE", "createSurface done");
	};

	private void destroySurface() {
		// The canvases are nulled before the bitmaps are recycled, so prepareDraw's null checks
		// stop it from drawing into them.
		killAllThreads();
		mSurfaceDevelopmentCanvas = null;
		mSurfaceProductionCanvas = null;
		if (mSurfaceDevelopmentBitmap != null) {
			mSurfaceDevelopmentBitmap.recycle();
			mSurfaceDevelopmentBitmap = null;
		}
		if (mSurfaceProductionBitmap != null) {
			mSurfaceProductionBitmap.recycle();
			mSurfaceProductionBitmap = null;
		}
		System.gc();
	};

	// ==============================================================
	// User interaction
	// ==============================================================
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reset for each event; only onScale, run inside mScaleDetector.onTouchEvent below, sets
		// it.
		mTouchHasScaled = false;

		if (mMapViewProperties != null) {
			// TODO only forward events to mScaleDetector if there are 2
			// fingers? Less expensive?
			mScaleDetector.onTouchEvent(event);
			if (mTouchHasScaled) {
				mTouchIsScaling = true;
			}
			
			// Only handle the touch as a scroll when no scale or gesture consumed it
			if (mTouchHasScaled || mGestureDetector.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_MOVE && mTouchIsScaling) {

			} else {
				// Reached only when no scaling happened, the gesture detector did not consume the
				// event, and it is not a move during a pinch. The gesture detector is not called
				// at all once scaling happened, because the condition short-circuits.
				onTouch(event);
			}
		}

		// Always consumes the event, so the view keeps receiving the rest of the gesture.
		return true;
	};

	/**
	 * Drag scrolling moves the offset opposite to the finger, then clamps it to the map: a
	 * previous x of 300 with the finger at 280 adds 20 to mXOffset. Small moves accumulate until
	 * they pass the 10-pixel threshold.
	 */
	protected void onTouch(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				mTouchPreviousX = (int) event.getX();
				mTouchPreviousY = (int) event.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				float eventX = event.getX();
				float eventY = event.getY();
				// Only scroll once the finger moved more than 10 pixels
				// in either direction
				if (Math.abs(eventX - mTouchPreviousX) > 10 || Math.abs(eventY - mTouchPreviousY) > 10) {
					
					if (mViewWidth == 0) {
						mViewWidth = getWidth();
					}
					if (mViewHeight == 0) {
						mViewHeight = getHeight();
					}


					mXOffset += mTouchPreviousX - (int) event.getX();
					mYOffset += mTouchPreviousY - (int) event.getY();
					
					// When the map is smaller than the view, the upper bound is negative and the
					// result is 0.
					mXOffset = Math.max(0, Math.min(mXOffset, currentScaledMapPixelWidth - mViewWidth));
					mYOffset = Math.max(0, Math.min(mYOffset, currentScaledMapPixelHeight - mViewHeight));

					mTouchPreviousX = (int) event.getX();
					mTouchPreviousY = (int) event.getY();

					calculateDrawRegion();
					invalidateCanvas();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mTouchIsScaling) {
					mTouchIsScaling = false;
				}
				break;
		}
	};

	// ==============================================================
	// Supercall-functions
	// ==============================================================
	protected void onTap(int absoluteX, int absoluteY) {
		// Not to be called, used for override
	};

	/**
	 * Hook that receives the development canvas, scroll offsets, centering margins and absolute
	 * scale, which is what getRelativeXY needs to place map points on screen.
	 */
	protected void doAfterDraw(Canvas canvas, int offsetX, int offsetY, int centerOffsetX, int centerOffsetY, float absoluteScale) {
		// Not to be called, used for override
	};

	// ==============================================================
	// Public functions in the MapView
	// ==============================================================
	public void start() {
		// Starts both worker threads, creating them through startLoading if they were killed.
		startAllThreads();
	};

	public void stop() {
		killAllThreads();

		try {
			if (mTileLoaderThread != null) {
				mTileLoaderThread.clearCache();
			}
		} catch (Exception e) {

		}
	};

	/**
	 * Drops the contexts, thread references and detectors; touch handling afterwards depends on
	 * construct and startLoading recreating the detectors.
	 */
	public void onDestroy() {
		mApplicationContext = null;
		mActivityContext = null;
		mMapThread = null;
		mTileLoaderThread = null;

		mApplicationContext = null;
		mActivityContext = null;

		if (mDrawTileBitmap != null) {
			mDrawTileBitmap.recycle();
		}

		mScaleDetector = null;
		mGestureDetector = null;
		System.gc();
	};

	/**
	 * Redraws synchronously on the calling thread, then interrupts both worker threads.
	 */
	public void invalidateCanvas() {
		calculateDrawRegion();
		prepareDraw();

		if (mMapThread != null) {
			mMapThread.interrupt();
			Logcat.d("INTERRUPT", "invalidateCanvas");
		}

		if (mTileLoaderThread != null) {
			mTileLoaderThread.interrupt();
		}
	}

	/**
	 * Centers the view on a map point: with scale 0.5, point 800 and view 600 the offset is 400 -
	 * 300 = 100, then it is clamped to the map.
	 */
	public void moveTo(int absoluteX, int absoluteY) {
		mXOffset = (int) (absoluteX * currentAbsoluteScale - mViewWidth / 2);
		mXOffset = Math.max(0, Math.min(mXOffset, currentScaledMapPixelWidth - mViewWidth));

		mYOffset = (int) (absoluteY * currentAbsoluteScale - mViewHeight / 2);
		mYOffset = Math.max(0, Math.min(mYOffset, currentScaledMapPixelHeight - mViewHeight));

		calculateDrawRegion();
		invalidateCanvas();
	}

	public void absoluteScaleTo(float absoluteScale, int absoluteX, int absoluteY) {
		absoluteScaleTo(absoluteScale, 0.1f, absoluteX, absoluteY);
	}

	/**
	 * Steps the value by scaleSpeed and recenters on the point after each step. It stops once the
	 * absolute scale passes the target or the lowest or highest limit is reached. Each step
	 * redraws through scaleToValue, and the result can overshoot by up to one step.
	 */
	public void absoluteScaleTo(float absoluteScale, float scaleSpeed, int absoluteX, int absoluteY) {
		if (mViewWidth == 0) {
			mViewWidth = getWidth();
		}
		if (mViewHeight == 0) {
			mViewHeight = getHeight();
		}
		if (absoluteScale < currentAbsoluteScale) {
			do {
				scale(mCurrentMapScaleValue - scaleSpeed, mViewWidth / 2, mViewHeight / 2, true);
				moveTo(absoluteX, absoluteY);
			} while (absoluteScale < currentAbsoluteScale && (currentMapScaleLayer != 0 || mCurrentMapScaleValue > mScaleLowerTreshold));
		} else if (absoluteScale > currentAbsoluteScale) {
			do {
				scale(mCurrentMapScaleValue + scaleSpeed, mViewWidth / 2, mViewHeight / 2, true);
				moveTo(absoluteX, absoluteY);
			} while (absoluteScale > currentAbsoluteScale && (currentMapScaleLayer != maxMapScaleLayer || mCurrentMapScaleValue < mScaleUpperTreshold));
		}

		moveTo(absoluteX, absoluteY);
	}

	/**
	 * Picks the first layer, counting from 0, whose 0.6..1.2 range of its absolute scale at value
	 * 1.0 contains the target, then sets the value directly. For a 1000-pixel map, layer 1 is 256
	 * + 244 = 500 pixels, so its scale is 0.5 and its range 0.3..0.6. A target of 0.45 gives 0.6 +
	 * 0.15/0.5 = 0.9, and 0.9*0.5 = 0.45. If no layer fits, nothing changes.
	 */
	public void absoluteScaleTo2(float absoluteScale, int absoluteX, int absoluteY) {
		boolean itFits = false;
		float perfectScale;
		float lowerScale;
		float upperScale;

		for (int i = 0; i < possibleCurrentMapWidths.length && !itFits; i++) {
			perfectScale = ((float) ((possibleCurrentMapWidths[i] - 1) * maxCellWidth + possibleFinalCellWidths[i])) / mMapViewProperties.mapPixelWidth;

			lowerScale = perfectScale * mScaleLowerTreshold;
			upperScale = perfectScale * mScaleUpperTreshold;

			if (lowerScale <= absoluteScale && absoluteScale <= upperScale) {
				itFits = true;
				// Scale per piece of (half the) perfectzoom
				float scaleValue = mScaleLowerTreshold + (absoluteScale - lowerScale) / perfectScale;

				scaleToValue(scaleValue, i, absoluteX, absoluteY);

				moveTo(absoluteX, absoluteY);
			}
		}
	}

	/**
	 * Applies a layer and value without range checks, recomputing tile sizes, total map size and
	 * absolute scale, then the offsets. For a 1000-pixel map at layer 1 and 0.8: tiles 204, last
	 * column (int)(244*0.8) = 195, width 399, absolute 0.399.
	 */
	public void scaleToValue(float scaleValue, int scaleLayer, int centerX, int centerY) {
		currentMapScaleLayer = scaleLayer;
		mCurrentMapScaleValue = scaleValue;

		scaledCellWidth = (int) (mCurrentMapScaleValue * maxCellWidth);
		scaledCellHeight = (int) (mCurrentMapScaleValue * maxCellHeight);
		scaledFinalCellWidth = (int) (possibleFinalCellWidths[currentMapScaleLayer] * mCurrentMapScaleValue);
		scaledFinalCellHeight = (int) (possibleFinalCellHeights[currentMapScaleLayer] * mCurrentMapScaleValue);

		previousScaledMapPixelWidth = currentScaledMapPixelWidth;
		previousScaledMapPixelHeight = currentScaledMapPixelHeight;

		currentScaledMapPixelWidth = (possibleCurrentMapWidths[currentMapScaleLayer] - 1) * scaledCellWidth + scaledFinalCellWidth;
		currentScaledMapPixelHeight = (possibleCurrentMapHeights[currentMapScaleLayer] - 1) * scaledCellHeight + scaledFinalCellHeight;

		// The current overall width is X times bigger/smaller
		currentAbsoluteScale = (float) currentScaledMapPixelWidth / mMapViewProperties.mapPixelWidth;

		// When the map is narrower than the surface, equal margins center it and the scroll is
		// pinned at 0.
		if (currentScaledMapPixelWidth < mSurfaceCanvasWidth) {
			// Centering, if the new tiles are smaller than the canvas, center
			// the bitmaps
			mCenterMapXOffset = (mSurfaceCanvasWidth - currentScaledMapPixelWidth) / 2;
			mXOffset = 0;
		} else {
			// Moving to the centerX of the screen. Keep in mind that as the
			// size becomes smaller,
			// the centerX is moved to the beginning of the canvas

			mCenterMapXOffset = 0;
			// Skip when there is no previous width, to avoid dividing by zero
			if (previousScaledMapPixelWidth != 0) {
				// Keeps the map pixel under centerX fixed on screen. With x = 100 and centerX =
				// 200, a width change from 1000 to 1200 gives 100 + 300*0.2 = 160. Pixel 300, now
				// at 360, is still 200 from the view edge.
				mXOffset = (int) (mXOffset + (mXOffset + centerX) * ((float) currentScaledMapPixelWidth / previousScaledMapPixelWidth - 1));

				mXOffset = Math.max(0, Math.min(mXOffset, currentScaledMapPixelWidth - mViewWidth));
			}
		}
		if (currentScaledMapPixelHeight < mSurfaceCanvasHeight) {
			mCenterMapYOffset = (mSurfaceCanvasHeight - currentScaledMapPixelHeight) / 2;
			mYOffset = 0;
		} else {
			mCenterMapYOffset = 0;

			// Skip when there is no previous height, to avoid dividing by zero
			if (previousScaledMapPixelHeight != 0) {
				mYOffset = (int) (mYOffset + (mYOffset + centerY) * ((float) currentScaledMapPixelHeight / previousScaledMapPixelHeight - 1));

				mYOffset = Math.max(0, Math.min(mYOffset, currentScaledMapPixelHeight - mViewHeight));
			}
		}
		calculateDrawRegion();
		invalidateCanvas();
	}
	
	public void simpleZoomIn() {
		zoom(0.2f,mViewWidth/2, mViewHeight/2);
	}
	
	public void simpleZoomOut() {
		zoom(-0.2f,mViewWidth/2, mViewHeight/2);
	}
	
	
	/**
	 * Changes the in-layer value by a relative amount with layer recalculation, so repeated +0.2
	 * steps move up a layer once the value passes 1.2.
	 */
	public void zoom(float relativeAmount, int centerX, int centerY) {
		scale(mCurrentMapScaleValue + relativeAmount, centerX, centerY, true);
		if (mMapThread != null) {
			mMapThread.interrupt();
		}
	}
}
