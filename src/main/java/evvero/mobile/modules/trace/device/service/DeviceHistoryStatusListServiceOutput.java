/*
 * Reads one status record from the inherited hashData map. The "datetime" text is parsed twice by
 * a reused formatter, first in UTC and then in the default zone, and the comma-separated "status"
 * text becomes an int array. A failed date parse is logged and leaves that Date unchanged.
 */
package evvero.mobile.modules.trace.device.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import evvero.mobile.core.SDLogger;
import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class DeviceHistoryStatusListServiceOutput extends SDDataOutput {

	private static final long serialVersionUID = -5398492119878881423L;

	public static final SDOutput.Creator<DeviceHistoryStatusListServiceOutput> CREATOR = new SDOutput.Creator<DeviceHistoryStatusListServiceOutput>(DeviceHistoryStatusListServiceOutput.class);
	
	public Date datetimeLocal;
	public Date datetimeUTC;
	public int[] statusList;
	private SimpleDateFormat format;
	
	public DeviceHistoryStatusListServiceOutput() {
		super();
	}

	@Override
	public void populateData() {
		super.populateData();

		String deviceTime = hashData.get("datetime");
		
		if (format == null) {
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		}

		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			datetimeLocal = format.parse(deviceTime);
		} catch (Exception ex) {
			SDLogger.printStackTrace(ex, "DeviceHistoryStatusListServiceOutput parse date failed");
		}

		format.setTimeZone(TimeZone.getDefault());
		try {
			datetimeUTC = format.parse(deviceTime);
		} catch (Exception ex) {
			SDLogger.printStackTrace(ex, "DeviceHistoryStatusListServiceOutput parse date failed");
		}
		
		String engineStatus = hashData.get("status");
		// Without a status entry, statusList keeps its earlier value, which is null on a fresh
		// object.
		if (engineStatus != null) {			
			// String.split drops trailing empty strings, so "1,2,," gives two entries. A
			// non-numeric entry becomes 0, so "1,x,3" gives [1, 0, 3].
			String[] engineStatusArray = engineStatus.split(",");
			if (engineStatusArray != null) {
				int[] engineStatusIntArray = new int[engineStatusArray.length];
				for (int i = 0; i<engineStatusArray.length; i++) {
					try {
						engineStatusIntArray[i] = Integer.parseInt(engineStatusArray[i]);
					} catch (Exception ex) {
						engineStatusIntArray[i] = 0;
					}
				}
				statusList = engineStatusIntArray;
			}
			else {
				statusList = null;
			}
		}
	}

}
