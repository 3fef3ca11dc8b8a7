/*
 * Fetches the profile and reads each data record of the answer as a ProfileUserServiceOutput.
 */
package evvero.mobile.modules.trace.profile.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class ProfileUserService extends SDWebtraceHttpService<ProfileUserServiceOutput> {

	public ProfileUserService(ProfileUserServiceInput input) {
		super(input, ProfileUserServiceOutput.class);
	}
}
