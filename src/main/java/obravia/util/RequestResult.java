/*
 * Pairs a response body stream with its status code so one value can carry both; setters leave
 * both fields replaceable after construction.
 */
package obravia.util;

import java.io.InputStream;

public class RequestResult {
	
	/**
	 * Stored as given and never read or closed by this class.
	 */
	private InputStream inputStream;
	private int statusCode;
	
	public InputStream getInputStream() {
		return inputStream;
	}
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public RequestResult(InputStream inputStream, int statusCode) {
		this.inputStream = inputStream;
		this.statusCode = statusCode;
	}
	

}
