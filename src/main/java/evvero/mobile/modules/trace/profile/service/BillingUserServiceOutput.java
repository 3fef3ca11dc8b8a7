/*
 * One billing record. After hashData has been filled from a response or a Parcel, populateData
 * copies payment_mode and parses start_date, end_date and amount into typed fields.
 */
package evvero.mobile.modules.trace.profile.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import evvero.mobile.core.SDLogger;
import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class BillingUserServiceOutput extends SDDataOutput {

	private static final long serialVersionUID = -6287710394372203316L;

	public static final SDOutput.Creator<BillingUserServiceOutput> CREATOR = new SDOutput.Creator<BillingUserServiceOutput>(
			BillingUserServiceOutput.class);

	public String paymentMode;
	public Date startDateLocal;
	public Date endDateLocal;
	public int amount;

	@Override
	public void populateData() {
		super.populateData();
		paymentMode = hashData.get("payment_mode");
		// Dates are read as UTC wall-clock text in "yyyy-MM-dd HH:mm:ss", so the Date holds that
		// UTC instant whatever the device time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// A missing key (null) or malformed text is logged and leaves the field as it was,
			// which is null on a new record.
			startDateLocal = format.parse(hashData.get("start_date"));
		} catch (Exception e) {
			SDLogger.printStackTrace(e, "BillingUserServiceOutput parse start date failed");
		}
		try {
			endDateLocal = format.parse(hashData.get("end_date"));
		} catch (Exception e) {
			SDLogger.printStackTrace(e, "BillingUserServiceOutput parse end date failed");
		}
		try {
			// A missing or non-numeric amount, such as "12.50", becomes 0.
			amount = Integer.parseInt(hashData.get("amount"));
		} catch (Exception e) {
			amount = 0;
		}
	}
}
