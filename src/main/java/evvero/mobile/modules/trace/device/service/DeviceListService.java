/*
 * Binds a DeviceListServiceInput to the generic SDWebtraceHttpService and names
 * DeviceListServiceOutput as its result class.
 */
package evvero.mobile.modules.trace.device.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class DeviceListService extends SDWebtraceHttpService<DeviceListServiceOutput> {

	public DeviceListService(DeviceListServiceInput input)
	{
		super(input, DeviceListServiceOutput.class);
	}

}
