/*
 * Polls the data connection about once a second while started. Each round sleeps on the thread
 * pool and reads m_running. It then reports the current connection state to the callback and, if
 * still running, schedules the next round. stop() only clears the flag, so the round already in
 * progress still delivers one more callback before the loop ends.
 */
package telrorio;

import android.os.AsyncTask;

import obravia.util.NetworkManager;

import be.obravia.smstiming.system.ApplicationController;
import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.util.AsyncTaskResultAction;

public class NetworkObserver extends Looper<Boolean>
{
    /**
     * The only loop state: start() sets it, stop() or an interrupted sleep clears it, and
     * whileCondition reads it.
     */
    private Boolean m_running = false;
    
    @Override
    protected void looperDoAsync(final AsyncTaskResultAction<Boolean> aAction)
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            protected Boolean doInBackground(Void... params)
            {
                try
                {
                    // A fixed one-second pause; timeIntervalSec is not used here.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    m_running = false;
                }
                return whileCondition();
            }
            
            protected void onPostExecute(Boolean aResult)
            {
                if (aAction != null)
                {
                    // The connection is checked on the thread that runs onPostExecute, so the
                    // value is fresh at the moment of delivery, not from the background step.
                    aAction.action(new AsyncTaskResult<Boolean>(checkHasConnection()));
                }
                // aResult is the flag as it was read after the sleep, so a stop() during the
                // callback still allows this one reschedule.
                if (aResult)
                {
                    looperDoAsync(aAction);
                }
            };
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Override
    protected Boolean whileCondition()
    {
        return m_running;
    }

    @Override
    public Boolean isRunning()
    {
        return m_running;
    }
    
    public Boolean checkHasConnection()
    {
        return NetworkManager.hasDataConnection(ApplicationController.instance().getApplicationContext());
    }
    
    public void start(AsyncTaskResultAction<Boolean> aAction)
    {
        // Prevents a second loop from running alongside the first when start is called again.
        if (!isRunning())
        {
            m_running = true;
            looperDoAsync(aAction);
        }
    }
    
    public void stop()
    {
        m_running = false;
    }
}
