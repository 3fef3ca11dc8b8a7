/*
 * Profile record. populateData maps response keys such as user_id, company_name, map_id, lon and
 * lat onto fields. Strings are copied as they are; numbers are parsed, with 0 for anything
 * unparsable.
 */
package evvero.mobile.modules.trace.profile.service;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class ProfileUserServiceOutput extends SDDataOutput {

	private static final long serialVersionUID = 4712903362581772391L;

	public static final SDOutput.Creator<ProfileUserServiceOutput> CREATOR = new SDOutput.Creator<ProfileUserServiceOutput>(
			ProfileUserServiceOutput.class);

	public int userID;
	public String username;
	public String companyName;
	public String country;
	public String address;
	public String postalCode;
	public String officePhone;
	public String mobilePhone;
	public String email;
	public int mapID;
	public double longitude;
	public double latitude;
	public double x;
	public double y;

	@Override
	public void populateData() {
		super.populateData();
		try {
			// A missing or non-numeric user_id gives 0 instead of an exception.
			userID = Integer.parseInt(hashData.get("user_id"));
		} catch (Exception e) {
			userID = 0;
		}
		// String fields are null when their key is absent from the record.
		username = hashData.get("username");
		companyName = hashData.get("company_name");
		country = hashData.get("country");
		address = hashData.get("address");
		postalCode = hashData.get("postal_code");
		officePhone = hashData.get("office_phone");
		mobilePhone = hashData.get("mobile_phone");
		email = hashData.get("email");
		try {
			mapID = Integer.parseInt(hashData.get("map_id"));
		} catch (Exception e) {
			mapID = 0;
		}
		// A missing "lon" hands null to parseDouble, whose exception is caught, so longitude
		// becomes 0.0.
		longitude = parseDouble(hashData.get("lon"));
		latitude = parseDouble(hashData.get("lat"));
		x = parseDouble(hashData.get("x"));
		y = parseDouble(hashData.get("y"));
	}

	/**
	 * Any parse failure, including a null value, yields 0; text like "NaN" parses to NaN and is
	 * kept.
	 */
	private static double parseDouble(String value) {
		try {
			return Double.parseDouble(value);
		} catch (Exception e) {
			return 0;
		}
	}
}
