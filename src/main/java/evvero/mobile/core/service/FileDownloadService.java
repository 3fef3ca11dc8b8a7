/*
 * Downloads a URL's response body into a file. execute runs synchronously: it creates missing
 * parent directories, requires HTTP 200, copies the body in 4096-byte chunks with percent
 * progress, and stores any other status or thrown exception in the returned result. executeAsync
 * captures a Handler for the calling thread and runs execute in the background, so the hooks are
 * posted back to that thread, then forwards the result to the handler.
 */
package evvero.mobile.core.service;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import evvero.mobile.core.SDAsyncTask;

public class FileDownloadService extends HttpConnection {
	
	private static final int BUFFER_SIZE = 4096;
	public int maxRetryCount = 3;
	
	/**
	 * Unlike the other constructor, this one does not reject a null save file.
	 */
	public FileDownloadService(final String url, final File savePath) {
		super(new HttpConnectionInput() {
			public String getURL() { return url; }
			public File getSaveFile() { return savePath; }
			
		});
	
	}
	
	public FileDownloadService(HttpConnectionInput input) {
		super(input);
		if (input.getSaveFile() == null) throw new IllegalArgumentException("Save Path must not null");
		
	}
	
	@Override
	public HttpConnectionResult execute(HttpConnectionHandler handler) {
		final HttpConnectionResult result = new HttpConnectionResult();
		File savePath = _input.getSaveFile();
		
		// Directories are made only when the file is missing; an existing file is overwritten
		// below.
		if (!savePath.exists()) {
			File directoryFile = savePath.getParentFile();
			if (!directoryFile.exists()) {
				directoryFile.mkdirs();
			}
			
		}
		
		try {
			URL url = new URL(_input.getURL());
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			int responseCode = httpConn.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				
				String fileName = "";
				String disposition = httpConn.getHeaderField("Content-Disposition");
				String contentType = httpConn.getContentType();
				int contentLength = httpConn.getContentLength();

		
				System.out.println("Content-Type = " + contentType);
				System.out.println("Content-Disposition = " + disposition);
				System.out.println("Content-Length = " + contentLength);
				System.out.println("fileName = " + fileName);

				// opens input stream from the HTTP connection
				InputStream inputStream = httpConn.getInputStream();


			    
			    // opens an output stream to save into file
				FileOutputStream fos = new FileOutputStream(savePath);

				int bytesRead = -1;
				long downloadedSize = 0;
				byte[] buffer = new byte[BUFFER_SIZE];
				try {
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						fos.write(buffer, 0, bytesRead);
						downloadedSize += bytesRead;
						// Progress needs a known length, since getContentLength gives -1
						// otherwise; the long product avoids overflow, e.g. 2048 of 8192 bytes
						// gives 2048*100/8192 = 25.
						if (showProgress && handler != null && contentLength > 0) progress(handler, (int) (downloadedSize * 100 / contentLength));
					}
				} finally {
					fos.close();
					inputStream.close();
					httpConn.disconnect();
				}

				System.out.println("File downloaded");
			} else {
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
				result.exception = new IOException("HTTP " + responseCode + " " + httpConn.getResponseMessage());
			}
			httpConn.disconnect();
		} catch (Exception e) {
			result.exception = e;
		}
		// Hooks run on the captured Handler's thread after executeAsync, otherwise inline.
		Runnable done = new Runnable() {
			public void run() {
				if (result.exception == null) onSuccess();
				else onFailed(result.exception);
			}
		};
		if (_currentThread != null) _currentThread.post(done);
		else done.run();
		return result;
	}

	@Override
	public void executeAsync(final HttpConnectionHandler handler) {
		// new Handler() binds to the calling thread's Looper, so the caller must be on a Looper
		// thread.
		_currentThread = new Handler();
		new SDAsyncTask<Void, Void, HttpConnectionResult>() {
			@Override
			protected HttpConnectionResult doInBackground(Void... params) {
				return FileDownloadService.this.execute(handler);
			}
			
			@Override
			protected void onPostExecute(HttpConnectionResult result) {
				// Cleared so a later direct execute runs its hooks inline.
				_currentThread = null;
				if (handler == null) return;
				if (result.exception == null) handler.onSuccess(FileDownloadService.this, result);
				else handler.onFailed(FileDownloadService.this, result);
			}
		}.executeTask();
	}
	
	public void onProgress(long downloadedSize, long totalSize) {}
	public void onSuccess() {}
	public void onFailed(Exception ex) {  }
	public void onAborted(Exception ex) {}
}
