/*
 * Pairs the SMS-API geofence-delete request input with the output class that the inherited
 * webtrace HTTP service parses the response into.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class GeofenceSmsApiDeleteService extends SDWebtraceHttpService<GeofenceSmsApiDeleteServiceOutput> {

	public GeofenceSmsApiDeleteService(GeofenceSmsApiDeleteServiceInput httpInput) {
		super(httpInput, GeofenceSmsApiDeleteServiceOutput.class);
	}

	/**
	 * Uses an input with both ids at 0, so its public fields must be filled before the request URL
	 * is built.
	 */
	public GeofenceSmsApiDeleteService() {
		super(new GeofenceSmsApiDeleteServiceInput(), GeofenceSmsApiDeleteServiceOutput.class);
	}

}
