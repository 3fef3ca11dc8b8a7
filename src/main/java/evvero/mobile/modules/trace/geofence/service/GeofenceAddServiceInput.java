/*
 * Holds the parameters of a geofence-add request and turns them into a request URL through
 * TraceURLFactory. Callers fill the public fields directly or use one of two constructors: one
 * places the zone by longitude and latitude, the other by a postal string. getURL chooses the URL
 * builder by looking at the coordinates, so the fields that were set decide which form of request
 * is sent.
 */
package evvero.mobile.modules.trace.geofence.service;

import java.util.Date;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class GeofenceAddServiceInput extends SDHttpServiceInput {

	public int deviceID;
	public String zoneName;
	public Date startDateTime;
	public Date endDateTime;
	public boolean smsAlert;
	public String phoneNumber;
	public String actionName;
	/**
	 * Both coordinates start at 0, and getURL treats a 0/0 pair as "no coordinates given".
	 */
	public double longitude = 0;
	public double latitude = 0;
	public String postal;
	public int radius;

	public GeofenceAddServiceInput() {
	}

	public GeofenceAddServiceInput(int deviceID, String zoneName, Date startDateTime, Date endDateTime,
			boolean smsAlert, String phoneNumber, String actionName, double longitude, double latitude, int radius) {
		this.deviceID = deviceID;
		this.zoneName = zoneName;
		this.startDateTime = startDateTime;
		this.endDateTime = endDateTime;
		this.smsAlert = smsAlert;
		this.phoneNumber = phoneNumber;
		this.actionName = actionName;
		this.longitude = longitude;
		this.latitude = latitude;
		this.radius = radius;
	}

	/**
	 * Leaves longitude and latitude at 0, which routes getURL to the postal form of the URL.
	 */
	public GeofenceAddServiceInput(int deviceID, String zoneName, Date startDateTime, Date endDateTime,
			boolean smsAlert, String phoneNumber, String actionName, String postal, int radius) {
		this.deviceID = deviceID;
		this.zoneName = zoneName;
		this.startDateTime = startDateTime;
		this.endDateTime = endDateTime;
		this.smsAlert = smsAlert;
		this.phoneNumber = phoneNumber;
		this.actionName = actionName;
		this.postal = postal;
		this.radius = radius;
	}

	@Override
	public String getURL() {
		// Only when both coordinates are exactly 0 is the postal overload used. For example,
		// longitude 0 with latitude 1.3 still takes the coordinate form, and postal is then not
		// passed at all.
		return (this.longitude == 0 && this.latitude == 0) ? TraceURLFactory.createURLGeofenceAdd(this.deviceID, this.zoneName, this.startDateTime,
				this.endDateTime, this.smsAlert, this.phoneNumber, this.actionName, this.postal, this.radius) : TraceURLFactory.createURLGeofenceAdd(
				this.deviceID, this.zoneName, this.startDateTime, this.endDateTime, this.smsAlert, this.phoneNumber, this.actionName,
				this.longitude, this.latitude, this.radius);
	}

}
