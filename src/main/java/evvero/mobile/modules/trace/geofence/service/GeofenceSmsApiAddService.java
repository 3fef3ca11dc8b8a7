/*
 * Pairs the SMS-API geofence-add request input with the output class that the inherited webtrace
 * HTTP service parses the response into.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class GeofenceSmsApiAddService extends SDWebtraceHttpService<GeofenceSmsApiAddServiceOutput> {

	public GeofenceSmsApiAddService(GeofenceSmsApiAddServiceInput httpInput) {
		super(httpInput, GeofenceSmsApiAddServiceOutput.class);
	}

	/**
	 * Uses an input whose ids are 0 and whose strings are null, so its public fields must be
	 * filled before the request URL is built.
	 */
	public GeofenceSmsApiAddService() {
		super(new GeofenceSmsApiAddServiceInput(), GeofenceSmsApiAddServiceOutput.class);
	}

}
