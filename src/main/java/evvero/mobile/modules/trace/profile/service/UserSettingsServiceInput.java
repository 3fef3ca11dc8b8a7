/*
 * Settings request keyed by a string user id, which getURL passes to
 * TraceURLFactory.createURLWebtraceUserSettings.
 */
package evvero.mobile.modules.trace.profile.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class UserSettingsServiceInput extends SDHttpServiceInput {

	public String userId;

	public UserSettingsServiceInput(String userId) {
		this.userId = userId;
	}

	@Override
	public String getURL() {
		return TraceURLFactory.createURLWebtraceUserSettings(userId);
	}
}
