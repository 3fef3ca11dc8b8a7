/*
 * Turns one response into a list of track points. populateData reads the "data" entry, splits it
 * on "->" into points and splits each point on commas into nine positional fields. A point is
 * dropped if it has fewer than nine fields or if any of its first four fields is not a number. A
 * bad speed or country becomes 0, and a bad time is logged and leaves that Date null. One date
 * formatter is created lazily and reused, and its time zone is switched before each parse.
 */
package evvero.mobile.modules.trace.device.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import evvero.mobile.core.SDLogger;
import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class DeviceHistoryLineListServiceOutput extends SDDataOutput {

	private static final long serialVersionUID = -800256591163150118L;

	public static final SDOutput.Creator<DeviceHistoryLineListServiceOutput> CREATOR = new SDOutput.Creator<DeviceHistoryLineListServiceOutput>(DeviceHistoryLineListServiceOutput.class);
	
	public ArrayList<Line> lines = new ArrayList<Line>();
	/**
	 * Created on the first populateData call and kept afterwards; it parses in whatever zone the
	 * last setTimeZone call left it in.
	 */
	private SimpleDateFormat format;
	
	public DeviceHistoryLineListServiceOutput() {
		super();
	}
	
	@Override
	public void populateData() {
		super.populateData();

		if (format == null) {
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		}
				
		String[] lineArray = hashData.get("data").split("->");
		Line lineComponentLine;
		for(String lineComponentString : lineArray){
			// The limit of -1 keeps trailing empty fields, so "1,2,3,4,0,,0,t," still gives nine
			// fields, with an empty street and an empty username.
			String[] lineComponentStringArray = lineComponentString.split(",",-1);
			// Any fields after the ninth are ignored.
			if (lineComponentStringArray.length >= 9) {
				lineComponentLine = new Line();
				try {
					lineComponentLine.x = Double.parseDouble(lineComponentStringArray[0]);
					lineComponentLine.y = Double.parseDouble(lineComponentStringArray[1]);
					lineComponentLine.longitude = Double.parseDouble(lineComponentStringArray[2]);
					lineComponentLine.latitude = Double.parseDouble(lineComponentStringArray[3]);
				} catch (Exception ex) {
					// a point without a position is left out, the rest of the line is kept
					continue;
				}
				try {
					lineComponentLine.speed = Integer.parseInt(lineComponentStringArray[4]);
				} catch (Exception ex) {
					lineComponentLine.speed = 0;
				}
				lineComponentLine.street = lineComponentStringArray[5];
				try {
					lineComponentLine.country = Integer.parseInt(lineComponentStringArray[6]);
				} catch (Exception ex) {
					lineComponentLine.country = 0;
				}
				lineComponentLine.username = lineComponentStringArray[8];
				
				// The same text is parsed twice, first as UTC and then in the default zone. With a
				// UTC+2 default, 12:00:00 gives 12:00 UTC here and 10:00 UTC below.
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					lineComponentLine.datetimeLocal = format.parse(lineComponentStringArray[7]);
				} catch (Exception ex) {
					SDLogger.printStackTrace(ex, "DeviceHistoryLineListServiceOutput parse date failed");
				}
				
				format.setTimeZone(TimeZone.getDefault());
				try {
					lineComponentLine.datetimeUTC = format.parse(lineComponentStringArray[7]);
				} catch (Exception ex) {
					SDLogger.printStackTrace(ex, "DeviceHistoryLineListServiceOutput parse date failed");
				}

				lines.add(lineComponentLine);
			}
		}
		
	}

	public static class Line {
		public double x;
		public double y;
		public double longitude;
		public double latitude;
		public Date datetimeLocal;
		public Date datetimeUTC;
		public int speed;
		public String street;
		public int country;
		public String username;
	}
}
