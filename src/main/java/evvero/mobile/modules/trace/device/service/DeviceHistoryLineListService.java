/*
 * Binds a DeviceHistoryLineListServiceInput to the generic SDWebtraceHttpService and names
 * DeviceHistoryLineListServiceOutput as the class for its results.
 */
package evvero.mobile.modules.trace.device.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class DeviceHistoryLineListService extends SDWebtraceHttpService<DeviceHistoryLineListServiceOutput> {

	public DeviceHistoryLineListService(DeviceHistoryLineListServiceInput input)
	{
		super(input, DeviceHistoryLineListServiceOutput.class);
	}

}
