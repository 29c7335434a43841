/*
 * Callback that receives an AsyncTaskResult carrying a T value.
 */
package be.obravia.smstiming.util;

public interface AsyncTaskResultAction<T> {
    void action(AsyncTaskResult<T> result);
}
