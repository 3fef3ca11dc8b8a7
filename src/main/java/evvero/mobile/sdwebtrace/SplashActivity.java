/*
 * Splash screen that starts the app version background service and then prepares data on a
 * background task. That task copies bundled assets and reads `GeoSense` data. When it finishes, it
 * starts the API and SD version updates in the background and opens the login screen with no
 * transition animation. Full asset copying is gated by the stored "assetsVersion" compared with
 * the package's versionCode.
 */
package evvero.mobile.sdwebtrace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import evvero.mobile.core.SDAsyncTask;
import evvero.mobile.core.SDPreferences;
import evvero.mobile.core.storage.AssetsUtil;
import evvero.mobile.core.storage.CacheStorage;
import evvero.mobile.core.storage.InternalStorage;
import evvero.mobile.gis.GeoSense;
import evvero.mobile.modules.trace.login.LoginActivity;
import evvero.mobile.service.apiversion.APIVersionService;
import evvero.mobile.service.sdversion.SDVersionService;

public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		startAppVersionService();
		
		setupDataInBackground();
	}
	
	public void setupDataInBackground(){
		new SDAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				copyAssets();
				GeoSense.readData();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				APIVersionService.updateInBackground();
				SDVersionService.updateInBackground();

				// Opened only after the asset copy and the `GeoSense` read have finished.
				Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}.executeTask();
	}
	
	/**
	 * Check and copy assets
	 */
	private void copyAssets() {
		
		// If the package lookup fails this stays 0, so a stored version of 0 or more never
		// triggers the full copy.
		int currentVersionCode = 0;
		try {
			currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		
		SDPreferences pref = SDPreferences.getInstance();
		int assetsVersion = pref.getIntForKey("assetsVersion", 0);
		
		// A full copy runs once per new versionCode, and then that code is stored. Example: stored
		// 0 and versionCode 12 means copy everything and store 12. On the next launch 12 < 12 is
		// false, so only `cache/xml` is copied.
		if (assetsVersion < currentVersionCode) {
			// internal
			File internalDirectory = InternalStorage.getStorageDirectory();
			AssetsUtil.copy("internal", internalDirectory, true);
			// cache
			File cacheDirectory = CacheStorage.getStorageDirectory();
			AssetsUtil.copy("cache/data", new File(cacheDirectory, "data"), false);
			AssetsUtil.copy("cache/xml", new File(cacheDirectory, "xml"), true);
			
			// Recorded only after all three copies have been made.
			pref.setValueForKey("assetsVersion", currentVersionCode);
		} else {
			AssetsUtil.copy("cache/xml", new File(CacheStorage.getStorageDirectory(), "xml"), false);
		}
	}
	
	private void startAppVersionService() {
		Intent intent = new Intent(this, AppVersionBackgroundService.class);
		startService(intent);
	}
}
