/*
 * Returns the app-specific external files directory, which can be null when storage is
 * unavailable.
 */
package evvero.mobile.core.storage;

import java.io.File;

import evvero.mobile.core.MainApplication;

public class ExternalStorage {

	public static File getStorageDirectory() {
		return MainApplication.getAppContext().getExternalFilesDir(null);
	}
}
