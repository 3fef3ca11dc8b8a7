/*
 * Binds a DeviceHistoryStatusListServiceInput to the generic SDWebtraceHttpService and names
 * DeviceHistoryStatusListServiceOutput as the class for its results.
 */
package evvero.mobile.modules.trace.device.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class DeviceHistoryStatusListService extends SDWebtraceHttpService<DeviceHistoryStatusListServiceOutput> {

	public DeviceHistoryStatusListService(DeviceHistoryStatusListServiceInput input)
	{
		super(input, DeviceHistoryStatusListServiceOutput.class);
	}

}
