/*
 * Fetches version data over the webtrace HTTP service; updateInBackground runs it asynchronously
 * and saves the received category version into shared preferences.
 */
package evvero.mobile.service.apiversion;

import evvero.mobile.core.SDPreferences;
import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class APIVersionService extends SDWebtraceHttpService<APIVersionServiceOutput> {

	public APIVersionService() {
		super(new APIVersionServiceInput(), APIVersionServiceOutput.class);
	}

	public static void updateInBackground() {
		APIVersionService service = new APIVersionService() {
			@Override
			protected void onReceiveData(APIVersionServiceOutput data) {
				// A category version that failed to parse arrives here as 0 and is stored as is.
				SDPreferences.getInstance().setCategoryVersion(data.categoryVersion);
			}
		};
		service.executeAsync();
	}
}
