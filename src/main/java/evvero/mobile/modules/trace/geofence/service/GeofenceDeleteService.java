/*
 * Pairs the geofence-delete request input with the output class that the inherited webtrace HTTP
 * service parses the response into.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class GeofenceDeleteService extends SDWebtraceHttpService<GeofenceDeleteServiceOutput> {

	public GeofenceDeleteService(GeofenceDeleteServiceInput httpInput) {
		super(httpInput, GeofenceDeleteServiceOutput.class);
	}

}
