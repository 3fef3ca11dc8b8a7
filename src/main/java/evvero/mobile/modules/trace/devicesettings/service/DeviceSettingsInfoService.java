/*
 * Ties the device-settings lookup input to the shared web-service base class, which returns parsed
 * DeviceSettingsInfoServiceOutput objects.
 */
package evvero.mobile.modules.trace.devicesettings.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class DeviceSettingsInfoService
		extends
		SDWebtraceHttpService<DeviceSettingsInfoServiceOutput> {

	public DeviceSettingsInfoService(
			DeviceSettingsInfoServiceInput input) {
		super(input,
				DeviceSettingsInfoServiceOutput.class);
	}

}
