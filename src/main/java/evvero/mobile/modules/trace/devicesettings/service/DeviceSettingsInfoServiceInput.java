/*
 * Carries the device and user IDs for a device-settings lookup and turns them into the request URL
 * through TraceURLFactory when getURL is called.
 */
package evvero.mobile.modules.trace.devicesettings.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class DeviceSettingsInfoServiceInput
		extends SDHttpServiceInput {

	public int deviceID;
	public int userID;

	/**
	 * The no-argument form leaves both IDs at zero until the public fields are set.
	 */
	public DeviceSettingsInfoServiceInput() {
		super();
	}

	public DeviceSettingsInfoServiceInput(
			int deviceID, int userID) {
		this.deviceID = deviceID;
		this.userID = userID;
	}
	
	@Override
	public String getURL() {
		return TraceURLFactory
				.createURLDeviceSettingsInfoApi(deviceID, userID);
	}
	
}
