package evvero.mobile.core.service;

/**
 * The whole response body, or the exception that ended the request.
 */
public class HttpConnectionResult {
	public byte[] data;
	public Exception exception;
}
