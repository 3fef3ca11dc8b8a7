/*
 * Reads a geofence-delete response out of the inherited hashData map into the device id and
 * geofence id.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class GeofenceDeleteServiceOutput extends SDDataOutput {

	private static final long serialVersionUID = 5882983305312083045L;

	public static final SDOutput.Creator<GeofenceDeleteServiceOutput> CREATOR = new SDOutput.Creator<GeofenceDeleteServiceOutput>(
			GeofenceDeleteServiceOutput.class);

	public int deviceID;
	public int geofenceID;

	@Override
	public void populateData() {
		super.populateData();
		// A missing or non-numeric value makes parseInt throw, so each id falls back to 0.
		try {
			deviceID = Integer.parseInt(hashData.get("device_id"));
		} catch (Exception e) {
			deviceID = 0;
		}
		try {
			geofenceID = Integer.parseInt(hashData.get("geofence_id"));
		} catch (Exception e) {
			geofenceID = 0;
		}
	}

}
