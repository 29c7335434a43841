/*
 * Contract for a stoppable service that delivers its result to a callback.
 */
package telrorio.services.base;

import be.obravia.smstiming.util.AsyncTaskResultAction;

public interface IServiceAsync<T> extends IStopable {
  public void performAsync(AsyncTaskResultAction<T> aAction);
}
