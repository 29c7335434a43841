/*
 * Draws a horizontally scrollable, zoomable multi-line graph inside an Android View. The graph has
 * alternating grid bands, dashed indicator lines, a time legend under the plot, an optional value
 * legend on the left and an optional data-line legend panel on the right. setData turns a
 * LineGraph into per-line value and id arrays plus a vertical value range. onLayout sizes two
 * bitmaps through surfaceChanged, and tryStart computes the vertical layout once isReady sees data
 * and surface both ready. Every state change ends in invalidateCanvas, where prepareDraw renders
 * into the development bitmap and copies it to the production bitmap that onDraw blits. Touch goes
 * to a ScaleGestureDetector, then a GestureDetector, whose callbacks change the scroll offset,
 * zoom, vertical range or legend panel and then redraw.
 */
package be.obravia.smstiming.widget.linegraph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import obravia.helper.ScreenHelper;
import obravia.util.Res;

import be.obravia.smstiming.widget.linegraph.data.GraphDataLine;
import be.obravia.smstiming.widget.linegraph.data.GraphDataLineLegend;
import be.obravia.smstiming.widget.linegraph.data.GraphDataLineLegendItem;
import be.obravia.smstiming.widget.linegraph.data.GraphIndicatorLine;
import be.obravia.smstiming.widget.linegraph.data.GraphPoint;
import be.obravia.smstiming.widget.linegraph.data.GraphTimeLegendPoint;
import be.obravia.smstiming.widget.linegraph.data.LineGraph;

import java.util.Vector;

/**
 * Horizontal positions are kept in distance units rather than pixels: point index n sits at n *
 * mViewScrollSnap. valueToWidthPixels maps a distance minus mOffsetLeft to an x pixel, so at
 * mProfileScale 1 the whole profile spans the width between the margins.
 */
public class LineGraphView extends View {

    /**
     * Receives the id of the drawn point nearest to a single tap, but only when that point lies
     * within 30 pixels of the tap.
     */
    public interface GraphPointClickListener {
        void onGraphPointClick(String pointId);
    }

    /**
     * Called at the end of tryStart whenever data and surface are both ready, so it fires again
     * after each later setData, resize or onResume that finds the view ready.
     */
    public interface LoadingListener {
        void onLoaded();
    }

    /**
     * Minimum pixel spacing between drawn horizontal grid lines; prepareDraw groups whole value
     * steps together until their combined height reaches this.
     */
    private static final int HEIGHTLINESSKIPTRESHOLD = 26;

    /**
     * Fill for every freshly cleared frame and for the strip below the bottom line.
     */
    private static final int BGCOLOR = 0xff131313;

    private float mScreenDensity = 1f;

    private GraphIndicatorLine[] mDataIndicators;

    private Vector<InnerGraphPoint> mDataInnerGraphPoints;

    private GraphTimeLegendPoint[] mDataLegend;

    private Paint[] mPaintIndicators;

    private LoadingListener mLoadingListener;

    private GraphPointClickListener mGraphPointClickListener;

    private boolean mDrawingThreadReady = true;
    private boolean mSurfaceReady = false;
    private boolean mDataReady = false;

    private LineGraph mLineGraph;

    /**
     * Largest point count among all data lines; it sizes mDataLegend and bounds the horizontal
     * draw loops.
     */
    private int mProfileCoordinates = 0;
    /**
     * Distance of the last point index, (mProfileCoordinates - 1) * mViewScrollSnap; for example,
     * 11 points give 500.
     */
    private double mProfileMaxDistance = 0;
    /**
     * Zoom factor. At 1 the whole profile fits the plot width; at 2 only half of it does, and the
     * rest is reached by scrolling.
     */
    private double mProfileScale = 1;

    private int mDataCeiledMaxValue;
    private double mDataMaxValue;
    private double mDataMinValue;
    private boolean mViewShowDataLineLegend;
    private GraphDataLineLegend mViewDataLineLegend;
    private boolean mViewShowValueLegend;
    private boolean mViewHighestValueUp;
    /**
     * Scroll position in distance units, clamped to 0..mMaxOffsetLeft by every code path that
     * changes it.
     */
    private double mOffsetLeft = 0;
    private double mMaxOffsetLeft = 0;
    /**
     * First point index drawn. calculateDrawRegion sets it one before the first point inside the
     * left edge, so the segment entering from the left is still drawn.
     */
    private int mOffsetLeftIndex = 0;
    /**
     * Set by each prepareDraw call; the draw loop repeats a full pass while this flag has been set
     * again during the pass.
     */
    private boolean mRedrawRequested = false;

    private int mViewWidth;
    private int mViewHeight;
    private float mViewTopline;
    private float mViewBottomline;
    private float mViewTrackHeight;
    private boolean mViewTwolineTimeLegendDescription;

    /**
     * prepareDraw renders each pass into this bitmap and only then copies it to
     * mSurfaceProductionBitmap, so onDraw blits the copied frame rather than the one being drawn.
     */
    private Bitmap mSurfaceDevelopmentBitmap;
    private Canvas mSurfaceDevelopmentCanvas;
    /**
     * False while a pass runs; a prepareDraw call that finds it false only marks mRedrawRequested
     * and returns.
     */
    private boolean mSurfaceDevelopmentCanvasReady = true;

    private Bitmap mSurfaceProductionBitmap;
    private Canvas mSurfaceProductionCanvas;

    private double mViewMarginLeft = 0;
    private double mViewMarginRight = 30;
    /**
     * How far the data-line legend panel has been dragged open, in pixels. onScroll keeps it
     * between 0 and a third of the view width.
     */
    private double mViewDataLineLegendPulled = 0;
    private int mViewHeightlinesCount;
    /**
     * Value step between height lines, set to 1 in tryStart; the next field is that step's height
     * in pixels.
     */
    private double mViewHeightlinesDifferenceValues;
    private double mViewHeightlinesDifferencePixels;
    private double mViewMaxValue;
    private double mViewMinValue;
    private int mViewFlooredMinValue;
    private boolean mViewVerticalScrollable;
    /**
     * When the graph is vertically scrollable, the visible value range spans
     * mViewMaxVerticalValues - 1, which is 6.5 value units.
     */
    private double mViewMaxVerticalValues = 7.5;

    /**
     * Distance units between neighbouring point indices; both the pixel mapping and
     * calculateDrawRegion rely on it.
     */
    private double mViewScrollSnap = 50;

    private int mDataNumLines = 0;

    private Paint[] mPaintLines;

    /**
     * Per line, whether prepareDraw draws a bordered dot at each visible point.
     */
    private Boolean[] mDataDotsVisible;

    private Paint mPaintDotBorder;

    private Paint mPaintDotFill;

    private String mDataPointIds[][];
    /**
     * Indexed by line and then by point index. A null value is a gap: the path is joined over it,
     * and the gap gets no dot and no tap target.
     */
    private Double mDataValues[][];

    private Paint mPaintValueLines;
    private Paint mPaintHeightLines;
    private Paint mPaintHeightLinesCaption;
    private Paint mPaintHeightIndicatorEven;
    private Paint mPaintHeightIndicatorOdd;

    private Paint mPaintBackground;

    private Paint mPaintDataLineLegendColor;
    private Paint mPaintDataLineLegendText;
    private Paint mPaintTimeLegendDescriptionLine1;
    private Paint mPaintTimeLegendDescriptionLine2;

    private Paint mPaintTimeLegendLine;

    private Drawable mViewDataLegendBackground;

    /**
     * Both constructors build the view on the application context of the context passed in.
     */
    public LineGraphView(final Context context) {
        super(context.getApplicationContext());
        __construct();
    }

    public LineGraphView(final Context context, final AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        __construct();
    }

    private GestureDetector mGestureDetector;

    private ScaleGestureDetector mScaleDetector;

    private boolean mTouchHasScaled;

    /**
     * Forgets the last laid-out size, so the next onLayout calls surfaceChanged and rebuilds the
     * bitmaps even when the size is unchanged.
     */
    public void resetTempData() {
        lastWidth = 0;
        lastHeight = 0;
    }

    /**
     * Creates the gesture detectors and every fixed paint. Text sizes follow the scaled density
     * multiplier, while the dot shadow radius follows the screen density.
     */
    private void __construct() {
        setFocusable(true);
        setKeepScreenOn(true);
        createTouchListeners();
        mScreenDensity = ScreenHelper.getDensityMultiplier(getContext());

        mPaintBackground = new Paint();
        mPaintBackground.setColor(BGCOLOR);

        mPaintValueLines = new Paint();
        mPaintValueLines.setColor(0xFF000000);
        mPaintValueLines.setStrokeWidth(0);

        mPaintHeightLines = new Paint();
        mPaintHeightLines.setColor(0xFF7c7c7c);
        mPaintHeightLines.setStrokeWidth(0f);

        mPaintHeightLinesCaption = new Paint();
        mPaintHeightLinesCaption.setColor(0xFFeeeeee);
        mPaintHeightLinesCaption.setAntiAlias(true);

        mPaintHeightIndicatorEven = new Paint();
        mPaintHeightIndicatorEven.setStyle(Style.FILL);
        mPaintHeightIndicatorEven.setAntiAlias(true);
        mPaintHeightIndicatorEven.setColor(0xFF242424);

        mPaintHeightIndicatorOdd = new Paint();
        mPaintHeightIndicatorOdd.setStyle(Style.FILL);
        mPaintHeightIndicatorOdd.setAntiAlias(true);
        mPaintHeightIndicatorOdd.setColor(0xFF181818);

        mPaintDotBorder = new Paint();
        mPaintDotBorder.setColor(0xFFffffff);
        mPaintDotBorder.setStyle(Style.FILL);
        mPaintDotBorder.setAntiAlias(true);
        mPaintDotBorder.setShadowLayer(9f * mScreenDensity, 0, 0, 0xff000000);

        mPaintDotFill = new Paint();
        mPaintDotFill.setStyle(Style.FILL);
        mPaintDotFill.setAntiAlias(true);

        mPaintTimeLegendDescriptionLine1 = new Paint();
        mPaintTimeLegendDescriptionLine1.setColor(0xFFffffff);
        mPaintTimeLegendDescriptionLine1.setAntiAlias(true);
        mPaintTimeLegendDescriptionLine1.setTextSize(13 * ScreenHelper.getScaledDensityMultiplier(getContext()));
        mPaintTimeLegendDescriptionLine1.setTypeface(Typeface.DEFAULT_BOLD);
        mPaintTimeLegendDescriptionLine1.setTextAlign(Paint.Align.CENTER);

        mPaintTimeLegendDescriptionLine2 = new Paint();
        mPaintTimeLegendDescriptionLine2.setColor(0xFFffffff);
        mPaintTimeLegendDescriptionLine2.setAntiAlias(true);
        mPaintTimeLegendDescriptionLine2.setTextSize(11 * ScreenHelper.getScaledDensityMultiplier(getContext()));
        mPaintTimeLegendDescriptionLine2.setTypeface(Typeface.DEFAULT);
        mPaintTimeLegendDescriptionLine2.setTextAlign(Paint.Align.CENTER);

        mPaintTimeLegendLine = new Paint();
        mPaintTimeLegendLine.setColor(0xFFffffff);
        mPaintTimeLegendLine.setStrokeWidth(0);

        mPaintDataLineLegendColor = new Paint();
        mPaintDataLineLegendColor.setStyle(Style.FILL);
        mPaintDataLineLegendColor.setAntiAlias(true);

        mPaintDataLineLegendText = new Paint();
        mPaintDataLineLegendText.setColor(0xffeeeeee);
        mPaintDataLineLegendText.setAntiAlias(true);
        mPaintDataLineLegendText.setTypeface(Typeface.DEFAULT_BOLD);

    }

    /**
     * Retries the layout and initial draw; tryStart does the work only if data and surface are
     * both ready.
     */
    public void onResume() {
        tryStart();
    }

    public void onPause() {

    }

    private int lastWidth = 0;
    private int lastHeight = 0;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only a real size change reaches surfaceChanged, because that method recycles and
        // reallocates both full-size bitmaps.
        if (((right - left) != lastWidth) || ((bottom - top) != lastHeight)) {
            lastWidth = right - left;
            lastHeight = bottom - top;
            surfaceChanged(right - left, bottom - top);
        }

    }

    /**
     * Zero or negative sizes are ignored, leaving the surface not ready. The old bitmaps are
     * recycled before two new ARGB_8888 bitmaps of the full view size are made; the canvases are
     * nulled first, so prepareDraw skips drawing while they are swapped.
     */
    public void surfaceChanged(final int width, final int height) {
        if ((width > 0) && (height > 0)) {
            mViewWidth = width;
            mViewHeight = height;
            mSurfaceDevelopmentCanvas = null;
            mSurfaceProductionCanvas = null;
            if ((mSurfaceDevelopmentBitmap != null) || (mSurfaceProductionBitmap != null)) {
                if (mSurfaceDevelopmentBitmap != null) {
                    mSurfaceDevelopmentBitmap.recycle();
                    mSurfaceDevelopmentBitmap = null;
                }
                if (mSurfaceProductionBitmap != null) {
                    mSurfaceProductionBitmap.recycle();
                    mSurfaceProductionBitmap = null;
                }
                System.gc();
            }
            mSurfaceDevelopmentBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
            mSurfaceProductionBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);

            mSurfaceDevelopmentCanvas = new Canvas(mSurfaceDevelopmentBitmap);
            mSurfaceProductionCanvas = new Canvas(mSurfaceProductionBitmap);

            mSurfaceReady = true;
            tryStart();
        }
    }

    /**
     * The order matters. The first visible index must be current before prepareDraw renders, and
     * invalidate then lets onDraw blit the freshly copied production bitmap.
     */
    public void invalidateCanvas() {
        calculateDrawRegion();
        prepareDraw();
        invalidate();
    }

    /**
     * Lays out the plot only when isReady holds; the trailing invalidate runs in either case.
     */
    private void tryStart() {
        if (isReady()) {
            // Room reserved under the plot for the time legend: twice the first-line text size,
            // plus the second-line size in two-line mode.
            float legendDataFontsizeAddition = 2 * mPaintTimeLegendDescriptionLine1.getTextSize()
                    + (mViewTwolineTimeLegendDescription ? mPaintTimeLegendDescriptionLine2.getTextSize() : 0);

            mViewTopline = 5 * mScreenDensity;
            mViewBottomline = mViewHeight - legendDataFontsizeAddition - (5 * mScreenDensity);
            mViewTrackHeight = mViewBottomline - mViewTopline;
            mViewHeightlinesDifferenceValues = 1;
            // The track is split into (max - min + 2) value units, leaving one spare unit above
            // the top value and one below the bottom. For example, a 300 px track and range 4..10
            // give 300 / 8 = 37.5 px per unit, and ceil(7) + 1 = 8 height lines.
            mViewHeightlinesDifferencePixels = mViewTrackHeight
                    / (mViewMaxValue - mViewMinValue + 2) * mViewHeightlinesDifferenceValues;
            mViewHeightlinesCount = (int) Math
                    .ceil((mViewMaxValue - mViewMinValue + 1) / mViewHeightlinesDifferenceValues)
                    + 1;

            invalidateCanvas();
            if (mLoadingListener != null) {
                mLoadingListener.onLoaded();
            }
        }
        invalidate();
    }

    public boolean isReady() {
        return mDrawingThreadReady && mSurfaceReady && mDataReady;
    }

    /**
     * Loads a graph description and recomputes everything derived from it. rightMargin adds pixels
     * on the right, and minValuesVisible sets the initial zoom. Drawing starts only once a layout
     * has also made the surface ready.
     */
    public void setData(final LineGraph lineGraph, final float rightMargin, final int minValuesVisible) {
        mLineGraph = lineGraph;

        final Vector<GraphDataLine> lines = mLineGraph.getData();
        mDataNumLines = lines.size();
        mPaintLines = new Paint[mDataNumLines];
        mDataDotsVisible = new Boolean[mDataNumLines];
        mDataValues = new Double[mDataNumLines][];
        mDataPointIds = new String[mDataNumLines][];

        mViewVerticalScrollable = mLineGraph.isVerticalScrollable();
        mViewShowValueLegend = mLineGraph.isShowValueLegend();
        mViewHighestValueUp = mLineGraph.isHighestValueUp();
        mViewTwolineTimeLegendDescription = mLineGraph.isTwolineTimeLegendDescription();

        mViewShowDataLineLegend = mLineGraph.isShowDataLineLegend();
        mViewDataLineLegend = mLineGraph.getDataLineLegend();

        // The value legend reserves 40 dp on the left; the data-line legend panel adds 50 dp to
        // the caller's right margin.
        mViewMarginLeft = mViewShowValueLegend ? 40 * mScreenDensity : 0;
        mViewMarginRight = rightMargin + (mViewShowDataLineLegend ? 50 * mScreenDensity : 0);

        mProfileCoordinates = 0;
        // -1 marks max and min as unset. While either still holds -1, the next non-null value is
        // taken as is; after that, values are folded in with max or min.
        mDataMaxValue = -1;
        mDataMinValue = -1;

        int i = 0;
        for (GraphDataLine line : lines) {
            mPaintLines[i] = new Paint();
            mPaintLines[i].setColor(line.getLinecolor());
            mPaintLines[i].setStyle(Paint.Style.STROKE);
            mPaintLines[i].setStrokeWidth(4f * mScreenDensity);
            mPaintLines[i].setAntiAlias(true);
            mPaintLines[i].setStrokeJoin(Paint.Join.ROUND);
            mPaintLines[i].setStrokeCap(Paint.Cap.ROUND);
            mPaintLines[i].setPathEffect(new CornerPathEffect(2));

            GraphPoint[] points = line.getData();

            int numPoints = points.length;
            // Lines can differ in length; the longest sets the horizontal extent and the
            // time-legend array size.
            mProfileCoordinates = Math.max(mProfileCoordinates, numPoints);

            mDataDotsVisible[i] = line.isShowdots();
            mDataValues[i] = new Double[numPoints];
            mDataPointIds[i] = new String[numPoints];

            for (int j = 0; j < numPoints; j++)
                if (points[j] != null) {
                    double value = points[j].getValue();
                    mDataValues[i][j] = value;
                    mDataPointIds[i][j] = points[j].getId();
                    if (mDataMaxValue == -1)
                        mDataMaxValue = value;
                    else
                        mDataMaxValue = Math.max(mDataMaxValue, value);

                    if (mDataMinValue == -1)
                        mDataMinValue = value;
                    else
                        mDataMinValue = Math.min(mDataMinValue, value);
                }
            i++;
        }
        // Rounded-up data maximum, used by the aligned data-line legend to map legend items to
        // grid rows.
        mDataCeiledMaxValue = (int) Math.ceil(mDataMaxValue);

        // A fixed graph shows the rounded data range. A scrollable one shows a 6.5-unit window
        // taken from the top or bottom of the data, depending on mViewHighestValueUp.
        if (!mViewVerticalScrollable) {
            mViewMaxValue = Math.round(mDataMaxValue);
            mViewMinValue = Math.round(mDataMinValue);
        } else {
            if (mViewHighestValueUp) {
                mViewMaxValue = Math.round(mDataMaxValue);
                // Highest-up window: 6.5 units below the rounded maximum, but not below the
                // rounded minimum. For example, data 2.3..20.6 gives 14.5..21.
                mViewMinValue = Math.max(Math.round(mDataMaxValue) - (mViewMaxVerticalValues - 1),
                        Math.round(mDataMinValue));
            } else {
                // Other direction: 6.5 units above the rounded minimum, but not above the rounded
                // maximum. The same data 2.3..20.6 gives 2..8.5.
                mViewMaxValue = Math.min(Math.round(mDataMinValue) + (mViewMaxVerticalValues - 1),
                        Math.round(mDataMaxValue));
                mViewMinValue = Math.round(mDataMinValue);
            }
        }
        mViewFlooredMinValue = (int) Math.floor(mViewMinValue);

        // Indexed by point index, so each legend point's getIndex must be below the largest point
        // count.
        mDataLegend = new GraphTimeLegendPoint[mProfileCoordinates];
        if (mLineGraph.getLegend() != null)
            for (GraphTimeLegendPoint point : mLineGraph.getLegend()) {
                mDataLegend[point.getIndex()] = point;
            }

        Vector<GraphIndicatorLine> indicatorLines = mLineGraph.getIndicatorlines();
        if (indicatorLines != null) {
            final int numIndicators = indicatorLines.size();
            mDataIndicators = new GraphIndicatorLine[numIndicators];
            mPaintIndicators = new Paint[numIndicators];
            for (int k = 0; k < numIndicators; k++) {
                mDataIndicators[k] = indicatorLines.get(k);
                mPaintIndicators[k] = new Paint();
                mPaintIndicators[k].setColor(mDataIndicators[k].getColor());
                // Indicator lines are dashed at 10 dp on and 6 dp off, with a 1 dp stroke.
                mPaintIndicators[k].setPathEffect(new DashPathEffect(new float[] { 10 * mScreenDensity, 6
                        * mScreenDensity }, 0));
                mPaintIndicators[k].setStrokeWidth(1 * mScreenDensity);
            }
        }

        // A single-point graph gives 0 here, which makes valueToWidthPixels put everything at
        // mid-width.
        mProfileMaxDistance = (mProfileCoordinates - 1) * mViewScrollSnap;

        // Forces calculateDrawRegion to size the dynamic legend blocks again for the new legend.
        mViewLegendBlocksCalculated = false;
        // The initial zoom shows about minValuesVisible points: 21 points with minValuesVisible 6
        // give scale 4.2. setCenter then scrolls toward the last point.
        setScale(mProfileCoordinates / (minValuesVisible - 1.0f));
        setCenter(mProfileMaxDistance);

        // Moves the highest-up window so its minimum equals the raw data minimum, then applies the
        // same clamping as onMove. With data 2.3..20.6 and window 14.5..21, tempMax = 21 - (14.5 -
        // 2.3) = 8.8. Neither clamp applies, so the view ends at 2.3..8.8, keeping the 6.5-unit
        // span.
        if (mViewVerticalScrollable && mViewHighestValueUp) { // bottomline shifting
            double tempMinValue = mDataMinValue;
            double tempMaxValue = mViewMaxValue - (mViewMinValue - mDataMinValue);
            if (tempMinValue < Math.round(mDataMinValue)) {
                tempMaxValue += Math.round(mDataMinValue) - tempMinValue;
                tempMinValue = Math.round(mDataMinValue);
            }
            if (tempMaxValue > Math.round(mDataMaxValue)) {
                tempMinValue -= tempMaxValue - Math.round(mDataMaxValue);
                tempMaxValue = Math.round(mDataMaxValue);
            }
            mViewMinValue = tempMinValue;
            mViewMaxValue = tempMaxValue;
            mViewFlooredMinValue = (int) Math.floor(mViewMinValue);
        }

        mDataReady = true;
        tryStart();
    }

    public void setListener(final LoadingListener listener) {
        mLoadingListener = listener;
    }

    public void setGraphPointClicklistener(final GraphPointClickListener listener) {
        mGraphPointClickListener = listener;
    }

    /**
     * scale(1, 1) keeps the new factor but enforces the zoom limits, recomputes mMaxOffsetLeft and
     * clamps the offset, with the right edge (screen fraction 1) as anchor.
     */
    public void setScale(final double scale) {
        mProfileScale = scale;
        scale(1, 1); // trigger window bounds check & redraw etc
        invalidateCanvas();
    }

    /**
     * Scrolls so the given distance lands near mid-view. widthPixelToValue of half the width is
     * taken as the distance from the left edge to the middle, and the result is clamped to the
     * scroll range.
     */
    public void setCenter(final double distance) {
        mOffsetLeft = Math.min(Math.max(0, distance - widthPixelToValue(mViewWidth / 2)), mMaxOffsetLeft);
        invalidateCanvas();
    }

    /**
     * Finds the first index whose distance reaches mOffsetLeft - mViewMarginLeft and steps one
     * back. For example, with offset 120 and no left margin, indices 0..2 lie below 120, so i = 3
     * and drawing starts at index 2.
     */
    private void calculateDrawRegion() {
        int i = 0;
        while (i < mProfileCoordinates && i * mViewScrollSnap < mOffsetLeft - mViewMarginLeft) {
            i++;
        }
        mOffsetLeftIndex = Math.max(i - 1, 0);

        // keep track of legend-state
        if (!mViewLegendBlocksCalculated && mViewDataLineLegend != null && mViewDataLineLegend.getData() != null
                && mViewHeight != 0) {
            // Each dynamic legend block gets an equal share of the view height, clamped to 20..40
            // dp. For example, 30 items in 400 px at density 1 give 13, raised to 20; 600 px of
            // blocks yields a scroll limit of min(400 - 600, 0) = -200.
            int numLegendItems = mViewDataLineLegend.getData().length;
            int desiredBlockHeight = mViewHeight / numLegendItems;
            // lower and upper limits on height:
            int minHeight = (int) (20F * mScreenDensity);
            int maxHeight = (int) (40F * mScreenDensity);
            mViewLegendBlockHeight = Math.min(Math.max(minHeight, desiredBlockHeight), maxHeight);
            mViewLegendMaxOffsetPixels = Math.min((0 - mViewLegendBlockHeight * numLegendItems) + mViewHeight, 0);
            mViewLegendBlocksCalculated = true;
        }
    }

    /**
     * Renders one full frame into the development bitmap and copies it to the production bitmap.
     * Each pass draws, in order: bands, vertical lines, height lines, indicators, under-plot
     * filler, axis, data lines, value legend, time legend and data-line legend. Returns at once
     * without canvases or while a pass is in progress.
     */
    private synchronized void prepareDraw() {
        mRedrawRequested = true;
        if ((mSurfaceDevelopmentCanvas == null) || (!mSurfaceDevelopmentCanvasReady)
                || (mSurfaceDevelopmentBitmap == null)) {
            return;
        }
        mSurfaceDevelopmentCanvasReady = false;
        do {
            mRedrawRequested = false;

            mSurfaceDevelopmentCanvas.drawColor(BGCOLOR);

            // first pass = background color-fields :)
            int skipNumber = 1;
            double diffPx = mViewHeightlinesDifferencePixels;
            while (mViewHeightlinesDifferencePixels > 0 && diffPx < HEIGHTLINESSKIPTRESHOLD) {
                skipNumber += 1;
                diffPx += mViewHeightlinesDifferencePixels;
            }
            // Runs from -1 to the line count, so the partial bands at both ends of the track are
            // also filled.
            int i = -1;
            while (i < (mViewHeightlinesCount + 1)) {
                // Only every skipNumber-th value gets a band. Each band covers skipNumber units on
                // one side of its line and alternates shade by the parity of value / skipNumber.
                if (((mViewFlooredMinValue + i) % skipNumber) == 0) {
                    float top;
                    // Line i sits at value mViewFlooredMinValue + i in the same mapping used for
                    // data points. mViewMinValue sits one unit in from the bottom (or top) line,
                    // and the floor lies the fractional part further out.
                    if (mViewHighestValueUp) {
                        top = (float) ((mViewBottomline - mViewHeightlinesDifferencePixels
                                * (1 - (mViewMinValue - mViewFlooredMinValue))) - (i * mViewHeightlinesDifferencePixels));
                    } else {
                        top = (float) (mViewTopline + (mViewHeightlinesDifferencePixels * (1 - (mViewMinValue - mViewFlooredMinValue))) + (i * mViewHeightlinesDifferencePixels));
                    }
                    final int val = (int) ((i + mViewMinValue) * mViewHeightlinesDifferenceValues);
                    mSurfaceDevelopmentCanvas.drawRect(0, (float) (top - (mViewHeightlinesDifferencePixels * skipNumber)),
                            mViewWidth, top, (val / skipNumber) % 2 == 0 ? mPaintHeightIndicatorEven
                                    : mPaintHeightIndicatorOdd);

                }
                i += 1;
            }

            // draw vertical data line's
            float nextDataLineX = 0;
            boolean outOfScreenX = false;
            int counter = mOffsetLeftIndex;
            while ((counter < mProfileCoordinates) && !outOfScreenX) {
                if (mDataLegend[counter] != null) {
                    nextDataLineX = (float) valueToWidthPixels((counter * mViewScrollSnap) - mOffsetLeft);
                    if (nextDataLineX > mViewWidth)
                        outOfScreenX = true;
                    mSurfaceDevelopmentCanvas.drawLine(nextDataLineX, mViewTopline, nextDataLineX, mViewBottomline,
                            mPaintValueLines);
                }
                counter++;
            }

            // draw horizontal height-lines
            i = 0;
            while (i < mViewHeightlinesCount) {
                if (((mViewFlooredMinValue + i) % skipNumber) == 0) {
                    int snapped;
                    if (mViewHighestValueUp) {
                        snapped = (int) Math.round((mViewBottomline - mViewHeightlinesDifferencePixels
                                * (1 - (mViewMinValue - mViewFlooredMinValue))) - (i * mViewHeightlinesDifferencePixels));
                    } else {
                        snapped = (int) Math.round((mViewTopline + (mViewHeightlinesDifferencePixels * (1 - (mViewMinValue - mViewFlooredMinValue))) + (i * mViewHeightlinesDifferencePixels)));
                    }
                    // A height line falling on the rounded top or bottom line is skipped, so it
                    // does not double the axis.
                    if ((snapped != Math.round(mViewBottomline)) && (snapped != Math.round(mViewTopline)))
                        mSurfaceDevelopmentCanvas.drawLine((float) mViewMarginLeft, snapped, mViewWidth, snapped,
                                mPaintHeightLines);
                }
                i += 1;
            }

            // draw "indicator"/"target" lines:
            if (mDataIndicators != null) {
                int k = 0;
                final int indicatorsCount = mDataIndicators.length;
                float dataY = 0;
                while (k < indicatorsCount) {
                    final GraphIndicatorLine nextIndicator = mDataIndicators[k];
                    // y = bottom - (value - min) / (max - min + 2) * track - one unit. For
                    // example, with bottom 305, track 300, range 4..10 and value 6, y = 305 - 75 -
                    // 37.5 = 192.5. Data points use the same formula.
                    if (mViewHighestValueUp) {
                        dataY = (float) (mViewBottomline - (float) ((nextIndicator.getValue() - mViewMinValue)
                                / (mViewMaxValue - mViewMinValue + 2) * mViewTrackHeight)
                                - mViewHeightlinesDifferencePixels);
                    } else {
                        dataY = (float) (mViewHeightlinesDifferencePixels + (mViewTopline + (float) ((nextIndicator
                                .getValue() - mViewMinValue) / (mViewMaxValue - mViewMinValue + 2) * mViewTrackHeight)));
                    }
                    mSurfaceDevelopmentCanvas.drawLine((float) mViewMarginLeft, dataY, mViewWidth, dataY,
                            mPaintIndicators[k]);
                    k++;
                }
            }

            // blank filler
            mSurfaceDevelopmentCanvas.drawRect(0, mViewBottomline, mViewWidth, mViewHeight, mPaintBackground);

            // bottomline
            mSurfaceDevelopmentCanvas.drawLine((float) mViewMarginLeft, mViewBottomline, mViewWidth, mViewBottomline,
                    mPaintTimeLegendLine);

            // Rebuilt on every pass, so tap hit-testing matches the positions in the last rendered
            // frame.
            mDataInnerGraphPoints = new Vector<LineGraphView.InnerGraphPoint>();

            float dotradius = 8 * mScreenDensity;
            float centerX = 0;
            float centerY = 0;
            for (i = 0; i < mDataNumLines; i++) {
                // draw linedata
                outOfScreenX = false;
                Path tmpLine = new Path();
                // Indexed by point index; entries for skipped or invisible points stay (0, 0),
                // which the dot loop treats as "no point".
                float[] dots_centerX = new float[(mDataValues[i].length)];
                float[] dots_centerY = new float[(mDataValues[i].length)];
                mPaintDotFill.setColor(mPaintLines[i].getColor());

                counter = mOffsetLeftIndex;
                // Walks from mOffsetLeftIndex until the first point past the right edge. That
                // point is still added, so the line runs off-screen instead of stopping short.
                while ((counter < mDataValues[i].length) && !outOfScreenX) {
                    if (mDataValues[i][counter] != null) {
                        centerX = (float) valueToWidthPixels((counter * mViewScrollSnap) - mOffsetLeft);
                        if (mViewHighestValueUp) {
                            centerY = (float) (mViewBottomline - (float) ((mDataValues[i][counter] - mViewMinValue)
                                    / (mViewMaxValue - mViewMinValue + 2) * mViewTrackHeight)
                                    - mViewHeightlinesDifferencePixels);
                        } else {
                            centerY = (float) (mViewHeightlinesDifferencePixels + (mViewTopline + (float) ((mDataValues[i][counter] - mViewMinValue)
                                    / (mViewMaxValue - mViewMinValue + 2) * mViewTrackHeight)));

                        }
                        if (centerX > mViewWidth)
                            outOfScreenX = true;
                        // The first non-null point starts the path and later ones extend it; null
                        // values are skipped, so gaps are bridged by a straight segment.
                        if (!tmpLine.isEmpty())
                            tmpLine.lineTo(centerX, centerY);
                        else
                            tmpLine.moveTo(centerX, centerY);
                        dots_centerX[counter] = centerX;
                        dots_centerY[counter] = centerY;
                        mDataInnerGraphPoints.add(new InnerGraphPoint(mDataPointIds[i][counter], centerX, centerY));
                    }
                    counter++;
                }

                // paint line
                mSurfaceDevelopmentCanvas.drawPath(tmpLine, mPaintLines[i]);

                // draw dots where needed
                if (mDataDotsVisible[i]) {
                    int numdots = dots_centerX.length;
                    for (int j = 0; j < numdots; j++) {
                        centerX = dots_centerX[j];
                        centerY = dots_centerY[j];
                        // A white disc with a shadow and a half-radius disc in the line's colour
                        // are drawn at each recorded point.
                        if ((centerX != 0) || (centerY != 0)) {
                            mSurfaceDevelopmentCanvas.drawCircle(centerX, centerY, dotradius, mPaintDotBorder);
                            mSurfaceDevelopmentCanvas.drawCircle(centerX, centerY, dotradius / 2, mPaintDotFill);
                        }
                    }
                }
            }

            // draw value legend
            if (mViewShowValueLegend) {
                float maxW = (float) mViewMarginLeft;
                // Caption text fits one drawn gap minus 2 px, capped at 14 dp. For example, 37.5
                // px with skipNumber 1 gives min(35.5, 14 dp).
                float max = Math.min((float) (mViewHeightlinesDifferencePixels * skipNumber) - 2F, 14 * mScreenDensity);
                mPaintHeightLinesCaption.setTextSize(max);
                i = 0;
                while (i < mViewHeightlinesCount) {
                    if (((mViewFlooredMinValue + i) % skipNumber) == 0) {
                        float orderY = 0;
                        int captionvalue = 0;
                        if (mViewHighestValueUp) {
                            orderY = (float) ((mViewBottomline - mViewHeightlinesDifferencePixels
                                    * (1 - (mViewMinValue - mViewFlooredMinValue))) - (i * mViewHeightlinesDifferencePixels));
                            // Highest-up captions truncate i + mViewMinValue, while the other
                            // direction uses the floored minimum plus i; both label the line at
                            // value floor + i when the minimum is whole.
                            captionvalue = (int) ((i + mViewMinValue) * mViewHeightlinesDifferenceValues);
                        } else {
                            orderY = (float) (mViewTopline + (mViewHeightlinesDifferencePixels * (1 - (mViewMinValue - mViewFlooredMinValue))) + (i * mViewHeightlinesDifferencePixels));
                            captionvalue = (int) (mViewFlooredMinValue + (i * mViewHeightlinesDifferenceValues));
                        }
                        // Captions above the rounded data maximum are left out, so no labels
                        // appear for the spare unit above the data.
                        if (captionvalue <= Math.round(mDataMaxValue)) {
                            float textwidth = mPaintHeightLinesCaption.measureText("" + captionvalue);
                            mSurfaceDevelopmentCanvas.drawText("" + captionvalue, (maxW - textwidth) / 2, (max / 2)
                                    + orderY, mPaintHeightLinesCaption);
                        }
                    }
                    i += 1;
                }
            }

            // draw under-graph legend
            float underGraphHeight = mViewHeight - mViewBottomline;
            float time1fontheight = mPaintTimeLegendDescriptionLine1.getTextSize();
            float previousRight = -999;
            i = 0;
            int legendCount = mDataLegend.length;
            GraphTimeLegendPoint point;
            while (i < legendCount) {
                point = mDataLegend[i];
                centerX = (float) valueToWidthPixels((i * mViewScrollSnap) - mOffsetLeft);

                mSurfaceDevelopmentCanvas.drawLine(centerX, mViewBottomline - 4, centerX, mViewBottomline + 4 + 1,
                        mPaintTimeLegendLine);
                if (point != null) {
                    if (!mViewTwolineTimeLegendDescription) {
                        float w = mPaintTimeLegendDescriptionLine1.measureText(point.getDescriptionline1());
                        float l = centerX - (w / 2);
                        // A label is drawn only if its left edge clears the right edge of the last
                        // drawn label, so crowded labels are dropped left to right. previousRight
                        // starts at -999, so the first label qualifies.
                        if (l > previousRight) {
                            // Single-line baseline: halfway down the strip under the plot, plus a
                            // third of the text size to roughly centre the glyphs.
                            float rowOneCenterY = mViewBottomline + (underGraphHeight / 2) + (time1fontheight / 3);
                            mSurfaceDevelopmentCanvas.drawText(point.getDescriptionline1(), centerX, rowOneCenterY,
                                    mPaintTimeLegendDescriptionLine1);
                            previousRight = centerX + (w / 2) + 2; // 2px for padding
                        }
                    } else {
                        float w1 = mPaintTimeLegendDescriptionLine1.measureText(point.getDescriptionline1());
                        float w2 = mPaintTimeLegendDescriptionLine2.measureText(point.getDescriptionline2());
                        float l = Math.min(centerX - (w1 / 2), centerX - (w2 / 2));
                        if (l > previousRight) {

                            float rowOneCenterY = mViewBottomline + (underGraphHeight / 4) + (time1fontheight / 2);
                            mSurfaceDevelopmentCanvas.drawText(point.getDescriptionline1(), centerX, rowOneCenterY,
                                    mPaintTimeLegendDescriptionLine1);
                            rowOneCenterY = (mViewBottomline + (underGraphHeight * (3 / 4f)) + (time1fontheight / 4));
                            mSurfaceDevelopmentCanvas.drawText(point.getDescriptionline2(), centerX, rowOneCenterY,
                                    mPaintTimeLegendDescriptionLine2);
                            previousRight = Math.max((w1 / 2) + centerX, (w2 / 2) + centerX);
                        }
                    }
                }
                i++;
            }

            // draw data-legend
            if (mViewShowDataLineLegend) {
                // The panel spans from its left edge, which moves left as it is pulled open, to
                // the right edge, over the full height.
                Rect bgrect = new Rect((int) (mViewWidth - mViewMarginRight - mViewDataLineLegendPulled), 0,
                        mViewWidth, mViewHeight);
                if (mViewDataLegendBackground == null) {
                    // The background drawable is resolved by name through Res the first time the
                    // panel is drawn, then reused.
                    mViewDataLegendBackground = getContext().getResources().getDrawable(
                            Res.drawable("linegraph_datalinelegend_background"));
                }
                mViewDataLegendBackground.setBounds(bgrect);
                mViewDataLegendBackground.draw(mSurfaceDevelopmentCanvas);

                if (mViewDataLineLegend != null) {
                    GraphDataLineLegendItem[] legend = mViewDataLineLegend.getData();
                    float lX = (float) (mViewWidth - mViewMarginRight - mViewDataLineLegendPulled);
                    // Aligned mode puts each legend item on a grid row. In highest-up mode item 0
                    // is on the row of the ceiled data maximum and items go one unit lower each.
                    // Otherwise item 0 is on the floored data minimum and items count upward.
                    if (mViewDataLineLegend.isAlignedWithLines()) {
                        // draw aligned with the grid
                        float max = Math.min((float) mViewHeightlinesDifferencePixels - 2F, 14 * mScreenDensity);
                        mPaintDataLineLegendText.setTextSize(max);
                        float lY = 0;
                        int listIndex = 0;
                        int flooredMinValue = (int) Math.floor(mDataMinValue);
                        if (mViewHighestValueUp) {
                            lY = (float) (mViewBottomline - mViewHeightlinesDifferencePixels
                                    * (1 - (mViewMinValue - mViewFlooredMinValue)));
                            listIndex = mDataCeiledMaxValue - mViewFlooredMinValue;
                        } else {
                            lY = (float) (mViewTopline + (mViewHeightlinesDifferencePixels * (1 - (mViewMinValue - mViewFlooredMinValue))));
                            listIndex = mViewFlooredMinValue - flooredMinValue;
                        }
                        int k = -1;
                        while (k < mViewHeightlinesCount) {
                            float mlY = 0;
                            int index = listIndex;
                            if (mViewHighestValueUp) {
                                mlY = (float) ((lY - (k * mViewHeightlinesDifferencePixels)));
                                index -= k * mViewHeightlinesDifferenceValues;
                            } else {
                                mlY = (float) ((lY + (k * mViewHeightlinesDifferencePixels)));
                                index += k * mViewHeightlinesDifferenceValues;
                            }
                            // An item is drawn only if its index exists in the legend array and
                            // stays within the ceiled data range, ceil(max) - floor(min).
                            if ((legend.length > (index))
                                    && (index <= (mDataCeiledMaxValue - flooredMinValue))
                                    && (index >= 0)) {
                                mPaintDataLineLegendColor.setColor(legend[index].getColor());
                                mSurfaceDevelopmentCanvas.drawRect(lX + 10 * mScreenDensity, mlY - 2 * mScreenDensity, lX
                                        + 22 * mScreenDensity, mlY + 2 * mScreenDensity, mPaintDataLineLegendColor);
                                mSurfaceDevelopmentCanvas.drawText(legend[index].getDescription(),
                                        lX + 25 * mScreenDensity, mlY + max / 3, mPaintDataLineLegendText);
                            }
                            k++;
                        }

                    } else {
                        // dynamic align
                        int listItems = legend.length;
                        float max = 12 * mScreenDensity;
                        mPaintDataLineLegendText.setTextSize(max);
                        int offset = mViewLegendOffsetPixels;
                        if ((mViewLegendBlockHeight * listItems) < mViewHeight)
                            offset += (mViewHeight - (mViewLegendBlockHeight * listItems)) / 2;
                        int k = 0;
                        while (k < listItems) {
                            mPaintDataLineLegendColor.setColor(legend[k].getColor());
                            int mlY = (mViewLegendBlockHeight * k) + offset + (mViewLegendBlockHeight / 2);
                            mSurfaceDevelopmentCanvas.drawRect(lX + 10 * mScreenDensity, mlY - 2 * mScreenDensity, lX
                                    + 22 * mScreenDensity, mlY + 2 * mScreenDensity, mPaintDataLineLegendColor);
                            mSurfaceDevelopmentCanvas.drawText(legend[k].getDescription(), lX + 25 * mScreenDensity,
                                    mlY + max / 3, mPaintDataLineLegendText);
                            k++;
                        }
                    }
                }
            }

            // always copy the background canvas to the foreground canvas!

            if ((mSurfaceProductionCanvas != null) && (mSurfaceDevelopmentBitmap != null)
                    && (!mSurfaceDevelopmentBitmap.isRecycled()))
                mSurfaceProductionCanvas.drawBitmap(mSurfaceDevelopmentBitmap, 0, 0, null);

        } while (mRedrawRequested);

        // Reopens drawing for the next prepareDraw call.
        mSurfaceDevelopmentCanvasReady = true;

    }

    /**
     * Blits the last completed frame; nothing is drawn before surfaceChanged has created the
     * bitmaps.
     */
    @Override
    public void onDraw(final Canvas canvas) {
        if ((mSurfaceProductionBitmap != null) && (canvas != null)) {
            doDraw(canvas);
        }

    }

    private void doDraw(final Canvas canvas) {
        if (mSurfaceProductionBitmap != null) {
            canvas.drawBitmap(mSurfaceProductionBitmap, 0, 0, null);
        }

    }

    /**
     * Converts a distance relative to the scroll offset into an x pixel. For example, with 1000 px
     * width, a 100 px right margin, maxDistance 500, scale 2 and offset 0, index 5 (distance 250)
     * maps to 2 * 900 * 250 / 500 = 900. A zero maxDistance puts everything at mid-width.
     */
    private double valueToWidthPixels(final double value) {
        return mProfileMaxDistance != 0 ? mViewMarginLeft
                + ((mProfileScale * (mViewWidth - mViewMarginLeft - mViewMarginRight)) * value / mProfileMaxDistance)
                : mViewWidth / 2;
    }

    /**
     * Divides pixels by the same pixels-per-distance factor that valueToWidthPixels uses, then
     * subtracts the left margin.
     */
    private double widthPixelToValue(final double widthPx) {
        return (widthPx / ((mProfileScale * (mViewWidth - mViewMarginLeft - mViewMarginRight)) / mProfileMaxDistance))
                - mViewMarginLeft;
    }

    /**
     * Wires three gesture paths: scroll and fling pan the graph or operate the legend panel;
     * double tap zooms in; single tap reports the nearest point. The scale detector handles pinch
     * zoom.
     */
    private void createTouchListeners() {
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            // Fling animation state, shared by scrollBy and checkDeceleration; flingCanceled stops
            // the animation chain.
            private int startFlingX;
            private float totalAnimDx;
            private long startTime, endTime;
            private DecelerateInterpolator mInterpolator;
            private boolean flingCanceled = false;

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
                    final float distanceY) {

                boolean datalinelegend = false;
                // For leftward drags (distanceX > 0), the starting point is tested; for rightward
                // drags, the current point. A drag counts for the panel only when the tested point
                // lies right of the panel's left edge.
                if (mViewShowDataLineLegend && (distanceX > 0 ? e1.getX() : e2.getX()) > ((mViewWidth
                        - mViewMarginRight - mViewDataLineLegendPulled))) {
                    mViewDataLineLegendPulled += distanceX;
                    datalinelegend = true;
                    // A mostly vertical drag on the panel scrolls the dynamic legend list, clamped
                    // between mViewLegendMaxOffsetPixels and 0, but only when the graph itself is
                    // not vertically scrollable.
                    if ((Math.abs(distanceX) < Math.abs(distanceY)) && (!mViewVerticalScrollable)) {
                        mViewLegendOffsetPixels = (int) Math.min(0,
                                Math.max(mViewLegendMaxOffsetPixels, mViewLegendOffsetPixels - distanceY));
                    }
                    if (mViewDataLineLegendPulled < 0) {
                        mViewDataLineLegendPulled = 0;
                    } else if (mViewDataLineLegendPulled > (mViewWidth / 3)) {
                        mViewDataLineLegendPulled = mViewWidth / 3;
                    }
                }

                // Panning happens only when the drag did not go to the legend panel.
                final boolean newScroll = !datalinelegend ? onMove(distanceX, distanceY) : false;
                invalidateCanvas();
                return datalinelegend || newScroll;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                    final float velocityY) {
                boolean shouldScroll = false;
                if (mViewShowDataLineLegend
                        && (Math.max(e1.getX(), e2.getX()) > (mViewWidth - mViewMarginRight - mViewDataLineLegendPulled)))
                    shouldScroll = false;
                else {
                    // The fling travels 0.3 times the velocity in pixels, opposite to the finger
                    // direction, over 1.5 seconds. Flings that touch the panel are ignored.
                    scrollBy(-(velocityX / 5 * 1.5f), 1500);
                    flingCanceled = false;
                    shouldScroll = true;
                }
                return shouldScroll;
            }

            @Override
            public boolean onDown(final MotionEvent e) {
                // Any new touch stops a running fling at its next frame.
                if (!flingCanceled)
                    flingCanceled = true;
                return false;
            }

            public void scrollBy(final float dx, final long duration) {
                // The start offset is truncated to an int, so a fling can begin up to one distance
                // unit from the exact offset.
                startFlingX = (int) mOffsetLeft;
                totalAnimDx = dx;
                startTime = System.currentTimeMillis();
                endTime = startTime + duration;
                mInterpolator = new DecelerateInterpolator(2f);
                post(new Runnable() {
                    public void run() {
                        checkDeceleration();
                    }
                });
            }

            // Each frame recomputes the offset from elapsed time rather than adding steps.
            // DecelerateInterpolator(2) gives 1 - (1 - t)^4, so halfway through a 300 px fling it
            // has covered 0.9375 * 300 = 281.25 px, converted to distance units by maxDistance /
            // scale / width.
            public void checkDeceleration() {
                long curTime = System.currentTimeMillis();
                float percentTime = (float) (curTime - startTime) / (endTime - startTime);
                float percentDistance = mInterpolator.getInterpolation(percentTime);
                float curDx = percentDistance * totalAnimDx;
                mOffsetLeft = startFlingX
                        + ((int) (curDx * (mProfileMaxDistance / mProfileScale / mViewWidth)));

                if (mOffsetLeft < 0)
                    mOffsetLeft = 0;
                else if (mOffsetLeft > mMaxOffsetLeft)
                    mOffsetLeft = mMaxOffsetLeft;

                invalidateCanvas();

                // Reposts itself until the duration has elapsed or onDown has cancelled it.
                if ((percentTime < 1.0f) && !flingCanceled) {
                    post(new Runnable() {
                        public void run() {
                            checkDeceleration();
                        }
                    });

                }
            }

        });

        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onDoubleTap(final MotionEvent e) {
                // Zooms in by 1.5, keeping the tapped horizontal fraction of the view fixed.
                scale(1.5, e.getX() / mViewWidth);
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(final MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent event) {
                // Searches every point drawn in the last frame for the smallest Euclidean distance
                // to the tap.
                if ((mDataInnerGraphPoints != null) && (mGraphPointClickListener != null)) {
                    InnerGraphPoint closestPoint = null;
                    double closestPointDistance = 0.0;

                    float tX = event.getX();
                    float tY = event.getY();

                    for (InnerGraphPoint point : mDataInnerGraphPoints) {
                        if (closestPoint == null) {
                            closestPoint = point;
                            closestPointDistance = Math.abs(Math.sqrt(Math.pow(point.x - tX, 2)
                                    + Math.pow(point.y - tY, 2)));
                        } else {
                            double distance = Math.abs(Math.sqrt(Math.pow(point.x - tX, 2)
                                    + Math.pow(point.y - tY, 2)));
                            if (distance < closestPointDistance) {
                                closestPoint = point;
                                closestPointDistance = distance;
                            }
                        }
                    }
                    // The 30 px threshold is in raw pixels and does not scale with screen density.
                    if ((closestPoint != null) && (closestPointDistance < 30)) {
                        mGraphPointClickListener.onGraphPointClick(closestPoint.id);
                        return true;
                    }
                }
                return false;
            }

        });

        // Pinch zoom anchors at the focus point as a fraction of the width while a gesture is in
        // progress, otherwise at the centre. onScaleEnd applies the current factor once more.
        mScaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                    @Override
                    public boolean onScale(final ScaleGestureDetector detector) {
                        // Tells onTouchEvent not to pass this event to the gesture detector, so a
                        // pinch is not also read as a scroll.
                        mTouchHasScaled = true;
                        if ((detector.isInProgress())) {
                            scale(detector.getScaleFactor(), detector.getFocusX() / (mViewWidth));
                        } else {
                            scale(detector.getScaleFactor(), 0.5);
                        }
                        return true;
                    }

                    @Override
                    public void onScaleEnd(final ScaleGestureDetector detector) {
                        super.onScaleEnd(detector);
                        if ((detector.isInProgress())) {
                            scale(detector.getScaleFactor(), detector.getFocusX() / (mViewWidth));
                        } else {
                            scale(detector.getScaleFactor(), 0.5);
                        }
                    }

                });
    }

    /**
     * Pans horizontally and, if allowed, vertically, returning whether anything visible changed.
     * For example, with maxDistance 500, width 1000 and scale 2, a 40 px drag moves the offset by
     * 40 / 2 * 0.5 = 10 distance units.
     */
    private boolean onMove(final float dX, final float dY) {
        double oldoffset = mOffsetLeft;
        double oldMinValue = mViewMinValue;
        double oldMaxValue = mViewMaxValue;
        mOffsetLeft += dX / mProfileScale * (mProfileMaxDistance / mViewWidth);

        if (mOffsetLeft < 0)
            mOffsetLeft = 0;
        if (mOffsetLeft > mMaxOffsetLeft)
            mOffsetLeft = mMaxOffsetLeft;

        // vertical:
        if (mViewVerticalScrollable) {
            // Every 50 px of vertical drag shifts the range by one unit, keeping its span inside
            // the rounded data range. For example, window 3..9.5 over data rounded to 0..12 with
            // dY 200 gives -1..5.5, which is clamped to 0..6.5.
            if (mViewHighestValueUp) { // bottomline shifting
                double tempMinValue = mViewMinValue - (dY / 50F);
                double tempMaxValue = mViewMaxValue - (dY / 50F);
                if (tempMinValue < Math.round(mDataMinValue)) {
                    tempMaxValue += Math.round(mDataMinValue) - tempMinValue;
                    tempMinValue = Math.round(mDataMinValue);
                }
                if (tempMaxValue > Math.round(mDataMaxValue)) {
                    tempMinValue -= tempMaxValue - Math.round(mDataMaxValue);
                    tempMaxValue = Math.round(mDataMaxValue);
                }
                mViewMinValue = tempMinValue;
                mViewMaxValue = tempMaxValue;
            } else {
                double tempMinValue = mViewMinValue + (dY / 50F);
                double tempMaxValue = mViewMaxValue + (dY / 50F);
                if (tempMinValue < Math.round(mDataMinValue)) {
                    tempMaxValue += Math.round(mDataMinValue) - tempMinValue;
                    tempMinValue = Math.round(mDataMinValue);
                }
                if (tempMaxValue > Math.round(mDataMaxValue)) {
                    tempMinValue -= tempMaxValue - Math.round(mDataMaxValue);
                    tempMaxValue = Math.round(mDataMaxValue);
                }
                mViewMinValue = tempMinValue;
                mViewMaxValue = tempMaxValue;
            }
            mViewFlooredMinValue = (int) Math.floor(mViewMinValue);
        }

        // Redrawing is skipped when clamping left offset and range unchanged, for example when
        // dragging past an end.
        boolean screenChanged = (oldoffset != mOffsetLeft) || (oldMinValue != mViewMinValue)
                || (oldMaxValue != mViewMaxValue);
        if (screenChanged) {
            calculateDrawRegion();
            invalidateCanvas();
        }

        return screenChanged;
    }

    /**
     * The scale detector sees every event first; the gesture detector sees it only if no scaling
     * happened in that event.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean eventLife = false;

        if (event != null) {
            mTouchHasScaled = false;
            boolean handled = mScaleDetector.onTouchEvent(event);
            // Any exception from gesture handling leaves the event reported as unhandled.
            try {
                if (!mTouchHasScaled) {
                    handled |= mGestureDetector.onTouchEvent(event);
                }
                eventLife = handled;
            } catch (Exception e) {

            }
        }

        return eventLife;
    }

    /**
     * Keeps the distance under the given screen fraction fixed while zooming. For example, with
     * maxDistance 500, offset 0, scale 1 and fraction 0.5, the anchor is 250; at scale 2 the
     * offset becomes 250 - 250 * 0.5 = 125, within the new maximum of 250.
     */
    private void scale(final double scalefactor, final double screenPercentage) {
        double oldCenterOffsetLeft = mOffsetLeft + (mProfileMaxDistance / mProfileScale * screenPercentage);
        mProfileScale *= scalefactor;

        // set min/max zoom:
        if (mProfileScale < 1) {
            mProfileScale = 1;
        } else if (mProfileCoordinates / 5f > 10) {
            if (mProfileScale > (mProfileCoordinates / 5f)) {
                mProfileScale = mProfileCoordinates / 5f;
            }
        }

        mOffsetLeft = oldCenterOffsetLeft - (mProfileMaxDistance / mProfileScale * screenPercentage);
        // maxDistance * (1 - 1 / scale), the offset at which the last point reaches the right side
        // of the plot; for example, 500 at scale 2 gives 250.
        mMaxOffsetLeft = ((mProfileMaxDistance * mProfileScale) - mProfileMaxDistance) / mProfileScale;

        if (mOffsetLeft < 0)
            mOffsetLeft = 0;
        else if (mOffsetLeft > mMaxOffsetLeft)
            mOffsetLeft = mMaxOffsetLeft;

        calculateDrawRegion();
        invalidateCanvas();
    }

    /**
     * Screen position and id of one drawn data point, collected per frame for tap hit-testing.
     */
    private class InnerGraphPoint {
        public String id;
        public float x;
        public float y;

        public InnerGraphPoint(String id, float x, float y) {
            super();
            this.id = id;
            this.x = x;
            this.y = y;
        }

    }

    /**
     * Vertical scroll of the dynamic legend list in pixels, from mViewLegendMaxOffsetPixels up to
     * 0.
     */
    private int mViewLegendOffsetPixels = 0;
    private int mViewLegendMaxOffsetPixels = 0;
    private int mViewLegendBlockHeight = 0;
    /**
     * Cleared by setData so calculateDrawRegion sizes the legend blocks again once the view height
     * is known.
     */
    private boolean mViewLegendBlocksCalculated = false;

}
