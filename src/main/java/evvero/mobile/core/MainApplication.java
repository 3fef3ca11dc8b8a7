/*
 * Keeps the application context in a static field, set in onCreate, for code that has no Context.
 */
package evvero.mobile.core;

import android.app.Application;
import android.content.Context;

public class MainApplication extends Application {

	private static Context _appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		_appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return _appContext;
	}
}
