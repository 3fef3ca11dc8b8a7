/*
 * Callbacks for a service's outcome: result, failure, abort and progress percent.
 */
package evvero.mobile.core.service;

public interface HttpServiceListener<T> {
	void onSuccess(T output);
	void onFailed(Exception e);
	void onAborted(Exception e);
	void onProgress(int percent);
}
