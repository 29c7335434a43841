/*
 * A ViewSwitcher that shows a centered indeterminate spinner as child 0 while an image is fetched
 * through the shared ImageLoader, and an inner image view as child 1 once content is set or
 * loading ends. Each setImage overload sets the content, displays child 1, makes the view visible
 * and can resize the image height to keep the drawable's aspect ratio at the view's width.
 * setImageUrl instead shows the spinner, clears the old image and queues the load with a post on
 * the image view, so the loader is called later on the UI thread, not inside the call.
 */
package obravia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import obravia.helper.ScreenHelper;
import obravia.util.imageloader.ImageListener;
import obravia.util.imageloader.ImageLoader;

public class NetworkImageView extends ViewSwitcher {

	public static final String TAG = "NetworkImageView";
	
	/**
	 * Starts at full opacity (255) and is forwarded to the image view by setAlpha.
	 */
	private int						mAlpha;
	private ImageLoader				mImageLoader;
	private ProgressBar				mProgressBar;
	private CustomImageView			mImageView;
	
    public NetworkImageView(Context context)
	{
		super(context);

		__construct();
	}

	public NetworkImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		__construct();
	}

	private void __construct()
	{
		mAlpha = 255;

		createProgressBar();
		createImageView();

		// Stays invisible until a setter or setImageUrl runs, so neither spinner nor empty image
		// shows before content is requested.
		setVisibility(View.INVISIBLE);

		mImageLoader = ImageLoader.getInstance(getContext());
	}

	private void createProgressBar()
	{
		// The spinner is 30 dp square, converted to pixels, and inserted at index 0 so
		// setDisplayedChild(0) shows it.
		int size = (int) ScreenHelper.dp2px(getContext(), 30);
		FrameLayout.LayoutParams progressbarParams = new FrameLayout.LayoutParams(size, size);
		progressbarParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleInverse);
		mProgressBar.setIndeterminate(true);
		addView(mProgressBar, 0, progressbarParams);
	}

	private void createImageView()
	{
		FrameLayout.LayoutParams imageviewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		imageviewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		mImageView = new CustomImageView(getContext());
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Index 1 is the slot every setter and load callback switches to.
		addView(mImageView, 1, imageviewParams);
	}
	
	/**
	 * Height is width times intrinsic height over intrinsic width. For example, a 400 by 300
	 * drawable in a 600 pixel wide view gets (int)(600 * 0.75) = 450. It needs a drawable already
	 * set on the image view.
	 */
	private void adaptHeightToWidth()
	{
		int width = NetworkImageView.this.getMeasuredWidth();
		int imageWidth = mImageView.getDrawable().getIntrinsicWidth();
		int imageHeight = mImageView.getDrawable().getIntrinsicHeight();
		
		int height = (int)(width * ((float)imageHeight / (float)imageWidth));
				
		mImageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height));
		
		// Repeats the same calculation on every later layout of the image view, so the height
		// follows width changes; it returns early while no drawable is set.
		mImageView.setOnLayoutListener(new OnLayoutListener()
		{
			@Override
			public void onLayout(boolean changed, int left, int top, int right, int bottom)
			{
				if (mImageView.getDrawable() == null)
					return;
				int width = NetworkImageView.this.getMeasuredWidth();
				int imageWidth = mImageView.getDrawable().getIntrinsicWidth();
				int imageHeight = mImageView.getDrawable().getIntrinsicHeight();
				
				int height = (int)(width * ((float)imageHeight / (float)imageWidth));
						
				mImageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height));
			}
		});
	}
	
	public void setScaleType(ImageView.ScaleType scaleType) {
		mImageView.setScaleType(scaleType);
	}

	public void setAdjustViewBounds(boolean adjustViewBounds) {
		mImageView.setAdjustViewBounds(adjustViewBounds);
	}

	public void setImageBitmap(Bitmap bm)
	{
		setImageBitmap(bm, false);
	}
	
	public void setImageBitmap(Bitmap bm, boolean adaptHeightToWidth)
	{
		mImageView.setImageBitmap(bm);
		setDisplayedChild(1);
		setVisibility(View.VISIBLE);
		
		if (adaptHeightToWidth)
		{
			adaptHeightToWidth();
		}
	}

	public void setImageDrawable(Drawable drawable)
	{
		setImageDrawable(drawable, false);
	}
	
	public void setImageDrawable(Drawable drawable, boolean adaptHeightToWidth)
	{
		mImageView.setImageDrawable(drawable);
		setDisplayedChild(1);
		setVisibility(View.VISIBLE);
		
		if (adaptHeightToWidth)
		{
			adaptHeightToWidth();
		}
	}

	public void setImageResource(int resId)
	{
		setImageResource(resId, false);
	}
	
	public void setImageResource(int resId, boolean adaptHeightToWidth)
	{
		mImageView.setImageResource(resId);
		setDisplayedChild(1);
		setVisibility(View.VISIBLE);
		
		if (adaptHeightToWidth)
		{
			adaptHeightToWidth();
		}
	}

	public void setImageUrl(final String url)
	{
		setImageUrl(url, false, 0);
	}
	
	public void setImageUrl(final String url, boolean adaptHeightToWidth)
	{
		setImageUrl(url, adaptHeightToWidth, 0);
	}
	
	public void setImageUrl(final String url, int onFailed)
	{
		setImageUrl(url, false, onFailed);
	}
	
	public void setImageUrl(final String url, final boolean adaptHeightToWidth, final int onFailed)
	{	
		setImageUrl(url, adaptHeightToWidth, onFailed, null);
	}
	
	/**
	 * Shows the spinner first; the image view stays hidden until a load callback switches back to
	 * child 1.
	 */
	public void setImageUrl(final String url, final boolean adaptHeightToWidth, final int onFailed, final ImageListener listener)
	{
		setDisplayedChild(0);
		setVisibility(View.VISIBLE);
		
		ViewGroup.LayoutParams viewParams = getLayoutParams();
		ViewGroup.LayoutParams progressbarParams = mProgressBar.getLayoutParams();
		
		int width = progressbarParams.width;
		
		// If the view's declared width or height is below the spinner's declared width, the
		// spinner drops to 15 by 15 raw pixels, not dp.
		if (viewParams.width < width || viewParams.height < width)
		{
			progressbarParams.width = 15;
			progressbarParams.height = 15;
			mProgressBar.setLayoutParams(progressbarParams);
		}

		// Clearing the drawable means the layout listener sees null and skips resizing until new
		// content arrives.
		mImageView.setImageDrawable(null);
		
		mImageView.post(new Runnable()
		{
			@Override
			public void run()
			{
				mImageLoader.DisplayImage(url, mImageView, new ImageListener(){
					@Override
					public void onStarted()
					{
						if (listener != null)
						{
							listener.onStarted();
						}
					}

					@Override
					public void onFailed()
					{
						// A nonzero onFailed is a drawable resource shown as fallback; 0 shows no
						// image. The caller's listener is told after the view is updated.
						setDisplayedChild(1);
						if (onFailed != 0)
						{
							setImageResource(onFailed, adaptHeightToWidth);
						}
						else
						{
							setImageDrawable(null);
						}
						
						if (listener != null)
						{
							listener.onFailed();
						}
					}

					@Override
					public void onComplete(Bitmap b)
					{
						// The bitmap b is not set here; it is only passed on to the caller's
						// listener after the switch and optional resize.
						setDisplayedChild(1);
						
						if (adaptHeightToWidth)
						{
							adaptHeightToWidth();
						}
						
						if (listener != null)
						{
							listener.onComplete(b);
						}
					}
				});
			}
		});
	}
	
	public void setAlpha(int alpha)
	{
		mAlpha = alpha;
		mImageView.setAlpha(mAlpha);
	}

	public ImageView getInternalImageView()
	{
		return mImageView;
	}
	
	private interface OnLayoutListener
	{
		public void onLayout(boolean changed, int left, int top, int right, int bottom);
	}
	
	/**
	 * ImageView that reports each layout pass to at most one listener, which adaptHeightToWidth
	 * installs.
	 */
	private class CustomImageView extends ImageView
	{
		private OnLayoutListener			mListener;
		
		public CustomImageView(Context context)
		{
			super(context);
			
			mListener = null;
		}

		public CustomImageView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			
			mListener = null;
		}
		
		public CustomImageView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			
			mListener = null;
		}
		
		public void setOnLayoutListener(OnLayoutListener listener)
		{
			mListener = listener;
		}
		
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// The base layout runs first so the listener acts on the finished layout.
			super.onLayout(changed, left, top, right, bottom);
			
			if (mListener != null)
				mListener.onLayout(changed, left, top, right, bottom);
		}
	}
}
