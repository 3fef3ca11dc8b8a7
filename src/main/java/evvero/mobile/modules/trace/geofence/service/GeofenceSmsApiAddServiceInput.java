/*
 * Holds the device, user, contact details and circle (radius plus coordinates) of an SMS-API
 * geofence-add request. getURL hands them all to TraceURLFactory, which builds the URL.
 */
package evvero.mobile.modules.trace.geofence.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class GeofenceSmsApiAddServiceInput extends SDHttpServiceInput {
	/**
	 * Both ids default to 0, and getURL sends them as they stand.
	 */
	public int deviceID = 0;
	public int userID = 0;
	public String phone;
	public String email;
	public int radius;
	public double longitude;
	public double latitude;

	public GeofenceSmsApiAddServiceInput() {
	}

	public GeofenceSmsApiAddServiceInput(int deviceID, int userID, String phone, String email, int radius,
			double longitude, double latitude) {
		this.deviceID = deviceID;
		this.userID = userID;
		this.phone = phone;
		this.email = email;
		this.radius = radius;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	@Override
	public String getURL() {
		return TraceURLFactory.createURLGeofenceAddSmsApi(deviceID, userID, phone, email, radius, longitude, latitude);
	}

}
