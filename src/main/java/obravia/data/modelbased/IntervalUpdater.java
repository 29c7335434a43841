/*
 * Builds interval update items from their classes and ties them to an activity's lifecycle. On
 * resume, each item's handler is prepared on the calling thread, and each item then checks its
 * data from a background task. On pause, their pending runs are cancelled. forceUpdate runs every
 * item's doUpdate in turn off the main thread and reports before and after each item through
 * progress updates.
 */
package obravia.data.modelbased;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import obravia.app.IImprovedActivity;
import obravia.app.ImprovedActivityHelper;

import java.util.Vector;

public class IntervalUpdater {
  
  /**
   * onStart and onComplete arrive through onPreExecute and onPostExecute, and the per-item calls
   * through onProgressUpdate, so all run on the thread AsyncTask uses for those callbacks.
   */
  public static interface IntervalUpdaterListener {

    public void onStart();

    public void beforeProgressUpdate(AbstractIntervalUpdateItem item);

    public void afterProgressUpdate(AbstractIntervalUpdateItem item);

    public void onComplete();
  }

  private IImprovedActivity mParentActivity;
  private SharedPreferences mPreferences;
  private Vector<AbstractIntervalUpdateItem> mIntervalUpdateItems;

  /**
   * Passed to each item and called from its runnable, so it fires on whichever thread runs the
   * update.
   */
  public static interface BackgroundUpdateListener {
    public void onStart();

    public void onComplete();
  }

  public IntervalUpdater(final IImprovedActivity parentActivity, Class<?>[] intervalUpdateItems,
      final BackgroundUpdateListener listener) {
    this(parentActivity);

    mParentActivity = parentActivity;
    // The cast requires the activity to be a ContextWrapper, or it throws ClassCastException.
    mPreferences = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) mParentActivity)
        .getApplicationContext());

    mIntervalUpdateItems = new Vector<AbstractIntervalUpdateItem>(intervalUpdateItems.length);
    for (Class<?> intervalUpdateItemClass : intervalUpdateItems) {
      try {
        // newInstance needs an accessible no-argument constructor. A class that fails to
        // instantiate or cast is logged and skipped, so the list can be shorter than the array.
        AbstractIntervalUpdateItem updateitem =
            (AbstractIntervalUpdateItem) intervalUpdateItemClass.newInstance();
        updateitem.init((Activity) mParentActivity, mPreferences, listener);
        mIntervalUpdateItems.add(updateitem);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // These registrations let the activity's own resume and pause drive the items.
    parentActivity.registerOnResumeListener(new ImprovedActivityHelper.OnResumeListener() {

      @Override
      public void onResume() {
        IntervalUpdater.this.onResume();
      }
    });

    parentActivity.registerOnPauseListener(new ImprovedActivityHelper.OnPauseListener() {

      @Override
      public void onPause() {
        IntervalUpdater.this.onPause();
      }
    });
  }

  public IntervalUpdater(final IImprovedActivity parentActivity, Class<?>[] intervalUpdateItems) {
    this(parentActivity, intervalUpdateItems, null);
  }

  public IntervalUpdater(IImprovedActivity parentActivity) {
    mParentActivity = parentActivity;
    mPreferences = PreferenceManager.getDefaultSharedPreferences(((ContextWrapper) mParentActivity)
        .getApplicationContext());
  }

  public void onResume() {
    for (AbstractIntervalUpdateItem intervalUpdateItem : mIntervalUpdateItems) {
      // Handlers are created here, on the calling thread, because the AsyncTask worker has no
      // looper. Runs that checkData delays therefore execute on this thread, while updates that
      // are already due run directly on the worker.
      intervalUpdateItem.prepare();
    }
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... args) {
        for (AbstractIntervalUpdateItem intervalUpdateItem : mIntervalUpdateItems) {
          intervalUpdateItem.checkData();
        }
        return null;
      }
    }.execute();
  }
  
  /**
   * doUpdate prepares an item lazily on its calling thread, which in forceUpdate is the worker.
   * Calling this first on a looper thread gives each item a handler there.
   */
  public void prepare(){
    for (AbstractIntervalUpdateItem intervalUpdateItem : mIntervalUpdateItems) {
      intervalUpdateItem.prepare();
    }
  }

  public void forceUpdate(final IntervalUpdaterListener intervalUpdateListener) {
    new AsyncTask<Void, AbstractIntervalUpdateItem, Void>() {

      @Override
      protected void onPreExecute() {
        if (intervalUpdateListener != null) {
          intervalUpdateListener.onStart();
        }
      }

      @Override
      protected Void doInBackground(Void... args) {
        for (AbstractIntervalUpdateItem intervalUpdateItem : mIntervalUpdateItems) {

          if (intervalUpdateListener != null) {
            // Varargs pack this as [null, item]; a null first element marks the signal sent before
            // the update.
            this.publishProgress(null, intervalUpdateItem);
          }

          intervalUpdateItem.doUpdate();

          if (intervalUpdateListener != null) {
            this.publishProgress(intervalUpdateItem);
          }
        }
        return null;
      }

      @Override
      protected void onProgressUpdate(AbstractIntervalUpdateItem... values) {
        // Reached only with a listener, because every publishProgress call is guarded by the null
        // check.
        if (values[0] == null) {
          intervalUpdateListener.beforeProgressUpdate(values[1]);
        } else {
          intervalUpdateListener.afterProgressUpdate(values[0]);
        }
      }

      @Override
      protected void onPostExecute(Void result) {
        if (intervalUpdateListener != null) {
          intervalUpdateListener.onComplete();
        }
      }

    }.execute();
  }

  public void onPause() {
    for (AbstractIntervalUpdateItem intervalUpdateItem : mIntervalUpdateItems) {
      // Removes pending delayed runs only; an update already running continues.
      intervalUpdateItem.pause();
    }
  }
}
