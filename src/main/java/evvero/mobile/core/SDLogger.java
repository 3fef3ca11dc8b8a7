/*
 * Thin wrappers over android.util.Log; all but debug(tag, msg) use one fixed tag, and
 * String.valueOf turns a null message into "null".
 */
package evvero.mobile.core;

import android.util.Log;

public class SDLogger {

	private static final String TAG = "SDWebtrace";

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void printStackTrace(Exception e, String message) {
		Log.e(TAG, String.valueOf(message), e);
	}
}
