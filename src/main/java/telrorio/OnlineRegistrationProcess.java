/*
 * Runs online registration as a chain of two asynchronous services. The user is registered first,
 * and the picture is uploaded only if registration reports no error. The caller's action then gets
 * either the registered user or whichever error came first. The field holding the current service
 * also serves as the running flag, so stop() both cancels the service in flight and marks the
 * chain idle, and both completion paths call it before reporting.
 */
package telrorio;

import android.graphics.Bitmap;
import android.util.Log;

import be.obravia.smstiming.data.models.User;
import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.util.AsyncTaskResultAction;

import telrorio.services.UserPictureUploadService;
import telrorio.services.UserRegistrationService;
import telrorio.services.base.IServiceAsync;
import telrorio.services.base.IStopable;

public class OnlineRegistrationProcess implements IServiceAsync<User> {

	/**
	 * Service currently in flight; null means idle, which is exactly what isRunning reports.
	 */
	private IStopable m_pendingTask;
	
	// local data to pass from first to second task
	private Bitmap m_picture;
	private User m_user;
	
	public OnlineRegistrationProcess(Bitmap aPicture, User aUser) {		
		m_picture = aPicture;
		m_user = aUser;
	}
	
	public Boolean isRunning() {
		return m_pendingTask != null;
	}
	
	private void setPendingTask(IStopable aService) {
		m_pendingTask = aService;
	}
	
	@Override
	public void stop() {
		if (m_pendingTask != null)
			m_pendingTask.stop();		
		// Cleared even when nothing was pending, so isRunning is false after any stop.
		setPendingTask(null);
		
		Log.d("Process", this + " Stopped, task is nulled.");
	}

	@Override
	public void performAsync(final AsyncTaskResultAction<User> aAction) {

		IServiceAsync<User> service = new UserRegistrationService(m_user);
		setPendingTask(service);

		service.performAsync(new AsyncTaskResultAction<User>() {

			@Override
			public void action(AsyncTaskResult<User> aAsyncTaskResult) {

				if (aAsyncTaskResult.getError() == null) {

					// Keeps the registered user so that it, not the upload's Boolean, reaches the
					// caller once the upload succeeds.
					final AsyncTaskResult<User> userResult = new AsyncTaskResult<User>(aAsyncTaskResult.getResult());
					
					IServiceAsync<Boolean> service = new UserPictureUploadService(m_picture);
					setPendingTask(service);
					
					service.performAsync(new AsyncTaskResultAction<Boolean>() {
						@Override
						public void action(AsyncTaskResult<Boolean> aAsyncTaskResult) {
							
							// Both tasks are finished:
							stop();
							
							if (aAsyncTaskResult.getError() == null) {								
								aAction.action(userResult);
							} else {
								aAction.action(new AsyncTaskResult<User>(aAsyncTaskResult.getError()));
							}							
						}
					});
				} else {
					// Registration failed: the upload is skipped and the error goes straight to
					// the caller.
					stop();
					aAction.action(new AsyncTaskResult<User>(aAsyncTaskResult.getError()));
				}
			}
		});		
	}	
}
