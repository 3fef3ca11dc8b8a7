/*
 * Carries a device ID, a time range, a distance limit and an interval for a device history
 * request. getURL hands all five values unchanged to TraceURLFactory to build the URL.
 */
package evvero.mobile.modules.trace.device.service;

import java.util.Date;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class DeviceHistoryListServiceInput extends SDHttpServiceInput {

	public int deviceID;
	public Date startDateTime;
	public Date endDateTime;
	public int maxLineDistance;
	public int interval;
	
	/**
	 * Leaves the fields at 0 or null; assign them before getURL runs.
	 */
	public DeviceHistoryListServiceInput()
	{
		super();
	}

	public DeviceHistoryListServiceInput(int deviceID, Date startDateTime, Date endDateTime, int maxLineDistance, int interval) {
		super();
		this.deviceID = deviceID;
		this.startDateTime = startDateTime;
		this.endDateTime = endDateTime;
		this.maxLineDistance = maxLineDistance;
		this.interval = interval;
	}
	
	@Override
	public String getURL() {
		return TraceURLFactory.createURLDeviceHistoryList(deviceID, startDateTime, endDateTime, maxLineDistance, interval);
	}
}
