/*
 * Fetches the version strings from the webtrace version endpoint. Through updateInBackground, it
 * stores each string in SDPreferences under a key named after its field.
 */
package evvero.mobile.service.sdversion;

import android.content.SharedPreferences;

import evvero.mobile.core.SDPreferences;
import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class SDVersionService extends SDWebtraceHttpService<SDVersionServiceOutput> {

	public SDVersionService() {
		super(new SDVersionServiceInput(), SDVersionServiceOutput.class);
	}
	
	public static void updateInBackground() {
		SDVersionService service = new SDVersionService() {
			@Override
			protected void onReceiveData(SDVersionServiceOutput data) {
				// All seven values go through one editor and are committed together, so no key
				// gets a partial update.
				SharedPreferences.Editor editor = SDPreferences.getInstance().createEditor();
				editor.putString("js_version", data.jsVersion);
				editor.putString("css_version", data.cssVersion);
				editor.putString("content_version", data.contentVersion);
				editor.putString("map_version", data.mapVersion);
				editor.putString("cache_version", data.cacheVersion);
				editor.putString("img_version", data.imgVersion);
				editor.putString("api_version", data.apiVersion);
				editor.commit();
			}
		};
		// Returns without waiting, so the preferences change only after the request has delivered
		// its data.
		service.executeAsync();
	}
}
