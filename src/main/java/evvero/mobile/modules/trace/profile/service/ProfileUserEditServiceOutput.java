/*
 * Outcome of a profile edit: populateData turns the record's "result" entry into a boolean.
 */
package evvero.mobile.modules.trace.profile.service;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class ProfileUserEditServiceOutput extends SDDataOutput {

	private static final long serialVersionUID = -2739265617466806064L;

	public static final SDOutput.Creator<ProfileUserEditServiceOutput> CREATOR = new SDOutput.Creator<ProfileUserEditServiceOutput>(
			ProfileUserEditServiceOutput.class);

	public boolean result;

	@Override
	public void populateData() {
		super.populateData();
		// Only the exact text "true" counts; "TRUE", "1" or a missing key all give false.
		result = "true".equals(hashData.get("result"));
	}
}
