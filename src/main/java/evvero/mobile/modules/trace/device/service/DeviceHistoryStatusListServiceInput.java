/*
 * Carries a device ID, a connection ID, a time range, a distance limit and an interval for a
 * status history request. getURL passes all six values in that order to TraceURLFactory to build
 * the URL.
 */
package evvero.mobile.modules.trace.device.service;

import java.util.Date;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class DeviceHistoryStatusListServiceInput extends SDHttpServiceInput {

	public int deviceID;
	public int connectionID;
	public Date startDateTime;
	public Date endDateTime;
	public int maxLineDistance;
	public int interval;
	
	/**
	 * Leaves every field at 0 or null until it is assigned.
	 */
	public DeviceHistoryStatusListServiceInput()
	{
		super();
	}

	public DeviceHistoryStatusListServiceInput(int deviceID, int connectionID, Date startDateTime, Date endDateTime, int maxLineDistance, int interval) {
		super();
		this.deviceID = deviceID;
		this.connectionID = connectionID;
		this.startDateTime = startDateTime;
		this.endDateTime = endDateTime;
		this.maxLineDistance = maxLineDistance;
		this.interval = interval;
	}
	
	@Override
	public String getURL() {
		return TraceURLFactory.createURLDeviceHistoryStatusList(deviceID, connectionID, startDateTime, endDateTime, maxLineDistance, interval);
	}
}
