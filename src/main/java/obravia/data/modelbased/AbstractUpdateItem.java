/*
 * Wraps one update job between progress callbacks. startUpdate reports onStart, runs the
 * subclass's performUpdate, then reports onEnd, or onError if performUpdate throws an Exception.
 * The progress listener is optional, and each callback is skipped when none is set.
 */
package obravia.data.modelbased;

import android.content.Context;

public abstract class AbstractUpdateItem<M> {
	
	public static interface UpdateDataListener {
		public void onNetworkActivityDone();
		public void onError();
	}
	
	public static interface UpdateProgressListener {
		public void onEnd();
		public void onStart(AbstractUpdateItem<?> updateItem);
		public void onError(AbstractUpdateItem<?> updateItem);
	}
	
	private UpdateProgressListener mListener;
	
	public void setUpdateProgressListener(UpdateProgressListener listener){
		mListener = listener;
	}
	
	public UpdateProgressListener getUpdateProgressListener(){
		return mListener;
	}
	
	abstract protected void performUpdate(UpdateDataListener listener);
	
	abstract public String getDisplayName(Context context);
	
	public void startUpdate(UpdateDataListener listener) {
		if (mListener != null){
			mListener.onStart(this);
		}
		// Only Exception is caught, so an Error escapes with neither onEnd nor onError called.
		// onEnd fires once performUpdate returns, regardless of the UpdateDataListener callbacks.
		try {
			performUpdate(listener);
		} catch (Exception e) {
			if (mListener != null){
				mListener.onError(this);
			}
			return;
		}
		if (mListener != null){
			mListener.onEnd();
		}
	}
	
}
