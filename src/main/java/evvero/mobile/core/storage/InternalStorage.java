/*
 * Returns the app's private internal files directory from the application context.
 */
package evvero.mobile.core.storage;

import java.io.File;

import evvero.mobile.core.MainApplication;

public class InternalStorage {

	public static File getStorageDirectory() {
		return MainApplication.getAppContext().getFilesDir();
	}
}
