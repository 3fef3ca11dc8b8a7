/*
 * Holds the parameters of a geofence-edit request, which names both the device and the geofence
 * being changed. Callers fill the public fields directly or through the full constructor. getURL
 * hands the values to TraceURLFactory.
 */
package evvero.mobile.modules.trace.geofence.service;

import java.util.Date;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class GeofenceEditServiceInput extends SDHttpServiceInput {

	public int deviceID;
	public int geofenceID;
	public String zoneName;
	public Date startDateTime;
	public Date endDateTime;
	public boolean smsAlert;
	public String phoneNumber;
	public String actionName;
	public double longitude;
	public double latitude;
	public String postal;
	public int radius;

	public GeofenceEditServiceInput() {
	}

	public GeofenceEditServiceInput(int deviceID, int geofenceID, String zoneName, Date startDateTime, Date endDateTime,
			boolean smsAlert, String phoneNumber, String actionName, double longitude, double latitude, String postal,
			int radius) {
		this.deviceID = deviceID;
		this.geofenceID = geofenceID;
		this.zoneName = zoneName;
		this.startDateTime = startDateTime;
		this.endDateTime = endDateTime;
		this.smsAlert = smsAlert;
		this.phoneNumber = phoneNumber;
		this.actionName = actionName;
		this.longitude = longitude;
		this.latitude = latitude;
		this.postal = postal;
		this.radius = radius;
	}

	@Override
	public String getURL() {
		// The URL is always built from the coordinates. Unlike the add request, this one has no
		// postal branch when both coordinates are 0.
		return TraceURLFactory.createURLGeofenceEdit(this.deviceID, this.geofenceID, this.zoneName, this.startDateTime,
				this.endDateTime, this.smsAlert, this.phoneNumber, this.actionName, this.longitude, this.latitude,
				this.radius);
	}

}
