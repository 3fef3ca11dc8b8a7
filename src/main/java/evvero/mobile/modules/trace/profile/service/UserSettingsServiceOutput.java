/*
 * Settings record whose populateData reads refresh_rate into refreshRateMillis.
 */
package evvero.mobile.modules.trace.profile.service;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class UserSettingsServiceOutput extends SDDataOutput {

	private static final long serialVersionUID = 1951366440260963585L;

	public static final SDOutput.Creator<UserSettingsServiceOutput> CREATOR = new SDOutput.Creator<UserSettingsServiceOutput>(
			UserSettingsServiceOutput.class);

	/** how often the device list is refreshed */
	public long refreshRateMillis;

	@Override
	public void populateData() {
		super.populateData();
		try {
			// The value is taken as is, so "30000" gives 30000. A missing, non-numeric or decimal
			// value gives 0.
			refreshRateMillis = Long.parseLong(hashData.get("refresh_rate"));
		} catch (Exception e) {
			refreshRateMillis = 0;
		}
	}
}
