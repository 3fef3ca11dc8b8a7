/*
 * Reduces a save reply to one flag. result is true only when the reply's "data" entry equals "1".
 * It is false for any other value or when the entry is missing.
 */
package evvero.mobile.modules.trace.devicesettings.service;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class SaveDeviceSettingsServiceOutput
		extends SDDataOutput {

	private static final long serialVersionUID = 455674111614445499L;

	public boolean result;
	public static final SDOutput.Creator<SaveDeviceSettingsServiceOutput> CREATOR = new SDOutput.Creator<SaveDeviceSettingsServiceOutput>(
			SaveDeviceSettingsServiceOutput.class);

	@Override
	public void populateData() {
		// Loads hashData before the "data" entry is read below.
		super.populateData();

		if ("1".equals(hashData
				.get("data"))) {
			this.result = true;
		} else {
			this.result = false;
		}

	}
}
