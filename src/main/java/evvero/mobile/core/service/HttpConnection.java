/*
 * Performs a single HTTP request with HttpURLConnection, or serves the body from the input's save
 * file, and returns the bytes or the exception in an HttpConnectionResult. execute() runs on the
 * calling thread. executeAsync() runs it on the thread pool and posts onSuccess or onFailed, plus
 * progress, through a Handler bound to the caller's thread. abort() may be called from any thread:
 * it sets a volatile flag checked between reads and disconnects the live connection. Cookies from
 * an optional Apache CookieStore are sent with each request and updated from its response.
 */
package evvero.mobile.core.service;

import android.os.Handler;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import evvero.mobile.core.SDAsyncTask;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * One request described by an HttpConnectionInput, read whole into memory.
 * A save file that exists is read instead of the network unless the input forces an update;
 * a body fetched with a 2xx status is written to it.
 */
public class HttpConnection {

	private static final int BUFFER_SIZE = 4096;
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 30000;

	protected HttpConnectionInput _input;
	/**
	 * Set by executeAsync(); while set, progress is posted to it instead of being called directly.
	 */
	protected Handler _currentThread;
	public boolean showProgress;
	public CookieStore cookieStore;

	/**
	 * Volatile because abort() sets it from another thread while the read loop checks it.
	 */
	volatile boolean _isCanceled;
	/**
	 * The connection in flight, published so abort() can disconnect it; null between requests.
	 */
	private volatile HttpURLConnection _request;

	public HttpConnection(HttpConnectionInput input) {
		_input = input;
	}

	public HttpConnectionResult execute() {
		return execute(null);
	}

	public HttpConnectionResult execute(HttpConnectionHandler handler) {
		HttpConnectionResult result = new HttpConnectionResult();
		try {
			File file = _input.getSaveFile();
			// When reading from the file, file.length() is the progress total.
			if (file != null && file.exists() && !_input.forceUpdate) {
				result.data = read(new FileInputStream(file), file.length(), handler);
			} else {
				result.data = request(handler);
				if (file != null) save(file, result.data);
			}
		} catch (Exception e) {
			// Once aborted, any exception, including one the disconnect raises, becomes an abort
			// exception, so callers can tell a cancel from a failure.
			result.exception = _isCanceled ? new HttpConnectionAbortException() : e;
		}
		return result;
	}

	public void executeAsync(final HttpConnectionHandler handler) {
		// Cleared so an instance aborted earlier can run again.
		_isCanceled = false;
		// new Handler() binds to the calling thread's Looper, so executeAsync must be called from
		// a thread that has one, such as the main thread.
		final Handler thread = new Handler();
		_currentThread = thread;
		new SDAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				final HttpConnectionResult result = HttpConnection.this.execute(handler);
				// With no handler, the result is computed and dropped.
				if (handler != null) {
					thread.post(new Runnable() {
						public void run() {
							if (result.exception == null) handler.onSuccess(HttpConnection.this, result);
							else handler.onFailed(HttpConnection.this, result);
						}
					});
				}
				return null;
			}
		}.executeTask();
	}

	public void abort() {
		_isCanceled = true;
		HttpURLConnection request = _request;
		// Copied to a local first because request() nulls the field in its finally block, possibly
		// at the same moment.
		if (request != null) request.disconnect();
	}

	private byte[] request(HttpConnectionHandler handler) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(_input.getURL()).openConnection();
		_request = conn;
		try {
			// The check comes after _request is published, so an abort racing with the start is
			// never lost: either abort() sees the connection or this line sees the flag.
			if (_isCanceled) throw new HttpConnectionAbortException();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Locale.ENGLISH keeps the upper-casing stable in locales such as Turkish, where "i"
			// would map to a dotted capital.
			conn.setRequestMethod(_input.getMethodType().toUpperCase(Locale.ENGLISH));
			Header[] headers = _input.getHeaders();
			if (headers != null) {
				for (Header header : headers) conn.addRequestProperty(header.getName(), header.getValue());
			}
			addCredentials(conn);
			// Cookies are chosen by the request path alone.
			String cookies = cookieHeader(conn.getURL().getPath());
			if (cookies.length() > 0) conn.setRequestProperty("Cookie", cookies);

			HttpEntity entity = _input.getRequestEntity();
			if (entity != null) {
				// Must be enabled before getOutputStream() so the body is sent.
				conn.setDoOutput(true);
				InputStream body = entity.getContent();
				OutputStream out = conn.getOutputStream();
				copy(body, out);
				body.close();
				out.close();
			}

			// getResponseCode() sends the request if it has not been sent yet and blocks until the
			// status arrives.
			int status = conn.getResponseCode();
			// Runs before the status check, so error responses also update the cookie store.
			takeCookies(conn);
			if (status < 200 || status > 299) throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
			// The content length is -1 when unknown, which turns progress off in read().
			return read(conn.getInputStream(), conn.getContentLength(), handler);
		} finally {
			// Runs on every path (success, error or abort), so the connection is always released
			// and abort() never sees a finished one.
			_request = null;
			conn.disconnect();
		}
	}

	private void addCredentials(HttpURLConnection conn) {
		Credentials credentials = _input.getCredentials();
		AuthScope scope = _input.getAuthScope();
		if (credentials == null || scope == null) return;
		URL url = conn.getURL();
		// Uses the explicit port, else the scheme's default, so a scope on port 443 matches an
		// https URL written without a port.
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		// Comparing with == against ANY_HOST also covers a null host before equalsIgnoreCase is
		// reached.
		if ((scope.getHost() == AuthScope.ANY_HOST || scope.getHost().equalsIgnoreCase(url.getHost()))
				&& (scope.getPort() == AuthScope.ANY_PORT || scope.getPort() == port)) {
			String pair = credentials.getUserPrincipal().getName() + ":" + credentials.getPassword();
			// Basic auth: the Base64 of "user:password" with no line breaks.
			conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(pair.getBytes(), Base64.NO_WRAP));
		}
	}

	private String cookieHeader(String path) {
		StringBuilder header = new StringBuilder();
		if (cookieStore == null) return "";
		for (Cookie cookie : cookieStore.getCookies()) {
			// A cookie without a path applies to the whole site.
			String cookiePath = cookie.getPath() == null ? "/" : cookie.getPath();
			// Path match: cookie path /a matches /a and /a/b but not /ab, and a cookie path ending
			// in '/' matches anything below it.
			if (path.startsWith(cookiePath) && (cookiePath.endsWith("/") || path.length() == cookiePath.length()
					|| path.charAt(cookiePath.length()) == '/')) {
				// Pairs are joined as "a=1; b=2".
				if (header.length() > 0) header.append("; ");
				header.append(cookie.getName()).append('=').append(cookie.getValue());
			}
		}
		return header.toString();
	}

	private void takeCookies(HttpURLConnection conn) {
		if (cookieStore == null) return;
		for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
			// Header names are compared ignoring case; the status line's null key fails
			// equalsIgnoreCase and is skipped.
			if (!"Set-Cookie".equalsIgnoreCase(field.getKey())) continue;
			for (String value : field.getValue()) {
				String[] parts = value.split(";");
				int eq = parts[0].indexOf('=');
				// Skips a value with no name before its '=', such as "=x", or with no '=' at all.
				if (eq <= 0) continue;
				BasicClientCookie cookie = new BasicClientCookie(parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim());
				String path = conn.getURL().getPath();
				// The default path is the request path up to its last '/', e.g. /api/v1/login
				// gives /api/v1; a top-level path gives /.
				cookie.setPath(path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : "/");
				for (int i = 1; i < parts.length; i++) {
					String attribute = parts[i].trim();
					// A "path=" attribute (any case) whose value starts with '/' overrides the
					// default; other attributes are ignored.
					if (attribute.regionMatches(true, 0, "path=", 0, 5) && attribute.startsWith("/", 5)) {
						cookie.setPath(attribute.substring(5));
					}
				}
				cookieStore.addCookie(cookie);
			}
		}
	}

	private byte[] read(InputStream in, long length, HttpConnectionHandler handler) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			int count;
			while ((count = in.read(buffer)) != -1) {
				// Checked after each chunk, so an abort stops the read within one buffer.
				if (_isCanceled) throw new HttpConnectionAbortException();
				out.write(buffer, 0, count);
				// The percent comes from bytes so far, e.g. 2048 of 8192 gives 25; it is skipped
				// when the total is unknown.
				if (showProgress && handler != null && length > 0) progress(handler, (int) (out.size() * 100 / length));
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	protected void progress(final HttpConnectionHandler handler, final int percent) {
		Handler thread = _currentThread;
		// With no Handler set, the callback runs on the current thread.
		if (thread == null) {
			handler.onProgress(this, percent);
		} else {
			thread.post(new Runnable() {
				public void run() {
					handler.onProgress(HttpConnection.this, percent);
				}
			});
		}
	}

	private static void save(File file, byte[] data) throws IOException {
		File directory = file.getParentFile();
		// Creates missing parent folders; the file itself is replaced whole.
		if (directory != null && !directory.exists()) directory.mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Closes neither stream; request() closes both.
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
	}
}
