package obravia.util.imageloader;

import android.graphics.Bitmap;

/**
 * This listener lets you get notified when using {@code DisplayImage(String, ImageView, ImageListener)}, 
 * of asynchronous download-events.
 */
public abstract class ImageListener
{
	
	/**
	 * This {@code onComplete}-event is called as soon, as the image has been downloaded (or loaded from disk-cache) 
	 * successfully (or just loaded from cache).
	 * 
	 * @param bitmap The loaded Image
	 * 
	 * @see #onComplete()
	 */
	public void onComplete(Bitmap bitmap) {
		onComplete();
	}
	
	/**
	 * <p>This {@code onComplete}-event is called as soon, as the image has been downloaded (or loaded from disk-cache) 
	 * successfully (or just loaded from cache).</p>
	 * <p>This is an alias for the other {@code onComplete} method with the same naming. 
	 * This one is there, because
	 * occasionally it's not even needed to know the loaded Image, so there's no need to take a parameter at the listener.</p>
	 * <b>Note:</b> If you overwrite the other method, this one WON'T be called!
	 * 
	 * @see #onComplete(Bitmap bitmap)
	 */
	public void onComplete() {}
	
	/**
	 * If some error occurs at download time (e.g. bitmap could not be loaded due to a timeout), this
	 * {@code onFailed}-event is called.
	 */
	public abstract void onFailed();

	/**
	 * This {@code onStarted}-event is called just when the downloading of the image starts.
	 * It may be used, for example, to show a ProgressBar, until an image has been loaded. However, to have a ProgressBar
	 * in any ListView-entries, where a specific image has been downloaded, feel free to call {@code setVisibility()} 
	 * on your ProgressBar here, and return it back at {@code onFailed()}- or {@code onComplete()}-event!
	 */
	public abstract void onStarted();
}
