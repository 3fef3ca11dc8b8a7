/*
 * Builds the geofence-list URL through TraceURLFactory, either for one device or with no device
 * filter.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class GeofenceListServiceInput extends SDHttpServiceInput {

	public int deviceID = 0;

	public GeofenceListServiceInput() {
	}

	public GeofenceListServiceInput(int deviceID) {
		this.deviceID = deviceID;
	}

	@Override
	public String getURL() {
		// A deviceID of 0 selects the overload that takes no device argument. Any other value,
		// negative ones included, is sent as a device filter.
		return (deviceID == 0) ? TraceURLFactory.createURLGeofenceList() : TraceURLFactory
				.createURLGeofenceList(deviceID);
	}

}
