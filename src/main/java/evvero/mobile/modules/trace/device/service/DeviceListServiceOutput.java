/*
 * Fills one device's latest state from the inherited hashData map. populateData joins the "date"
 * and "time" entries with a space and parses that text twice with a reused formatter, first in UTC
 * and then in the default zone. Numbers that are missing or malformed become 0, strings are copied
 * as they are, and the immobilize text becomes a boolean. A failed date parse is logged and leaves
 * that Date untouched.
 */
package evvero.mobile.modules.trace.device.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import evvero.mobile.core.SDLogger;
import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class DeviceListServiceOutput extends SDDataOutput {

	private static final long serialVersionUID = -3646699758782579293L;

	public static final SDOutput.Creator<DeviceListServiceOutput> CREATOR = new SDOutput.Creator<DeviceListServiceOutput>(DeviceListServiceOutput.class);
	
	public int deviceID;
	public String name;
	public Date datetimeLocal;
	public Date datetimeUTC;
	public double longitude;
	public double latitude;
	public double x;
	public double y;
	public int speed;
	public String street;
	public long heading;
	public int deviceStatus;
	/**
	 * The two groups of constants reuse the values 1 to 4, so a stored value alone cannot tell
	 * which group it belongs to.
	 */
	public static final int UNKNOWN = 0;
	public static final int NOT_MOVING = 1;
	public static final int MOVING = 2;
	public static final int SPEEDING = 3;
	public static final int NOT_AVAILABLE = 4;
	public static final int STARTING = 1;
	public static final int STOPPING = 2;
	public static final int STARTED = 3;
	public static final int STOPPED = 4;
	public boolean immobilize;
	public String currentUsername;
	/**
	 * populateData does not set this field, so it stays 0 unless it is assigned directly.
	 */
	public int immobilizeStatus = 0;
	public String vehicleType;
	private SimpleDateFormat format;
	
	public DeviceListServiceOutput() {
		super();
	}
	
	@Override
	public void populateData() {
		super.populateData();

		try {
			deviceID = Integer.parseInt(hashData.get("id"));
		} catch (Exception ex) {
			deviceID = 0;
		}
		
		name = hashData.get("name");

		// A missing entry turns into the word null inside the joined text. The parse then fails
		// and is logged, and on a fresh object both Dates stay null.
		String deviceTime = hashData.get("date") + " " + hashData.get("time");

		if (format == null) {
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		}

		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			datetimeLocal = format.parse(deviceTime);
		} catch (Exception ex) {
			SDLogger.printStackTrace(ex, "DeviceListServiceOutput parse date failed");
		}

		format.setTimeZone(TimeZone.getDefault());
		try {
			datetimeUTC = format.parse(deviceTime);
		} catch (Exception ex) {
			SDLogger.printStackTrace(ex, "DeviceListServiceOutput parse date failed");
		}

		try {
			longitude = Double.parseDouble(hashData.get("lon"));
		} catch (Exception ex) {
			longitude = 0;
		}
		
		try {
			latitude = Double.parseDouble(hashData.get("lat"));
		} catch (Exception ex) {
			latitude = 0;
		}
		
		try {
			x = Double.parseDouble(hashData.get("x"));
		} catch (Exception ex) {
			x = 0;
		}
		
		try {
			y = Double.parseDouble(hashData.get("y"));
		} catch (Exception ex) {
			y = 0;
		}
		
		try {
			speed = Integer.parseInt(hashData.get("speed"));
		} catch (Exception ex) {
			speed = 0;
		}
		
		street = hashData.get("street");
		
		try {
			deviceStatus = Integer.parseInt(hashData.get("device_status"));
		} catch (Exception ex) {
			deviceStatus = 0;
		}
		
		// This is parsed as a long, unlike the int fields; a missing or bad value gives 0.
		try {
			heading = Long.parseLong(hashData.get("heading"));
		} catch (Exception ex) {
			heading = 0;
		}
		
		String tempImmobilize = hashData.get("immobilize");
		// Only the exact lowercase text "true" sets the flag; "TRUE", "1" or a missing entry all
		// give false.
		if("true".equals(tempImmobilize)){
			this.immobilize = true;
		}else{
			this.immobilize = false;
		}
		
		this.vehicleType = hashData.get("vehicle_type");
	}

}
