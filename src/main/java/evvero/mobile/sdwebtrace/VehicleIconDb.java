/*
 * Supplies vehicle icon bitmaps by looking in a memory map first, then in a file in the cache
 * directory, then by downloading from the dashboard image path and saving the result to that file.
 * Every step is keyed by the file name that TraceURLFactory builds from vehicle type and status,
 * so statuses that map to the same suffix share one entry. loadIconAsync runs the lookup on an
 * AsyncTask and passes the outcome to a Completion callback. The instance is shared through
 * getInstance.
 */
package evvero.mobile.sdwebtrace;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import evvero.mobile.core.storage.CacheStorage;

public class VehicleIconDb {

    public interface Completion {
        void OnFinished(Bitmap icon, Exception err);
    }

    /**
     * Keyed by icon file name. Only non-null bitmaps are stored, so a failed lookup is tried again
     * on the next call.
     */
    public HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    static VehicleIconDb mInstance = null;

    /**
     * Creates the instance lazily on the first call, without locking.
     */
    public static VehicleIconDb getInstance() {
        if (mInstance == null)
            mInstance = new VehicleIconDb();
        return mInstance;
    }

    protected static class Result {
        public Exception err;
        public Bitmap icon;
    }

    public void loadIconAsync(
            final String vehicleType,
            final int vehicleStatus,
            final Completion completion) {

        new AsyncTask<Void, Void, Result>() {
            @Override
            protected Result doInBackground(Void... params) {
                Result result = new Result();
                result.err = null;
                result.icon = null;
                try {
                    result.icon = loadIcon(vehicleType, vehicleStatus);
                } catch (Exception e) {
                    result.err = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Result result) {
                // Runs on the thread that AsyncTask delivers results to, and is skipped when no
                // callback is given. The icon can be null with a null error, because loadIcon
                // returns failed loads as null instead of throwing.
                if (completion != null)
                    completion.OnFinished(result.icon, result.err);
            }
        }.execute();

    }

    public Bitmap loadIcon(String vehicleType, int vehicleStatus) {
        String iconName = TraceURLFactory.createURLVehicleIconName(vehicleType, vehicleStatus);
        Bitmap icon = bitmapCache.get(iconName);
        if (icon == null) {
            //load local
            File cacheDirectory = CacheStorage.getStorageDirectory();
            String filePath = cacheDirectory.getAbsolutePath() + File.separator + iconName;
            // decodeFile returns null when the file is missing or cannot be decoded, which leads
            // on to the download.
            icon = BitmapFactory.decodeFile(filePath);

            //load online
            if (icon == null)
                icon = downloadBitmap(
                        TraceURLFactory.createURLVehicleIcon(vehicleType, vehicleStatus),
                        filePath);

            if (icon != null) {
                bitmapCache.put(iconName, icon);
            }
        }
        return icon;
    }

    /**
     * Returns null when the URL, connection or decoding fails. A null image makes compress throw
     * inside the inner try, which is caught and logged, so nothing is saved. A save failure still
     * returns the downloaded image.
     */
    protected Bitmap downloadBitmap(String urlString, String cachePath) {
        URL url = null;
        Bitmap image = null;
        try {
            url = new URL(urlString);
            try (InputStream in = url.openConnection().getInputStream()) {
                image = BitmapFactory.decodeStream(in);
            }

            try {

                FileOutputStream fos = new FileOutputStream(cachePath);
                try {
                    // PNG is lossless, so the quality value 90 has no effect here.
                    image.compress(Bitmap.CompressFormat.PNG, 90, fos);
                } finally {
                    fos.close();
                }

            } catch (Exception e) {
                Log.d("sca", e.getMessage());
            }
        } catch (Exception e) {
            Log.d("sca", e.getMessage());
        }
        return image;
    }
}
