package evvero.mobile.core.service;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import evvero.mobile.core.SDAsyncTask;

public class FileDownloadService extends HttpConnection {
	
	private static final int BUFFER_SIZE = 4096;
	public int maxRetryCount = 3;
	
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

		File savePath = _input.getSaveFile();
		
		if (!savePath.exists()) {
			File directoryFile = savePath.getParentFile();
			if (!directoryFile.exists()) {
				directoryFile.mkdirs();
			}
			
		} else savePath.length();
		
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
				byte[] buffer = new byte[BUFFER_SIZE];
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					fos.write(buffer, 0, bytesRead);
				}



				fos.close();
				inputStream.close();

				System.out.println("File downloaded");
			} else {
				System.out.println("No file to download. Server replied HTTP code: " + responseCode);
			}
			httpConn.disconnect();
		} catch (Exception e) {
			onAborted(new HttpConnectionAbortException());
		}

		return null;
	}

	@Override
	public void executeAsync(HttpConnectionHandler handler) {
		_currentThread = new Handler();
		new SDAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				FileDownloadService.this.execute();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				_currentThread = null;
			}
		}.executeTask();
	}
	
	public void onProgress(long downloadedSize, long totalSize) {}
	public void onSuccess() {}
	public void onFailed(Exception ex) {  }
	public void onAborted(Exception ex) {}
}
