/*
 * Application start-up: after the base class initialises, it starts Crashlytics through Fabric,
 * installs a default uncaught-exception handler that writes to a crashreport folder on external
 * storage, and then initialises the side-menu item provider.
 */
package evvero.mobile.sdwebtrace;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import evvero.mobile.core.MainApplication;
import evvero.mobile.core.SDLogger;
import evvero.mobile.core.SDUncaughtExceptionHandler;
import evvero.mobile.core.storage.ExternalStorage;

public class SDApplication extends MainApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        SDLogger.info("Application Created");

        try {
            String externalPath = ExternalStorage.getStorageDirectory().getPath();
            // This replaces whatever process-wide default handler was set before it; if the
            // storage path cannot be read, the exception is only logged and start-up goes on.
            Thread.setDefaultUncaughtExceptionHandler(new SDUncaughtExceptionHandler(externalPath + "/crashreport", null));
        } catch (Exception e) {
            SDLogger.printStackTrace(e, "Set Uncaught Exception Handler");
        }

        SDWebtraceMenuItemProvider.init();
    }
}
