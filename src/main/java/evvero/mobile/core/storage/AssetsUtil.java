/*
 * Copies a folder tree from the APK assets into a directory on disk. Each entry is first opened as
 * a file; if that fails it is treated as a folder, and its listing is copied in turn. copy() logs
 * any IOException and returns false, leaving behind whatever was copied before it.
 */
package evvero.mobile.core.storage;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import evvero.mobile.core.MainApplication;
import evvero.mobile.core.SDLogger;

public class AssetsUtil {

	/**
	 * Copies the asset folder assetPath into destDir with its subfolders; existing files are kept unless overwrite
	 */
	public static boolean copy(String assetPath, File destDir, boolean overwrite) {
		// Needs MainApplication to have been created, since the context comes from it.
		AssetManager assets = MainApplication.getAppContext().getAssets();
		try {
			// A folder with no entries copies nothing and still returns true.
			for (String entry : assets.list(assetPath)) {
				copyEntry(assets, assetPath + "/" + entry, new File(destDir, entry), overwrite);
			}
			return true;
		} catch (IOException e) {
			SDLogger.printStackTrace(e, "Copy assets " + assetPath);
			return false;
		}
	}

	private static void copyEntry(AssetManager assets, String assetPath, File dest, boolean overwrite) throws IOException {
		InputStream in;
		try {
			in = assets.open(assetPath);
		} catch (IOException e) {
			// a folder: open fails, list gives its entries
			for (String entry : assets.list(assetPath)) {
				copyEntry(assets, assetPath + "/" + entry, new File(dest, entry), overwrite);
			}
			return;
		}
		try {
			// The stream is opened before this check, so the finally below still closes it when
			// the file is skipped.
			if (dest.exists() && !overwrite) return;
			// dest always sits inside destDir here, so getParentFile() is non-null.
			dest.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(dest);
			byte[] buffer = new byte[4096];
			int read;
			try {
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
