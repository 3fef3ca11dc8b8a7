/*
 * Builds the geofence-delete request URL from a single geofence id through TraceURLFactory.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class GeofenceDeleteServiceInput extends SDHttpServiceInput {

	/**
	 * Stays 0 when the no-argument constructor is used, and getURL passes it on unchecked.
	 */
	public int geofenceID = 0;

	public GeofenceDeleteServiceInput() {
	}

	public GeofenceDeleteServiceInput(int geofenceID) {
		this.geofenceID = geofenceID;
	}

	@Override
	public String getURL() {
		return TraceURLFactory.createURLGeofenceDelete(this.geofenceID);
	}

}
