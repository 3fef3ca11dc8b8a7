/*
 * Pairs the geofence alert-list request input with the output class that the inherited webtrace
 * HTTP service parses the response into.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class GeofenceAlertListService extends SDWebtraceHttpService<GeofenceAlertListServiceOutput> {

	public GeofenceAlertListService(GeofenceAlertListServiceInput httpInput) {
		super(httpInput, GeofenceAlertListServiceOutput.class);
	}

}
