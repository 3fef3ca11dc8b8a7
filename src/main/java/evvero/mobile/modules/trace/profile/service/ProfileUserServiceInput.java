package evvero.mobile.modules.trace.profile.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

/**
 * The profile of the logged-in user (the session cookie tells the server who).
 */
public class ProfileUserServiceInput extends SDHttpServiceInput {

	@Override
	public String getURL() {
		return TraceURLFactory.createURLProfileUserInfo();
	}
}
