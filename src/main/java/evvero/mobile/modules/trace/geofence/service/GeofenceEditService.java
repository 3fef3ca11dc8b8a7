/*
 * Pairs the geofence-edit request input with the output class that the inherited webtrace HTTP
 * service parses the response into.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class GeofenceEditService extends SDWebtraceHttpService<GeofenceEditServiceOutput> {

	public GeofenceEditService(GeofenceEditServiceInput httpInput) {
		super(httpInput, GeofenceEditServiceOutput.class);
	}

}
