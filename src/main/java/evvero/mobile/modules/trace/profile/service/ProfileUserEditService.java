/*
 * Sends a profile edit through ProfileUserEditServiceInput and reads each data record of the
 * answer as a ProfileUserEditServiceOutput.
 */
package evvero.mobile.modules.trace.profile.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class ProfileUserEditService extends SDWebtraceHttpService<ProfileUserEditServiceOutput> {

	public ProfileUserEditService(ProfileUserEditServiceInput input) {
		super(input, ProfileUserEditServiceOutput.class);
	}
}
