/*
 * Fetches user settings and reads each data record of the answer as a UserSettingsServiceOutput.
 */
package evvero.mobile.modules.trace.profile.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class UserSettingsService extends SDWebtraceHttpService<UserSettingsServiceOutput> {

	public UserSettingsService(UserSettingsServiceInput input) {
		super(input, UserSettingsServiceOutput.class);
	}
}
