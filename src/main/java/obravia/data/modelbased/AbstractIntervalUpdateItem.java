/*
 * Base for a periodic update task whose last run time is stored in shared preferences under
 * "prevsync_" plus the subclass id. init builds a runnable that wraps executeUpdate in the
 * listener's start and complete callbacks. prepare must create the handler before checkData or
 * pause use it. checkData runs the update at once when the interval has passed, or schedules it
 * for the remaining time. A subclass calls updateDone to record the time and schedule the next
 * run.
 */
package obravia.data.modelbased;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Calendar;

public abstract class AbstractIntervalUpdateItem {
	
	private Context mContext;
	private SharedPreferences mPreferences;
	private Runnable mRunnable;
	private Handler mHandler;
	
	private boolean mPrepared = false;
	
	protected abstract void executeUpdate();
	
	protected abstract long getNormalUpdateInterval();
	
	protected abstract String getSyncPreferenceId();
	
	public void init(Context context, SharedPreferences preferences, final IntervalUpdater.BackgroundUpdateListener listener){
		this.mContext = context;
		this.mPreferences = preferences;
		this.mRunnable = new Runnable() {
			
			@Override
			public void run() {
				if (listener != null){
					// Listener exceptions are swallowed, so a failing callback cannot stop
					// executeUpdate.
					try {
						listener.onStart();
					} catch (Exception e) {}
				}
				executeUpdate();
				if (listener != null){
					try {
						listener.onComplete();
					} catch (Exception e) {}
				}
			}
		};
	}
	
	public void checkData(){
		long now = Calendar.getInstance().getTimeInMillis();
		long updateInterval = getNormalUpdateInterval();
		long prevsync = mPreferences.getLong("prevsync_"+getSyncPreferenceId(), 0);
		// With no stored time the default 0 makes this the current epoch time, so the update runs
		// at once. Example: interval 60000 and last sync 45000 ms ago gives postDelayed of 15000.
		long prevsync_ago = (now - prevsync);
		
		if(prevsync_ago > updateInterval) {
			mRunnable.run();
		} else {
			mHandler.postDelayed(mRunnable, updateInterval - prevsync_ago);
		}
	}
	
	public void doUpdate(){
		// Unlike the runnable, this calls executeUpdate directly, with no listener callbacks and
		// no interval check.
		if (!mPrepared){
			prepare();
		}
		this.executeUpdate();
	}
	
	public void pause() {
		mHandler.removeCallbacks(mRunnable);
	}
	
	public void prepare() {
		// The handler binds to the calling thread's looper, so this must run on a thread that has
		// one.
		mHandler = new Handler();
		mPrepared = true;
	}
	
	protected void updateDone() {
		// commit writes synchronously, so checkData reads the new time and schedules the next run
		// a full interval later.
		mPreferences.edit().putLong("prevsync_"+getSyncPreferenceId(), Calendar.getInstance().getTimeInMillis()).commit();
		checkData();
	}
	
	protected Context getContext(){
		return this.mContext;
	}
	
}
