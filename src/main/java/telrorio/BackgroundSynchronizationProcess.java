/*
 * Runs one synchronization round as two chained async steps. It first checks the membership with
 * the server, and only if that succeeds with true does it fetch all customer data. m_pendingTask
 * always points at the step in flight, so stop() cancels whichever stage is current. The caller's
 * callback fires exactly once per round, with the result of the last step that ran.
 */
package telrorio;

import android.util.Log;

import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.util.AsyncTaskResultAction;

import telrorio.services.GetAllCustomerDataService;
import telrorio.services.HasValidMembership;
import telrorio.services.base.IServiceAsync;
import telrorio.services.base.IStopable;

public class BackgroundSynchronizationProcess implements IServiceAsync<Boolean>
{
    private IStopable m_pendingTask;
    
    /**
     * Set true when a round starts and set false just before the caller's callback runs; stop()
     * does not change it.
     */
    private Boolean m_running = false;
    
    public Boolean isRunning()
    {
        return m_running;
    }
    
    private void setRunning(Boolean aValue)
    {
        m_running = aValue;
    }
    
    public void stop()
    {
        if (m_pendingTask != null)
        {
            m_pendingTask.stop();
        }
        Log.d("Process", this + " " + "Stopped");
    }
    
    public void performAsync(final AsyncTaskResultAction<Boolean> aAction)
    {
        setRunning(true);
        IServiceAsync<Boolean> service = new HasValidMembership();
        // Stored so that stop() can reach this first step while it is pending.
        m_pendingTask = service;
        service.performAsync(new AsyncTaskResultAction<Boolean>()
        {
            public void action(AsyncTaskResult<Boolean> aAsyncTaskResult)
            {
                // An error or a false membership result ends the round here; the caller then
                // receives the membership result itself rather than a sync result.
                if (aAsyncTaskResult.getError() == null && aAsyncTaskResult.getResult() == true)
                {
                    IServiceAsync<Boolean> service = new GetAllCustomerDataService(true);
                    // Replaces the finished membership task, so a later stop() cancels the data
                    // fetch instead.
                    m_pendingTask = service;
                    service.performAsync(new AsyncTaskResultAction<Boolean>()
                    {
                        public void action(AsyncTaskResult<Boolean> aAsyncTaskResult)
                        {
                            // Cleared before the callback so the callback already sees the process
                            // as idle.
                            setRunning(false);
                            if (aAction != null)
                            {
                                aAction.action(aAsyncTaskResult);
                            }
                        }
                    });
                }
                else
                {
                    setRunning(false);
                    if (aAction != null)
                    {
                        aAction.action(aAsyncTaskResult);
                    }
                }
            }
        });
    }
}
