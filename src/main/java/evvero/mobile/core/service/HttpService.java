package evvero.mobile.core.service;

import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import evvero.mobile.core.SDAsyncTask;

/**
 * Runs its connection in the background and hands the body to parse(), which delivers the result.
 * Failures and aborts are delivered here. Every outcome goes through the current listener (by default
 * this service's own callbacks), on the thread that called executeAsync(). After abort() neither
 * onSuccess nor onFailed is delivered.
 */
public class HttpService<T> implements HttpServiceListener<T> {

	protected HttpConnection _connection;
	protected HttpConnectionInput _input;
	protected Handler _currentThread;
	protected volatile boolean _isCanceled;

	private HttpServiceListener<T> _listener = this;

	public HttpService() {
		this(null);
	}

	public HttpService(HttpConnectionInput input) {
		setInput(input);
	}

	public HttpConnectionInput getInput() {
		return _input;
	}

	/**
	 * Also readies the service to run again, keeping the cookie store and progress setting.
	 */
	public void setInput(HttpConnectionInput input) {
		HttpConnection previous = _connection;
		_input = input;
		_connection = new HttpConnection(input);
		if (previous != null) {
			_connection.cookieStore = previous.cookieStore;
			_connection.showProgress = previous.showProgress;
		}
		_isCanceled = false;
	}

	public HttpServiceListener<T> getListener() {
		return _listener;
	}

	public void setListener(HttpServiceListener<T> listener) {
		_listener = listener;
	}

	public void executeAsync() {
		_isCanceled = false;
		_connection._isCanceled = false;
		_currentThread = new Handler();
		new SDAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				run();
				return null;
			}
		}.executeTask();
	}

	public void abort() {
		_isCanceled = true;
		_connection.abort();
	}

	private void run() {
		HttpConnectionResult result = _connection.execute(new HttpConnectionHandler() {
			@Override
			public void onProgress(HttpConnection conn, final int percent) {
				post(new Runnable() {
					public void run() {
						if (!_isCanceled) _listener.onProgress(percent);
					}
				});
			}
		});
		if (result.exception != null || _isCanceled) {
			deliverFailure(result.exception);
			return;
		}
		InputStream in = new ByteArrayInputStream(result.data);
		try {
			parse(in);
		} catch (Exception e) {
			deliverFailure(e);
		}
	}

	private void deliverFailure(final Exception exception) {
		post(new Runnable() {
			public void run() {
				if (_isCanceled || exception instanceof HttpConnectionAbortException) {
					_listener.onAborted(new HttpConnectionAbortException());
				} else {
					_listener.onFailed(exception);
				}
			}
		});
	}

	/** Runs on the thread that called executeAsync(). */
	protected void post(Runnable runnable) {
		if (_currentThread != null) _currentThread.post(runnable);
		else runnable.run();
	}

	/**
	 * Reads the body and delivers the outcome; an exception thrown here is delivered as a failure.
	 */
	protected T parse(InputStream in) throws Exception {
		return null;
	}

	public void onSuccess(T output) {}
	public void onFailed(Exception e) {}
	public void onAborted(Exception e) {}
	public void onProgress(int percent) {}
}
