/*
 * Binds a DeviceImmobilizeStatusServiceInput to the generic SDWebtraceHttpService and names
 * DeviceImmobilizeStatusServiceOutput as the class for its results.
 */
package evvero.mobile.modules.trace.device.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class DeviceImmobilizeStatusService extends SDWebtraceHttpService<DeviceImmobilizeStatusServiceOutput> {

	public DeviceImmobilizeStatusService(DeviceImmobilizeStatusServiceInput input)
	{
		super(input, DeviceImmobilizeStatusServiceOutput.class);
	}

}
