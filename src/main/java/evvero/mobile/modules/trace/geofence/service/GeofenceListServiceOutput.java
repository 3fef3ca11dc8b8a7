/*
 * Reads one geofence record out of the inherited hashData map into typed fields. Integer and
 * double fields fall back to 0 when their key is missing or does not parse. Flags are true only
 * for the string "1". Each date string is parsed twice with one shared formatter whose time zone
 * is switched, first to UTC and then to the default zone.
 */
package evvero.mobile.modules.trace.geofence.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import evvero.mobile.core.SDLogger;
import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class GeofenceListServiceOutput extends SDDataOutput {
	private static final long serialVersionUID = -4301266066525346963L;

	public static final SDOutput.Creator<GeofenceListServiceOutput> CREATOR = new SDOutput.Creator<GeofenceListServiceOutput>(
			GeofenceListServiceOutput.class);

	public int deviceID;
	public int geofenceID;
	public String geofenceName;
	public int userID;
	public double x;
	public double y;
	public double longitude;
	public double latitude;
	public int radius;
	public String geofenceTitle;
	public String locationName;
	public String postal;
	public int action;
	public Date startDateLocal;
	public Date startDateUTC;
	public Date endDateLocal;
	public Date endDateUTC;
	public boolean smsAlert;
	public int countryID;
	public int utmZone;
	public boolean isSouth;
	public int loc1;
	public boolean isArmCar = false;

	/**
	 * Created on the first populateData call and reused afterwards, with its time zone changed on
	 * every call.
	 */
	private SimpleDateFormat format;

	@Override
	public void populateData() {
		super.populateData();

		// parseInt throws on a null or non-numeric value, so a missing key leaves the field at 0.
		try {
			this.deviceID = Integer.parseInt(hashData.get("device_id"));
		} catch (Exception e) {
			this.deviceID = 0;
		}
		try {
			this.geofenceID = Integer.parseInt(hashData.get("geofence_id"));
		} catch (Exception e) {
			this.geofenceID = 0;
		}
		this.geofenceName = hashData.get("geofence_name");
		try {
			this.userID = Integer.parseInt(hashData.get("user_id"));
		} catch (Exception e) {
			this.userID = 0;
		}
		// Double.parseDouble also throws on null, so x, y, longitude and latitude all become 0.0
		// when their key is missing or malformed.
		try {
			this.x = Double.parseDouble(hashData.get("x"));
		} catch (Exception e) {
			this.x = 0;
		}
		try {
			this.y = Double.parseDouble(hashData.get("y"));
		} catch (Exception e) {
			this.y = 0;
		}
		try {
			this.longitude = Double.parseDouble(hashData.get("lon"));
		} catch (Exception e) {
			this.longitude = 0;
		}
		try {
			this.latitude = Double.parseDouble(hashData.get("lat"));
		} catch (Exception e) {
			this.latitude = 0;
		}
		try {
			this.radius = Integer.parseInt(hashData.get("radius"));
		} catch (Exception e) {
			this.radius = 0;
		}
		// Reads the same "geofence_name" key as geofenceName, so both fields always hold the same
		// string.
		this.geofenceTitle = hashData.get("geofence_name");
		this.locationName = hashData.get("location_name");
		this.postal = hashData.get("postal");
		try {
			action = Integer.parseInt(hashData.get("action"));
		} catch (Exception e) {
			action = 0;
		}
		if (format == null)
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		// "start_date" is read as UTC into startDateLocal and then in the default zone into
		// startDateUTC. For example, with a UTC+8 default zone, the text 09:00:00 gives 09:00Z and
		// 01:00Z.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			this.startDateLocal = format.parse(hashData.get("start_date"));
		} catch (Exception e) {
			// A failed date parse is only logged, so the field keeps its earlier value, which is
			// null on a new object.
			SDLogger.printStackTrace(e, "GeofenceListServiceOutput parse date failed");
		}
		format.setTimeZone(TimeZone.getDefault());
		try {
			this.startDateUTC = format.parse(hashData.get("start_date"));
		} catch (Exception e) {
			SDLogger.printStackTrace(e, "GeofenceListServiceOutput parse date failed");
		}
		// The zone must be set back to UTC here, because the previous step left it on the default
		// zone, and "end_date" is then parsed in the same two steps.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			this.endDateLocal = format.parse(hashData.get("end_date"));
		} catch (Exception e) {
			SDLogger.printStackTrace(e, "GeofenceListServiceOutput parse date failed");
		}
		format.setTimeZone(TimeZone.getDefault());
		try {
			this.endDateUTC = format.parse(hashData.get("end_date"));

		} catch (Exception e) {
			SDLogger.printStackTrace(e, "GeofenceListServiceOutput parse date failed");
		}
		// Only the string "1" turns the flag on; "true", "0" or a missing key leave it false.
		if ("1".equals(hashData.get("sms_alert"))) {
			this.smsAlert = true;
		} else {
			this.smsAlert = false;
		}
		try {
			this.countryID = Integer.parseInt(hashData.get("country_id"));
		} catch (Exception e) {
			this.countryID = 0;
		}
		try {
			this.utmZone = Integer.parseInt(hashData.get("utm_zone"));
		} catch (Exception e) {
			this.utmZone = 0;
		}
		// Same "1"-only rule as sms_alert.
		if ("1".equals(hashData.get("is_south"))) {
			this.isSouth = true;
		} else {
			this.isSouth = false;
		}
		try {
			this.loc1 = Integer.parseInt(hashData.get("loc1"));
		} catch (Exception e) {
			this.loc1 = 0;
		}
	}

}
