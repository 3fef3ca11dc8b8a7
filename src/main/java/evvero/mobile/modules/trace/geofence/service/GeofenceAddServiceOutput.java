/*
 * Reads a geofence-add response out of the inherited hashData map into typed fields, after the
 * parent's populateData has run.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class GeofenceAddServiceOutput extends SDDataOutput {

	private static final long serialVersionUID = 3553281150908836069L;

	public static final SDOutput.Creator<GeofenceAddServiceOutput> CREATOR = new SDOutput.Creator<GeofenceAddServiceOutput>(
			GeofenceAddServiceOutput.class);

	public int deviceID;
	public int connectionID;
	public int geofenceID;
	public boolean result;

	@Override
	public void populateData() {
		super.populateData();
		// A missing key gives null, and a null or non-numeric value makes parseInt throw, so each
		// id falls back to 0.
		try {
			deviceID = Integer.parseInt(hashData.get("device_id"));
		} catch (Exception e) {
			deviceID = 0;
		}
		try {
			connectionID = Integer.parseInt(hashData.get("con_id"));
		} catch (Exception e) {
			connectionID = 0;
		}
		try {
			geofenceID = Integer.parseInt(hashData.get("geofence_id"));
		} catch (Exception e) {
			geofenceID = 0;
		}
		// Only the exact string "true" sets result. "1", "TRUE" or a missing key all give false.
		if ("true".equals(hashData.get("result"))) {
			result = true;
		} else {
			result = false;
		}
	}

}
