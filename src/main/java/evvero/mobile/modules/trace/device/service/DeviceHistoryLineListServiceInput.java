/*
 * Holds a device ID, a time range and a distance limit for a history line request. getURL passes
 * all four values to TraceURLFactory to build the request URL.
 */
package evvero.mobile.modules.trace.device.service;

import java.util.Date;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class DeviceHistoryLineListServiceInput extends SDHttpServiceInput {

	public int deviceID;
	public Date startDateTime;
	public Date endDateTime;
	public int maxLineDistance;
	
	/**
	 * Leaves every field at its Java default (0 or null), so set them before getURL is called.
	 */
	public DeviceHistoryLineListServiceInput()
	{
		super();
	}

	public DeviceHistoryLineListServiceInput(int deviceID, Date startDateTime, Date endDateTime, int maxLineDistance) {
		super();
		this.deviceID = deviceID;
		this.startDateTime = startDateTime;
		this.endDateTime = endDateTime;
		this.maxLineDistance = maxLineDistance;
	}
	
	@Override
	public String getURL() {
		return TraceURLFactory.createURLDeviceHistoryLineList(deviceID, startDateTime, endDateTime, maxLineDistance);
	}
}
