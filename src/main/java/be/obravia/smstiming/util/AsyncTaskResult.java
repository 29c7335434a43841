package be.obravia.smstiming.util;

/**
 * Result of a background task: either a result or the error that occurred.
 */
public class AsyncTaskResult<T> {
	
	private T result;
	private Exception error;

	public AsyncTaskResult(T result) {
		this.result = result;
	}

	public AsyncTaskResult(Exception error) {
		this.error = error;
	}

	public T getResult() {
		return result;
	}

	public Exception getError() {
		return error;
	}

}
