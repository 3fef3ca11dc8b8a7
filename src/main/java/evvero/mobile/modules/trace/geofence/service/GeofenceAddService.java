/*
 * Pairs the geofence-add request input with the output class that the inherited webtrace HTTP
 * service parses the response into.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class GeofenceAddService extends SDWebtraceHttpService<GeofenceAddServiceOutput> {

	public GeofenceAddService(GeofenceAddServiceInput httpInput) {
		super(httpInput, GeofenceAddServiceOutput.class);
	}

}
