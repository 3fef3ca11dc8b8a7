/*
 * Fetches one country's state list and records, per country, which category version the cached
 * list was fetched under. updateInBackground compares that stored version with the current
 * category version and checks that the cache file exists. Only when the list is stale does it
 * start a forced async fetch, and the fetch's success callback records the new version.
 */
package evvero.mobile.service.statelist;

import evvero.mobile.core.SDPreferences;
import evvero.mobile.sdwebtrace.SDWebtraceHttpService;
import evvero.mobile.service.SDHttpServiceOutput;

public class StateListService extends SDWebtraceHttpService<StateListServiceOutput> {
	
	public StateListService(String countryCode) {
		super(new StateListServiceInput(countryCode), StateListServiceOutput.class);
	}
	
	public StateListService(StateListServiceInput input) {
		super(input, StateListServiceOutput.class);
	}
	
	/**
	 * force update state list if its stored version is older than the category version
	 * or its cached file is missing
	 */
	public static boolean updateInBackground(final String countryCode) {		
		boolean needUpdate = false;
		
		final int categoryVersion = SDPreferences.getInstance().getCategoryVersion();
		final int stateVersion = StateListService.getVersion(countryCode);
		final StateListServiceInput input = new StateListServiceInput(countryCode);
				
		// Example: a stored version of 3 with a category version of 5 is stale. A stored version
		// of 5 also refetches if the cached file has been deleted.
		if ((stateVersion<categoryVersion) || (!input.getSaveFile().exists())) {
			needUpdate = true;
		}
		
		if (needUpdate) {
			input.forceUpdate = true;
			
			StateListService service = new StateListService(input) {				
				@Override
				public void onSuccess(SDHttpServiceOutput<StateListServiceOutput> output) {
					// This records the category version read before the request was made, so if
					// the version changes during the fetch, the next call updates again.
					StateListService.setVersion(countryCode, categoryVersion);
				}
			};
			service.executeAsync();
		}
		
		// True means a fetch was started, not that it succeeded.
		return needUpdate;
	}
	
	public static int getVersion(String countryCode) {
		SDPreferences pref = SDPreferences.getInstance();
		// The key is the country code plus a fixed suffix. A country that was never fetched reads
		// 0, so any positive category version counts as newer.
		return pref.getIntForKey(countryCode+"_stateListVersion", 0);
	}
	
	public static void setVersion(String countryCode, int version) {
		SDPreferences pref = SDPreferences.getInstance();
		pref.setValueForKey(countryCode+"_stateListVersion", version);
	}	
}
