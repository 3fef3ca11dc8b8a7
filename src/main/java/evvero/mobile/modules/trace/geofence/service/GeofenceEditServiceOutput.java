/*
 * Reads a geofence-edit response out of the inherited hashData map into the device id, geofence id
 * and a success flag.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class GeofenceEditServiceOutput extends SDDataOutput {

	private static final long serialVersionUID = -4144796846009587539L;

	public static final SDOutput.Creator<GeofenceEditServiceOutput> CREATOR = new SDOutput.Creator<GeofenceEditServiceOutput>(
			GeofenceEditServiceOutput.class);

	public int deviceID;
	public int geofenceID;
	public boolean result;

	@Override
	public void populateData() {
		super.populateData();
		// A missing or non-numeric id makes parseInt throw and leaves the field at 0.
		try {
			this.deviceID = Integer.parseInt(hashData.get("device_id"));
		} catch (Exception e) {
			this.deviceID = 0;
		}
		try {
			this.geofenceID = Integer.parseInt(hashData.get("geofence_id"));
		} catch (Exception e) {
			this.geofenceID = 0;
		}
		// Only the exact string "true" counts as success; any other value or a missing key gives
		// false.
		if ("true".equals(hashData.get("result"))) {
			result = true;
		} else {
			result = false;
		}
	}

}
