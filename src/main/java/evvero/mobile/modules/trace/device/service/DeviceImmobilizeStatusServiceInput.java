/*
 * Holds the device IDs to query, and getURL builds the request URL from them through
 * TraceURLFactory.
 */
package evvero.mobile.modules.trace.device.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class DeviceImmobilizeStatusServiceInput extends SDHttpServiceInput {

	public int[] deviceIDs;
	
	public DeviceImmobilizeStatusServiceInput()
	{
		super();
	}

	public DeviceImmobilizeStatusServiceInput(int[] deviceIDs) {
		super();
		this.deviceIDs = deviceIDs;
	}
	
	@Override
	public String getURL() {
		// Stays null if TraceURLFactory throws; the stack trace is printed and null is returned.
		String result = null;
		try {
			result = TraceURLFactory.createURLDeviceImmobilizeStatus(deviceIDs);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
}
