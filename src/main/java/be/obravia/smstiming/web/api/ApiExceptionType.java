/*
 * Failure categories for ApiException; NotAuthorized clears the device token.
 */
package be.obravia.smstiming.web.api;

public enum ApiExceptionType {

	BadRequest,
	InternalServerError,
	NoInternetConnection,
	NotAuthorized,
	NotFound,
	UnexpectedServerResponse,
	Unknown,
	
}
