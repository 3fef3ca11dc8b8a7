/*
 * Resolves paths under the app's cache directory, which the system may clear when space runs low.
 */
package evvero.mobile.core.storage;

import java.io.File;

import evvero.mobile.core.MainApplication;

public class CacheStorage {

	public static File getStorageDirectory() {
		return MainApplication.getAppContext().getCacheDir();
	}

	public static File getStorageFile(String relativePath) {
		return new File(getStorageDirectory(), relativePath);
	}
}
