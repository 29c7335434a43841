/*
 * Keeps at most one pending OnlineRegistrationProcess in a lazily created singleton and retries it
 * until registration is done. pendIfNeeds creates a process from TelroRio's picture and user when
 * registration is needed, then starts the loop unless a service is already in flight.
 * looperDoAsync runs the process and hands each result to the action. It then waits
 * timeIntervalSec seconds on a pool thread and runs again while whileCondition holds. On success
 * the action fetches all customer data, drops the process (which ends the loop) and notifies the
 * subject's observers.
 */
package telrorio;

import android.os.AsyncTask;
import android.util.Log;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.util.AsyncTaskResultAction;

import telrorio.services.GetAllCustomerDataService;

public class OnlineRegistrationProcessKeeper extends Looper<User>  {

	/**
	 * Class initialization runs only on the first instance() call, so the keeper is built once and
	 * only when first needed.
	 */
	private static class SingletonHolder {
		private final static OnlineRegistrationProcessKeeper processKeeper = new OnlineRegistrationProcessKeeper();
	}
	
	// singleton holder pattern
	public static OnlineRegistrationProcessKeeper instance() {
		return SingletonHolder.processKeeper;
	}
	
	
	/**
	 * The one process kept between loop rounds; null means none is pending.
	 */
	private OnlineRegistrationProcess m_pendingProcess;
	
	private OnlineRegistrationProcessKeeper() {
		
	}
	
	public void setProcess(OnlineRegistrationProcess aProcess) {
		Log.d("Process", this + " setProcess ");
		m_pendingProcess = aProcess;
	}
	
	public OnlineRegistrationProcess getProcess() {
		return m_pendingProcess;
	}
	
	public Boolean hasProcess() {
		return m_pendingProcess != null;
	}
	
	public void stop() {
		if (hasProcess())
			m_pendingProcess.stop();		
		setProcess(null);
	}
	
	public void pendIfNeeds() {		
		Log.d("Process", this + " pendIfNeeds...");
		
		TelroRio telroRio = new TelroRio();
		
		// at first we need to check whether we really need
		if (telroRio.needOnlineRegistration() && !hasProcess()) {			
			setProcess(new OnlineRegistrationProcess(telroRio.getPicture(), telroRio.getCurrentUser()));						
		}

		// Skipped while a service of the process is in flight, so calling pendIfNeeds again during
		// a run starts no second loop.
		if (hasProcess() && !getProcess().isRunning()) {
			this.looperDoAsync(new AsyncTaskResultAction<User>() {
				@Override
				public void action(AsyncTaskResult<User> aAsyncTaskResult) {
					if (aAsyncTaskResult.getError() == null) {
						GetAllCustomerDataService customerDataService = new GetAllCustomerDataService();
						customerDataService.performAsync(null);
						
						// not good, but works
						OnlineRegistrationProcessKeeper.instance().setProcess(null);
						
						// Observers are told only when a user actually came back, with the keeper
						// class as the data.
						if (aAsyncTaskResult.getError() == null && aAsyncTaskResult.getResult() != null) {
							Log.d("Process", this + " Going to notify observers");
							subject.notifyObservers(OnlineRegistrationProcessKeeper.class);
						}
						
					}
				}
			});
		}
	}
	
	@Override
	protected void looperDoAsync(final AsyncTaskResultAction<User> aAction) {		
		// With no process or a busy one, the action, if any, gets an error result and no retry is
		// scheduled.
		if (m_pendingProcess == null) {
			if (aAction != null) {
				Log.d("Process", this + " Process is not set.");
				aAction.action(new AsyncTaskResult<User>(new Exception("Process is not set.")));
			}
		} else if (m_pendingProcess.isRunning()) {
			if (aAction != null) {
				Log.d("Process", this + " Process is running already.");
				aAction.action(new AsyncTaskResult<User>(new Exception("Process is running already.")));
			}
		} else {
			m_pendingProcess.performAsync(new AsyncTaskResultAction<User>() {
				@Override
				public void action(final AsyncTaskResult<User> aAsyncTaskResult) {
					Log.d("Process", this + " m_pendingProcess.performAsync()");
					
					if (aAction != null)
						aAction.action(aAsyncTaskResult);
					
					// Runs after every attempt, failed or not. For example, with timeIntervalSec
					// 30 the next attempt starts about 30 seconds after the result was handed on,
					// if whileCondition still holds.
					new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {						
							Boolean result;
							try {
								Log.d("Process", this + " Will sleep");
								Thread.sleep(timeIntervalSec * 1000L);
								Log.d("Process", this + " Slept");					
							} catch (Exception ex) {
								ex.printStackTrace();
							} finally {
								// In finally so that an interrupted or failed sleep still yields a
								// decision.
								result = whileCondition();
							}
							return result;
						}
						
						@Override
						protected void onPostExecute(Boolean aResult) {
							Log.d("Process", this + " onPostExecute " + aResult.toString());
							if (aResult)
								looperDoAsync(aAction);							
						}						
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}				
			});
		}		
	}

	@Override
	protected Boolean whileCondition() {
		
		TelroRio telroRio = new TelroRio();
		Boolean needRegistration = telroRio.needOnlineRegistration();
		// The loop goes on only while a process is kept and registration is still needed; setting
		// the process to null, as stop and the success path do, ends it.
		Boolean res = hasProcess() && needRegistration;
		
		Log.d("Process", this + " looperWhile == " + res.toString() + " hasProcess=" + String.valueOf(hasProcess()) + " needRegistration=" + needRegistration.toString());
		return res;		
	}
	
	@Override
	public Boolean isRunning() {
		synchronized (this) {
			return hasProcess() ? getProcess().isRunning() : false; 
		}
	}
}
