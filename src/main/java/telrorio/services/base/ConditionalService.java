/*
 * Runs a subclass's perform() on a background AsyncTask when needPerform() allows, otherwise
 * answers at once with defaultPerformResult(). Outcomes, including an ApiException, are wrapped in
 * AsyncTaskResult and handed on the main thread first to didFinishPerform, then to the caller's
 * action. m_running marks a task in flight.
 */
package telrorio.services.base;

import android.os.AsyncTask;

import be.obravia.smstiming.util.AsyncTaskResult;
import be.obravia.smstiming.util.AsyncTaskResultAction;
import be.obravia.smstiming.web.api.ApiException;

public abstract class ConditionalService<T> implements IServiceAsync<T> {
  private Boolean m_running = false;

  private AsyncTask<Void, Void, AsyncTaskResult<T>> m_task;

  public Boolean isRunning() {
    return m_running;
  }

  protected void didFinishPerform(AsyncTaskResult<T> result) { }

  @Override
  public void stop() {
    // A cancelled AsyncTask skips onPostExecute, so the flag has to be cleared here instead.
    if (m_task != null)
      m_task.cancel(true);
    m_running = false;
  }

  @Override
  public void performAsync(final AsyncTaskResultAction<T> aAction) {
    if (needPerform()) {
      m_running = true;
      m_task = new AsyncTask<Void, Void, AsyncTaskResult<T>>() {
        @Override
        protected AsyncTaskResult<T> doInBackground(Void... params) {
          AsyncTaskResult<T> result;
          try {
            result = new AsyncTaskResult<T>(perform());
          } catch (ApiException e) {
            // A failure comes back as an error result instead of escaping the background thread.
            result = new AsyncTaskResult<T>(e);
          }
          return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<T> result) {
          m_running = false;
          didFinishPerform(result);
          if (aAction != null) aAction.action(result);
        };
      }.execute();
    } else if (aAction != null) {
      // Skipped runs call back synchronously and leave m_running unchanged.
      aAction.action(new AsyncTaskResult<T>(defaultPerformResult()));
    }
  }

  public abstract Boolean needPerform();
  public abstract T perform() throws ApiException;
  protected abstract T defaultPerformResult();
}
