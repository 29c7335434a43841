/*
 * Builds a decorative dashboard view from two stacked images: a mask bitmap is turned into a solid
 * shape in the highlight color, and an icon is layered on top. Both constructors run the same
 * setup, which draws offscreen and then adds two child ImageViews; the icon is added second, so it
 * is drawn above the colored shape.
 */
package be.obravia.smstiming.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import obravia.util.Res;

/**
 * Control that displays custom graphics on the (home) dashboard.
 * 
 */
public class DashboardDecoView extends RelativeLayout {

	public DashboardDecoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		__construct();
	}

	public DashboardDecoView(Context context) {
		super(context);

		__construct();
	}

	private void __construct() {
		Canvas canvas = new Canvas();

		// load the mask bitmap
		Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), Res.drawable("bg_dashboard_deco"));

		// create a highlight-colored version by applying the mask
		Bitmap transparentBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		// The ARGB_8888 target keeps an alpha channel, which the mask pass below needs.
		canvas.setBitmap(transparentBitmap);

		Paint maskPaint = new Paint();
		maskPaint.setFilterBitmap(false);

		// Fills every pixel with the highlight color, so that the DST_IN draw keeps that color
		// only where the mask has alpha.
		canvas.drawColor(getContext().getResources().getColor(Res.color("app_highlightcolor")));

		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(originalBitmap, 0, 0, maskPaint);
		maskPaint.setXfermode(null);

		// Once its alpha has been applied, the mask bitmap is no longer used, so its pixel memory
		// is freed.
		originalBitmap.recycle();

		ImageView originalImageView = new ImageView(getContext());
		originalImageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		originalImageView.setImageBitmap(transparentBitmap);
		originalImageView.invalidate();
		this.addView(originalImageView);

		// put ico_dashboard_deco above it
		ImageView imageView = new ImageView(getContext());
		imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		imageView.setImageResource(Res.drawable("ico_dashboard_deco"));
		this.addView(imageView);
	}

}
