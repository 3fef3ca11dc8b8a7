/*
 * Holds the sort key and search text for a device list request, and getURL passes both to
 * TraceURLFactory.
 */
package evvero.mobile.modules.trace.device.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class DeviceListServiceInput extends SDHttpServiceInput {

	/**
	 * These are the column names meant for sortBy, but sortBy is passed on as given, whether or
	 * not it matches one of them.
	 */
	public static final String SORTBY_DEVICE_ID = "device_id";
	public static final String SORTBY_DEVICE_NAME = "device_name";
	public static final String SORTBY_CURRENT_USERNAME = "current_username";
	public static final String SORTBY_DATE_TIME = "date_time";
	
	public String sortBy;
	public String searchKey;
	
	public DeviceListServiceInput()
	{
		super();
	}

	public DeviceListServiceInput(String sortBy, String searchKey) {
		super();
		this.sortBy = sortBy;
		this.searchKey = searchKey;
	}
	
	@Override
	public String getURL() {
		return TraceURLFactory.createURLDeviceList(sortBy, searchKey);
	}
}
