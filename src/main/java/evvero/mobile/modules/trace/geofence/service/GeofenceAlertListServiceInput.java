/*
 * Carries the search key, sort order and alert-time filter of a geofence alert-list request. All
 * three go unchanged to TraceURLFactory, which builds the URL from them.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class GeofenceAlertListServiceInput extends SDHttpServiceInput {

	public String searchKey;
	public String sortBy;
	public String logAlertTime;

	public GeofenceAlertListServiceInput() {
	}

	public GeofenceAlertListServiceInput(String searchKey, String sortBy, String logAlertTime) {
		this.searchKey = searchKey;
		this.sortBy = sortBy;
		this.logAlertTime = logAlertTime;
	}

	@Override
	public String getURL() {
		return TraceURLFactory.createURLGeofenceAlertList(this.searchKey, this.sortBy, this.logAlertTime);
	}

}
