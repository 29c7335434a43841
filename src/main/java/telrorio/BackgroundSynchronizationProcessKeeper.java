/*
 * A single shared poller that repeats synchronization rounds every timeIntervalSec seconds. It
 * stops when the local user already has a valid membership, when a round reports one, or once ten
 * minutes have passed since pendIfNeeds started it. Each round creates a fresh
 * BackgroundSynchronizationProcess and reports its result. After the round, a thread-pool task
 * sleeps and then decides whether to schedule the next round. Observers on subject are notified
 * when a round confirms a valid membership.
 */
package telrorio;

import android.os.AsyncTask;
import android.util.Log;

import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.util.AsyncTaskResultAction;

import com.sms.timing.display.CurrentUserAccessor;

public class BackgroundSynchronizationProcessKeeper extends Looper<Boolean>
{
    /**
     * Latched from the last error-free round; once true, stopChecking ends the loop.
     */
    private boolean hasValidMembership = false;
    
    private BackgroundSynchronizationProcess m_pendingProcess;
    
    /**
     * Ten minutes, measured in seconds against mStartTime.
     */
    private final Long m_timeLimitSec = 10 * 60L;
    
    /**
     * Zero means no start time, which disables the time limit in stopChecking.
     */
    private Long mStartTime = 0L;
    
    private BackgroundSynchronizationProcessKeeper()
    {
        timeIntervalSec = 10;
    }
    
    public static BackgroundSynchronizationProcessKeeper instance()
    {
        return SingletonHolder.processKeeper;
    }
    
    /**
     * Starts a loop only when no round is running and the stop conditions are not met, and it
     * records the start time in whole seconds for the ten-minute limit.
     */
    public void pendIfNeeds()
    {
        if (!isRunning() && whileCondition())
        {
            mStartTime = System.currentTimeMillis() / 1000;
            this.looperDoAsync(null);
        }
    }
    
    public BackgroundSynchronizationProcess getProcess()
    {
        return m_pendingProcess;
    }
    
    public Boolean hasProcess()
    {
        return m_pendingProcess != null;
    }
    
    /**
     * Cancels the current round and resets the start time, so the time limit starts over on the
     * next pendIfNeeds.
     */
    public void stop()
    {
        if (m_pendingProcess != null)
        {
            m_pendingProcess.stop();
            m_pendingProcess = null;
        }
        mStartTime = 0L;
    }
    
    @Override
    protected void looperDoAsync(final AsyncTaskResultAction<Boolean> aAction)
    {
        m_pendingProcess = new BackgroundSynchronizationProcess();
        m_pendingProcess.performAsync(new AsyncTaskResultAction<Boolean>()
        {
            public void action(AsyncTaskResult<Boolean> aAsyncTaskResult)
            {
                // On error the flag keeps its previous value, so a failed round neither stops nor
                // confirms anything.
                if (aAsyncTaskResult.getError() == null)
                {
                    hasValidMembership = aAsyncTaskResult.getResult();
                    if (hasValidMembership)
                    {
                        // condition was satisfied
                        subject.notifyObservers(BackgroundSynchronizationProcessKeeper.class);
                    }
                }
                if (aAction != null)
                    aAction.action(aAsyncTaskResult);
                // The sleep and the condition check run on the thread pool, and onPostExecute then
                // starts the next round; an interrupted sleep returns false and ends the loop.
                new AsyncTask<Void, Void, Boolean>()
                {
                    protected Boolean doInBackground(Void... params)
                    {
                        try
                        {
                            Thread.sleep(timeIntervalSec * 1000L);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                            return false;
                        }
                        return whileCondition();
                    }
                    
                    protected void onPostExecute(Boolean aResult)
                    {
                        if (aResult)
                        {
                            looperDoAsync(aAction);
                        }
                    };
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }
    
    @Override
    protected Boolean whileCondition()
    {
        return !stopChecking();
    }
    
    private Boolean stopChecking()
    {
        synchronized (this)
        {
            // True when the local user already has a valid membership, which by itself means
            // polling is not needed.
            final boolean logicLimitations = new CurrentUserAccessor().membershipStillValid();
            boolean timeLimitations = false;
            if (mStartTime > 0)
            {
                // Example: with a start at 1000 s and now at 1601 s, dt is 601, which exceeds 600,
                // so checking stops; at exactly 600 it continues.
                final Long dt = System.currentTimeMillis() / 1000 - mStartTime;
                if (dt > m_timeLimitSec)
                {
                    timeLimitations = true;
                }
                else
                {
                    timeLimitations = false;
                }
            }
            final boolean stopChecking = logicLimitations || timeLimitations || hasValidMembership;
            Log.d("BackgroundSynchronizer", stopChecking ? "Stop checking" : "Continue checking");
            return stopChecking;
        }
    }
    
    @Override
    public Boolean isRunning()
    {
        // The answer depends only on the current process's flag, so it is false before the first
        // round and whenever the last round has finished.
        synchronized (this)
        {
            Boolean running;
            if (this.hasProcess())
            {
                running = getProcess().isRunning();
            }
            else
            {
                running = false;
            }
            return running;
        }
    }
    
    /**
     * The holder class is initialised on first use of instance(), which creates the single keeper
     * lazily, and the JVM does this only once.
     */
    private static class SingletonHolder
    {
        private static final BackgroundSynchronizationProcessKeeper processKeeper = new BackgroundSynchronizationProcessKeeper();
    }
}
