/*
 * Shared logic behind ImprovedActivity: it fans lifecycle, activity-result and dialog-creation
 * events out to registered listeners and measures time away from the app. A static timestamp is
 * set on pause and read on resume, so the pause of one activity and the resume of another share
 * it. A per-instance flag, set before each launch, keeps launch-caused pauses from setting that
 * timestamp. Listener lists are Vectors locked during dispatch.
 */
package obravia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import obravia.util.Res;

import java.util.Vector;

public class ImprovedActivityHelper {
    /**
     * Zero means no pause is pending; static so the value survives switching between activities.
     */
    private static long sLostFocusMillis = 0;

    private IImprovedActivity mImprovedActivity;
    private Activity mActivity;
    /**
     * True from a launch until the next resume of this activity.
     */
    private boolean mTriggeredOnPause = false;

    private Vector<OnResumeListener> mOnResumeListeners = new Vector<OnResumeListener>();
    private Vector<OnPauseListener> mOnPauseListeners = new Vector<OnPauseListener>();
    private Vector<OnActivityResultListener> mOnActivityResultListeners = new Vector<OnActivityResultListener>();
    private Vector<OnCreateDialogListener> mOnCreateDialogListeners = new Vector<OnCreateDialogListener>();

    public ImprovedActivityHelper(IImprovedActivity improvedActivity) {
        mImprovedActivity = improvedActivity;
        // Throws ClassCastException if the implementer is not an Activity.
        mActivity = (Activity) improvedActivity;
    }

    public void afterOnCreate(Bundle savedInstanceState) {
        mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void afterOnResume() {
        // Locking the Vector blocks its own synchronized add and remove from other threads during
        // dispatch; a listener that registers or unregisters on this thread inside the loop makes
        // the iterator throw ConcurrentModificationException.
        synchronized (mOnResumeListeners) {
            for (OnResumeListener l : mOnResumeListeners) {
                l.onResume();
            }
        }

        if (sLostFocusMillis != 0) {
            long now = System.currentTimeMillis();
            // Example: paused at 10000, resumed at 17000 gives 7000, which passes the 5000
            // threshold and calls onAppResume(7000); resumed at 13000 gives 3000 and no call.
            long sinceLastOnPause = now - sLostFocusMillis;
            if (sinceLastOnPause >= 5000) {
                mImprovedActivity.onAppResume(sinceLastOnPause);
            }
            // Cleared in both cases so a later resume without a new pause does not fire again.
            sLostFocusMillis = 0;
        }

        // reset flag
        mTriggeredOnPause = false;
    }

    public void beforeOnPause() {
        // only record the pause time when it isn't caused by starting another activity
        if (!mTriggeredOnPause) {
            sLostFocusMillis = System.currentTimeMillis();
        }
    }

    public void afterOnPause() {
        synchronized (mOnPauseListeners) {
            for (OnPauseListener l : mOnPauseListeners) {
                l.onPause();
            }
        }
    }

    public void beforeStartActivity(Intent intent) {
        // set flag to not trigger tracking
        mTriggeredOnPause = true;
    }

    public void beforeStartActivityForResult(Intent intent, int requestCode) {
        // set flag to not trigger tracking
        mTriggeredOnPause = true;
    }

    public void afterOnActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized (mOnActivityResultListeners) {
            for (OnActivityResultListener l : mOnActivityResultListeners) {
                l.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public Dialog onCreateDialog(int id, Bundle args) {
        // Stays null when no listener is registered or every listener returns null.
        Dialog dialog = null;

        synchronized (mOnCreateDialogListeners) {
            for (OnCreateDialogListener l : mOnCreateDialogListeners) {
                // last non null result will be used
                Dialog currentDialog = l.onCreateDialog(id, args);

                if (currentDialog != null) {
                    // Later listeners override earlier ones, so registration order decides which
                    // dialog wins.
                    dialog = currentDialog;
                }
            }
        }
        return dialog;
    }

    public interface OnResumeListener {
        public void onResume();
    }

    public interface OnPauseListener {
        public void onPause();
    }

    public interface OnActivityResultListener {
        public void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnCreateDialogListener {
        public Dialog onCreateDialog(int id, Bundle args);
    }

    public void registerOnResumeListener(OnResumeListener onResumeListener) {
        // Duplicates are detected with equals, so registering the same listener twice adds it
        // once.
        if (!mOnResumeListeners.contains(onResumeListener)) {
            mOnResumeListeners.add(onResumeListener);
        }
    }

    public void unregisterOnResumeListener(OnResumeListener onResumeListener) {
        // Removing a listener that was never registered does nothing.
        mOnResumeListeners.remove(onResumeListener);
    }

    public void registerOnPauseListener(OnPauseListener onPauseListener) {
        if (!mOnPauseListeners.contains(onPauseListener)) {
            mOnPauseListeners.add(onPauseListener);
        }
    }

    public void unregisterOnPauseListener(OnPauseListener onPauseListener) {
        mOnPauseListeners.remove(onPauseListener);
    }

    public void registerOnActivityResultListener(OnActivityResultListener onActivityResultListener) {
        if (!mOnActivityResultListeners.contains(onActivityResultListener)) {
            mOnActivityResultListeners.add(onActivityResultListener);
        }
    }

    public void unregisterOnActivityResultListener(OnActivityResultListener onActivityResultListener) {
        mOnActivityResultListeners.remove(onActivityResultListener);
    }

    public void registerOnCreateDialogListener(OnCreateDialogListener onCreateDialogListener) {
        if (!mOnCreateDialogListeners.contains(onCreateDialogListener)) {
            mOnCreateDialogListeners.add(onCreateDialogListener);
        }
    }

    public void unregisterOnCreateDialogListener(OnCreateDialogListener onCreateDialogListener) {
        mOnCreateDialogListeners.remove(onCreateDialogListener);
    }

    public View findViewById(String id_name) {
        // Res.id turns the name into the numeric id before the platform lookup.
        return mActivity.findViewById(Res.id(id_name));
    }

    public String getString(String id_name) {
        // Res.string supplies the numeric string id for the platform call.
        return mActivity.getString(Res.string(id_name));
    }

}
