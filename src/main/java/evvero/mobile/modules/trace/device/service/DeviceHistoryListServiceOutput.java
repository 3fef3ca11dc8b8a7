/*
 * Fills one history record from the inherited hashData map in populateData. A numeric field that
 * is missing or not a number becomes 0, and strings are copied as they are. The two timestamps,
 * "date_time" and "date3", are each parsed twice by one shared formatter, first with its zone set
 * to UTC and then to the default zone. A parse failure is logged and leaves that Date at its
 * previous value.
 */
package evvero.mobile.modules.trace.device.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import evvero.mobile.core.SDLogger;
import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class DeviceHistoryListServiceOutput extends SDDataOutput {

	private static final long serialVersionUID = -130544339857171023L;

	public static final SDOutput.Creator<DeviceHistoryListServiceOutput> CREATOR = new SDOutput.Creator<DeviceHistoryListServiceOutput>(DeviceHistoryListServiceOutput.class);
	
	public double x;
	public double y;
	public double longitude;
	public double latitude;
	public Date datetimeLocal;
	public Date datetimeUTC;
	public int speed;
	public String street;
	public int country;
	public String currentUserName;
	public Date cleanDatetimeLocal;
	public Date cleanDatetimeUTC;
	private SimpleDateFormat format;
	
	public DeviceHistoryListServiceOutput() {
		super();
	}
	
	@Override
	public void populateData() {
		super.populateData();

		// Double.parseDouble throws on null as well as on bad text, so a missing key also gives 0.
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
			longitude = Double.parseDouble(hashData.get("lon"));
		} catch (Exception ex) {
			longitude = 0;
		}
		
		try {
			latitude = Double.parseDouble(hashData.get("lat"));
		} catch (Exception ex) {
			latitude = 0;
		}
		
		String deviceTime = hashData.get("date_time");

		if (format == null) {
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		}

		// Each setTimeZone call must come right before its parse, because the one formatter keeps
		// the last zone it was given. With a UTC+2 default, 08:00:00 reads as 08:00 UTC here and
		// 06:00 UTC below.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			datetimeLocal = format.parse(deviceTime);
		} catch (Exception ex) {
			SDLogger.printStackTrace(ex, "DeviceHistoryListServiceOutput parse date failed");
		}

		format.setTimeZone(TimeZone.getDefault());
		try {
			datetimeUTC = format.parse(deviceTime);
		} catch (Exception ex) {
			SDLogger.printStackTrace(ex, "DeviceHistoryListServiceOutput parse date failed");
		}

		try {
			speed = Integer.parseInt(hashData.get("speed"));
		} catch (Exception ex) {
			speed = 0;
		}
		
		street = hashData.get("street");

		currentUserName = hashData.get("current_username");
		
		try {
			country = Integer.parseInt(hashData.get("country"));
		} catch (Exception ex) {
			country = 0;
		}
		
		// This resets the zone to UTC because the previous parse left the formatter on the default
		// zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			cleanDatetimeLocal = format.parse(hashData.get("date3"));
		} catch (Exception ex) {
			SDLogger.printStackTrace(ex, "DeviceHistoryListServiceOutput parse date failed");
		}

		format.setTimeZone(TimeZone.getDefault());
		try {
			cleanDatetimeUTC = format.parse(hashData.get("date3"));
		} catch (Exception ex) {
			SDLogger.printStackTrace(ex, "DeviceHistoryListServiceOutput parse date failed");
		}
		
	}

}
