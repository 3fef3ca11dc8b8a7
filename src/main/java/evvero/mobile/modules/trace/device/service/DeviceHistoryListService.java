/*
 * Binds a DeviceHistoryListServiceInput to the generic SDWebtraceHttpService and names
 * DeviceHistoryListServiceOutput as the class for its results.
 */
package evvero.mobile.modules.trace.device.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class DeviceHistoryListService extends SDWebtraceHttpService<DeviceHistoryListServiceOutput> {

	public DeviceHistoryListService(DeviceHistoryListServiceInput input)
	{
		super(input, DeviceHistoryListServiceOutput.class);
	}

}
