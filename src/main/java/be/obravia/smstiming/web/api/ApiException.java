/*
 * Checked exception that carries an ApiExceptionType and an optional wrapped exception, kept in
 * its own field rather than passed to the Exception superclass. checkNotAuthorizedException clears
 * the stored device token for NotAuthorized and logs the type.
 */
package be.obravia.smstiming.web.api;

import obravia.util.Logcat;

public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private Exception innerException;
	
	private ApiExceptionType ExceptionType;

	public ApiException() {
		
	}
	
	public ApiException(ApiExceptionType exceptionType) {
		ExceptionType = exceptionType;
	}
	
	public ApiException(Exception exception, ApiExceptionType exceptionType) {
		innerException = exception;
		ExceptionType = exceptionType;
	}
	
	public Exception getInnerException() {
		return innerException;
	}

	public void setInnerException(Exception innerException) {
		this.innerException = innerException;
	}

	public ApiExceptionType getExceptionType() {
		return ExceptionType;
	}

	public void setExceptionType(ApiExceptionType exceptionType) {
		ExceptionType = exceptionType;
	}
	
	/**
	 * Returns the same instance so callers can rethrow it in one expression. A null input is
	 * returned unchanged and is not logged.
	 */
	public static ApiException checkNotAuthorizedException(ApiException exception) {
		if (exception != null) {
			if (exception.getExceptionType() == ApiExceptionType.NotAuthorized)
				DeviceTokenStorage.setDeviceToken(null);
			Logcat.d("API", "ApiException type: " + exception.getExceptionType());
		}
		return exception;
	}
}
