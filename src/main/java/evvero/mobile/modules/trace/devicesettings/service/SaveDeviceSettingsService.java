/*
 * Ties the save-settings request input to the shared web-service base class, which returns parsed
 * SaveDeviceSettingsServiceOutput objects.
 */
package evvero.mobile.modules.trace.devicesettings.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class SaveDeviceSettingsService
		extends
		SDWebtraceHttpService<SaveDeviceSettingsServiceOutput> {

	public SaveDeviceSettingsService(
			SaveDeviceSettingsServiceInput input) {
		super(input, SaveDeviceSettingsServiceOutput.class);
	}


}
