/*
 * Reads the SMS-API geofence-add response out of the inherited hashData map into a single success
 * flag.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class GeofenceSmsApiAddServiceOutput extends SDDataOutput {

	private static final long serialVersionUID = 2137017138494113516L;

	public static final SDOutput.Creator<GeofenceSmsApiAddServiceOutput> CREATOR = new SDOutput.Creator<GeofenceSmsApiAddServiceOutput>(
			GeofenceSmsApiAddServiceOutput.class);

	public boolean result;

	@Override
	public void populateData() {
		super.populateData();
		// Success is the "data" key holding exactly "1"; any other value or a missing key gives
		// false.
		if ("1".equals(hashData.get("data"))) {
			result = true;
		} else {
			result = false;
		}
	}

}
