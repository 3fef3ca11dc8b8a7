/*
 * Writes a timestamped stack-trace file for each uncaught exception, then forwards the crash to
 * the handler that was the default when this object was built. Build it before installing it as
 * the default, so that the earlier handler is the one captured.
 */
package evvero.mobile.core;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each crash report to a file under localPath, then hands over to the previous handler.
 */
public class SDUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private String _localPath;
	private String _url;
	private Thread.UncaughtExceptionHandler _defaultHandler;

	public SDUncaughtExceptionHandler(String localPath, String url) {
		_localPath = localPath;
		_url = url;
		_defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {
			File directory = new File(_localPath);
			// The mkdirs result is not checked; if the folder is missing, the FileWriter throws
			// and the catch logs it.
			directory.mkdirs();
			// The yyyyMMdd-HHmmss-SSS names sort by time, and the milliseconds keep two crashes in
			// the same second apart.
			String name = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date()) + ".stacktrace";
			PrintWriter writer = new PrintWriter(new FileWriter(new File(directory, name)));
			writer.println("Thread: " + t.getName());
			e.printStackTrace(writer);
			writer.close();
		} catch (Exception ex) {
			// A failed write is only logged, so the crash still reaches the previous handler
			// below.
			SDLogger.printStackTrace(ex, "Write crash report");
		}
		if (_defaultHandler != null) {
			_defaultHandler.uncaughtException(t, e);
		}
	}
}
