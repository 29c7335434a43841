package be.obravia.smstiming.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import obravia.helper.ScreenHelper;
import obravia.util.Res;

import be.obravia.smstiming.data.models.track.TrackInfo;

import com.caverock.androidsvg.SVG;

import java.util.Vector;

/**
 * Control for rendering SVG files. Can be scrolled and zoomed.
 * 
 */
public class SVGTrackView extends ImageView {

	private int mWidth = -1;
	private int mHeight = -1;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private float mBaseScale = 1f; // scale to fit SVG in control
	private float mScale = 1f; // scale based on zooming
	private float mScaledWidth = 0f;
	private float mScaledHeight = 0f;
	private Paint mPaintClear;
	private Picture mTrackPicture;
	private Paint mPaintDotBorder;
	private Paint mPaintDotFill;
	private float mDotRadius;
	private Vector<TrackInfo> mTrackInfo;
	private int mTrackPictureWidth = -1;
	private int mTrackPictureHeight = -1;
	private int mTouchPreviousX = 0;
	private int mTouchPreviousY = 0;
	private int mTouchDownX = 0;
	private int mTouchDownY = 0;
	private boolean mTouchHasScaled = false;
	private boolean mTouchIsScaling = false;
	private OnHotspotTapListener mListener;
	private float mMinWidth = -1;
	private float mMinHeight = -1;
	private float mLeftOffset = 0f;
	private float mTopOffset = 0f;
	private float mLeftCenterOffset = 0f;
	private float mTopCenterOffset = 0f;
	private ScaleGestureDetector mScaleGestureDetector;

	public SVGTrackView(Context context) {
		super(context);

		__construct();
	}

	public SVGTrackView(Context context, AttributeSet attrs) {
		super(context, attrs);

		__construct();
	}

	public SVGTrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		__construct();
	}

	private void __construct() {
		// prepare paint to clear
		mPaintClear = new Paint();
		mPaintClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// dot border Paint style 
		mPaintDotBorder = new Paint();
		mPaintDotBorder.setColor(Color.WHITE);
		mPaintDotBorder.setStyle(Paint.Style.FILL);
		mPaintDotBorder.setAntiAlias(true);
		// The shadow layer is drawn because this paint targets a Bitmap-backed, software Canvas.
		mPaintDotBorder.setShadowLayer(9f * ScreenHelper.getDensityMultiplier(getContext()), 0, 0, Color.BLACK);

		// dot fill paint style
		mPaintDotFill = new Paint();
		mPaintDotFill.setStyle(Paint.Style.FILL);
		mPaintDotFill.setAntiAlias(true);
		mPaintDotFill.setColor(getContext().getResources().getColor(Res.color("app_highlightcolor")));
		mDotRadius = 8f * ScreenHelper.getDensityMultiplier(getContext());
		
		// prepare scale gesture detector (for pinch zooming)
		mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// do nothing
			}
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Returning true makes the detector go on delivering onScale for this gesture.
				return true;
			}
			
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// set scaled flag
				mTouchHasScaled = true;
				
				// scale the SVG picture
				scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				
				// repaint
				repaint();
				
				// return
				return true;
			}
			
		});
	}

	private void fixOffsets() {
		// offsets
		mLeftOffset = (int) Math.max(0, Math.min(mLeftOffset, mScaledWidth - mWidth));
		mTopOffset = (int) Math.max(0, Math.min(mTopOffset, mScaledHeight - mHeight));

		// center offsets
		if (mScaledWidth < mWidth) {
			mLeftCenterOffset = (mWidth - mScaledWidth) / 2f;
		} else {
			mLeftCenterOffset = 0f;
		}

		if (mScaledHeight < mHeight) {
			mTopCenterOffset = (mHeight - mScaledHeight) / 2f;
		} else {
			mTopCenterOffset = 0f;
		}
	}

	/**
	 * Scales the SVG picture.
	 * @param scaleFactor
	 * @param centerX
	 * @param centerY
	 */
	private void scale(float scaleFactor, float centerX, float centerY) {
		// set scale
		float newScale = Math.max(1f, mScale * scaleFactor);

		// calculate new offset
		float diffLeft = mLeftOffset + centerX;
		float diffTop = mTopOffset + centerY;

		// The offset grows by the share of the picture left of the focus times the growth in
		// width, so the point under the fingers stays in place. For example, at width 400 zooming
		// to 800 with a focus at 100, 100 is added: the point moves to 200 in the picture and
		// stays at 100 on screen.
		float leftOffset = diffLeft / mScaledWidth * (mMinWidth * newScale - mScaledWidth);
		float topOffset = diffTop / mScaledHeight * (mMinHeight * newScale - mScaledHeight);

		// set the new scaled offset
		mLeftOffset += leftOffset;
		mTopOffset += topOffset;

		// set the new scale
		mScale = newScale;

		// width and height
		mScaledWidth = mMinWidth * mScale;
		mScaledHeight = mMinHeight * mScale;

		// scale
		fixOffsets();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// reset has scaled flag
		mTouchHasScaled = false;

		// call the scalegesturedetector
		mScaleGestureDetector.onTouchEvent(event);

		// check has scaled flag
		if (mTouchHasScaled) {
			// This stays true until ACTION_UP, so moves left over after a pinch in the same
			// gesture do not pan.
			mTouchIsScaling = true;
		}
		
		// detect touch action
		int touchAction = event.getAction();

		// move only when no scaling detected/happening 
		if (!mTouchHasScaled && (touchAction != MotionEvent.ACTION_MOVE || !mTouchIsScaling)) {
			// don't move when scale is on minimum size
			if (touchAction == MotionEvent.ACTION_MOVE && mScale == 1f) {
				// At scale 1 the picture fits the view, so there is nothing to pan.
				return false;
			}

			// get x and y coordinates
			int x = (int) event.getX();
			int y = (int) event.getY();

			// handle by action
			switch (touchAction) {
			case MotionEvent.ACTION_DOWN:
				// remember
				mTouchPreviousX = x;
				mTouchPreviousY = y;
				mTouchDownX = x;
				mTouchDownY = y;
				break;
			case MotionEvent.ACTION_UP:
				// detect tap, a tap is a "touch down" followed by a "touch up", with:
				// - short time between touch down and touch up (less than 1s)
				// - A small distance difference between the touch down & touch up coordinates (less than 15 px) 
				long timeDiff = event.getEventTime() - event.getDownTime();
				if (timeDiff < 1000) {
					// The 15 px limit is in raw pixels and is not scaled by density. The tap is
					// reported at the last recorded position.
					if (Math.abs(x - mTouchDownX) < 15 && Math.abs(y - mTouchDownY) < 15) {						
						// call the onTap function
						onTap(mTouchPreviousX, mTouchPreviousY);
					}
				}
				
				// reset touch is scaling
				mTouchIsScaling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// new offsets
				mLeftOffset += mTouchPreviousX - x;
				mTopOffset += mTouchPreviousY - y;

				// fix offsets
				fixOffsets();

				// remember
				mTouchPreviousX = x;
				mTouchPreviousY = y;
				
				// repaint
				repaint();
				break;
			}
		}
		
		return true;
	}

	/**
	 * Tap event handler.
	 * @param x
	 * @param y
	 */
	private void onTap(int x, int y) {
		// check if it was a tap on a hotspot
		if (mTrackInfo != null) {
			// calculate offset (the offset of the SVG inside the control)
			float leftOffset = mLeftCenterOffset - mLeftOffset;
			float topOffset = mTopCenterOffset - mTopOffset;
			
			// calculate position range
			int leftCoord = (int)(x - leftOffset);
			int topCoord = (int)(y - topOffset);

			// apply scale
			leftCoord /= mScale;
			topCoord /= mScale;
					
			// apply base scale
			leftCoord /= mBaseScale;
			topCoord /= mBaseScale;
			
			// find
			for (TrackInfo trackInfo : mTrackInfo) {
				// In picture units the 50 is divided by mScale, so in screen pixels the hit box
				// stays 50 * mBaseScale at any zoom. The first match wins.
				if (Math.abs(trackInfo.getxCoordinate() - leftCoord) < 50f / mScale && Math.abs(trackInfo.getyCoordinate() - topCoord) < 50f / mScale) {
					// raise hotspot event
					if (mListener != null) {
						mListener.onTap(trackInfo);
					}
					return;
				}
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// base
		super.onLayout(changed, left, top, right, bottom);

		// handle change
		if (changed) {
			mWidth = right - left;
			mHeight = bottom - top;
			// The fit depends on both the view size and the picture size, so it is recomputed here
			// and in loadSVG. calc resets the scaled size to the fitted size, and the next lines
			// reapply the current zoom.
			calc();
			mScaledWidth = mMinWidth * mScale;
			mScaledHeight = mMinHeight * mScale;
			fixOffsets();

			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}

			// prepare image bitmap and canvas
			mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			setImageBitmap(mBitmap);
		}

		// repaint
		repaint();
	}

	/**
	 * Loads the supplied SVG into memory and draws it on the control.
	 * 
	 * @param svg
	 */
	public void loadSVG(String svg) {
		if (svg != null) {
			// svg object
			SVG s;

			// try parsing
			try {
				s = SVG.getFromString(svg);
			} catch (Exception e) {
				// If parsing fails, the previously loaded picture stays shown.
				return;
			}

			// set svg picture
			mTrackPicture = s.renderToPicture();

			// set width and height
			mTrackPictureWidth = mTrackPicture.getWidth();
			mTrackPictureHeight = mTrackPicture.getHeight();

			// calc
			calc();

			// reset scale/offset
			mScale = 1f;
			mLeftOffset = 0f;
			mTopOffset = 0f;

			// fix offsets
			fixOffsets();

			// repaint
			repaint();
		}
	}

	/**
	 * Calculates the minimum size and base scale for the SVG to fit the control.
	 */
	private void calc() {
		// set min width and height
		mMinWidth = mTrackPictureWidth;
		mMinHeight = mTrackPictureHeight;

		// scale to fit the control
		float orgW = mTrackPictureWidth;
		float orgH = mTrackPictureHeight;
		float newW = mWidth;
		float newH = mHeight;
		float scaleW = newW / orgW;
		float scaleH = newH / orgH;

		PointF minSize;
		// Uses the smaller ratio so the whole picture fits. For example, a 1000x500 picture in a
		// 400x400 view gives ratios 0.4 and 0.8, so it becomes 400x200 with a base scale of 0.4.
		// fixOffsets then centres it 100 px down.
		if (scaleW > scaleH) {
			minSize = new PointF(orgW * scaleH, orgH * scaleH);
		} else {
			minSize = new PointF(orgW * scaleW, orgH * scaleW);
		}

		// min size (before zooming)
		mMinWidth = minSize.x;
		mMinHeight = minSize.y;

		// scaled width and height (after zooming)
		mScaledWidth = mMinWidth;
		mScaledHeight = mMinHeight;

		// base scale
		mBaseScale = mScaledWidth / mTrackPictureWidth;
	}

	/**
	 * Loads the supplied mapping coordinates and draws it on top of the SVG image.
	 * 
	 * @param info
	 */
	public void loadTrackInfo(Vector<TrackInfo> info) {
		// set track info
		mTrackInfo = info;

		// repaint
		repaint();
	}

	/**
	 * Setter for the onhotspotTap event listener.
	 * 
	 * @param listener
	 */
	public void setOnHotspotTapListener(OnHotspotTapListener listener) {
		mListener = listener;
	}

	private void repaint() {
		// No bitmap or canvas exists until the first layout.
		if (mWidth == -1 || mHeight == -1) {
			return;
		}

		// clear canvas
		mCanvas.drawPaint(mPaintClear);

		// something to draw?
		if (mTrackPicture != null) {
			// prepare for picture
			mCanvas.save();

			// calculate offset
			float leftOffset = mLeftCenterOffset - mLeftOffset;
			float topOffset = mTopCenterOffset - mTopOffset;

			// translate
			mCanvas.translate(leftOffset, topOffset);

			// scale
			mCanvas.scale(mScaledWidth / mTrackPictureWidth, mScaledHeight / mTrackPictureHeight);

			// draw the picture
			mTrackPicture.draw(mCanvas);

			// restore
			mCanvas.restore();

			// draw hotspots
			if (mTrackInfo != null) {
				// Hotspots are drawn after restore, in view coordinates, so the dot radius does
				// not change with zoom.
				for (TrackInfo trackInfo : mTrackInfo) {
					float x = leftOffset + (trackInfo.getxCoordinate() * mBaseScale * mScale);
					float y = topOffset + (trackInfo.getyCoordinate() * mBaseScale * mScale);
					
					// A full-radius white disc with a shadow, covered by a half-radius highlight
					// disc, leaves a white ring.
					mCanvas.drawCircle(x, y, mDotRadius, mPaintDotBorder);
					mCanvas.drawCircle(x, y, mDotRadius / 2f, mPaintDotFill);
				}
			}
		}

		// set bitmap
		setImageBitmap(mBitmap);
	}

	/**
	 * The event handler interface for the ontap event.
	 */
	public interface OnHotspotTapListener {
		public void onTap(TrackInfo trackInfo);
	}
}
