/*
 * Pairs the geofence-list request input with the output class that the inherited webtrace HTTP
 * service parses the response into.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class GeofenceListService extends SDWebtraceHttpService<GeofenceListServiceOutput> {

	public GeofenceListService(GeofenceListServiceInput httpInput) {
		super(httpInput, GeofenceListServiceOutput.class);
	}

	/**
	 * Uses an input with deviceID 0, which makes the request ask for the list without a device
	 * filter.
	 */
	public GeofenceListService() {
		super(new GeofenceListServiceInput(), GeofenceListServiceOutput.class);
	}

}
