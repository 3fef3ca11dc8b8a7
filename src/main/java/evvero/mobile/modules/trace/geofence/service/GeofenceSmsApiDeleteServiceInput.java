/*
 * Builds the SMS-API geofence-delete URL from a device id and a user id through TraceURLFactory.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class GeofenceSmsApiDeleteServiceInput extends SDHttpServiceInput {
	/**
	 * Both ids default to 0, and getURL passes them on unchecked.
	 */
	public int deviceID = 0;
	public int userID = 0;

	public GeofenceSmsApiDeleteServiceInput() {
	}

	public GeofenceSmsApiDeleteServiceInput(int deviceID, int userID) {
		this.deviceID = deviceID;
		this.userID = userID;
	}

	@Override
	public String getURL() {
		return TraceURLFactory.createURLGeofenceDeleteSmsApi(deviceID, userID);
	}

}
