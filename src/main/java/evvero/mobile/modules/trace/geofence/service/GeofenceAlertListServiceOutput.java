/*
 * Reads one geofence-alert record out of the inherited hashData map into typed fields. Numeric
 * fields fall back to 0 on bad input. The "ldt" timestamp is parsed twice with one shared
 * formatter whose time zone is switched between the two parses.
 */
package evvero.mobile.modules.trace.geofence.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import evvero.mobile.core.SDLogger;
import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class GeofenceAlertListServiceOutput extends SDDataOutput {
	private static final long serialVersionUID = 3096440114087107445L;

	public static final SDOutput.Creator<GeofenceAlertListServiceOutput> CREATOR = new SDOutput.Creator<GeofenceAlertListServiceOutput>(
			GeofenceAlertListServiceOutput.class);

	public int geofenceAlertID;
	public String name;
	public String location;
	public Date lastDatetimeLocal;
	public Date lastDatetimeUTC;
	public int lastMKTime;
	public String condition;

	/**
	 * Created on the first populateData call and reused afterwards; its time zone is changed on
	 * every call.
	 */
	private SimpleDateFormat format;

	@Override
	public void populateData() {
		super.populateData();
		try {
			geofenceAlertID = Integer.parseInt(hashData.get("id"));
		} catch (Exception e) {
			geofenceAlertID = 0;
		}
		name = hashData.get("name");
		location = hashData.get("loc");
		if (format == null)
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		// The same "ldt" text is read twice: first as UTC into lastDatetimeLocal, then in the
		// default zone into lastDatetimeUTC. For example, with a default zone of UTC+8, the text
		// 12:00:00 gives 12:00Z as UTC and 04:00Z in the default zone, so the first result is 8
		// hours later.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// A failed parse is only logged, so the field keeps its earlier value, which is null
			// on a new object.
			this.lastDatetimeLocal = format.parse(hashData.get("ldt"));
		} catch (Exception e) {
			SDLogger.printStackTrace(e, "GeofenceAlertListServiceOutput parse date failed");
		}
		// This second parse reads the same text as wall-clock time in the device's default zone.
		format.setTimeZone(TimeZone.getDefault());
		try {
			this.lastDatetimeUTC = format.parse(hashData.get("ldt"));
		} catch (Exception e) {
			SDLogger.printStackTrace(e, "GeofenceAlertListServiceOutput parse date failed");
		}
		try {
			// "lmk" falls back to 0 when it is missing or is not an integer.
			lastMKTime = Integer.parseInt(hashData.get("lmk"));
		} catch (Exception e) {
			lastMKTime = 0;
		}
		condition = hashData.get("cond");
	}

}
