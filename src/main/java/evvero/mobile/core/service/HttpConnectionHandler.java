/*
 * Callback base with empty defaults; override only the progress, success or failure events needed.
 */
package evvero.mobile.core.service;

public class HttpConnectionHandler {

	public void onProgress(HttpConnection conn, int percentProgress) {}
	public void onSuccess(HttpConnection conn, HttpConnectionResult result) {}
	public void onFailed(HttpConnection conn, HttpConnectionResult result) {}
}
