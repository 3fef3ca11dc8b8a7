/*
 * Profile edit request. It holds every editable profile value and passes all twelve to
 * TraceURLFactory.createURLProfileUserEditInfo in constructor order each time getURL is called.
 * The fields are public, so a change after construction shows up in the next URL.
 */
package evvero.mobile.modules.trace.profile.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class ProfileUserEditServiceInput extends SDHttpServiceInput {

	public String companyName;
	public String country;
	public String address;
	public String postalCode;
	public String officePhone;
	public String mobilePhone;
	public String email;
	/**
	 * These have the same names and types as in ProfileUserServiceOutput, which reads them from
	 * map_id, lon, lat, x and y, so a fetched profile's values can be passed straight back.
	 */
	public int mapID;
	public double longitude;
	public double latitude;
	public double x;
	public double y;

	public ProfileUserEditServiceInput(String companyName, String country, String address, String postalCode,
			String officePhone, String mobilePhone, String email, int mapID, double longitude, double latitude,
			double x, double y) {
		this.companyName = companyName;
		this.country = country;
		this.address = address;
		this.postalCode = postalCode;
		this.officePhone = officePhone;
		this.mobilePhone = mobilePhone;
		this.email = email;
		this.mapID = mapID;
		this.longitude = longitude;
		this.latitude = latitude;
		this.x = x;
		this.y = y;
	}

	@Override
	public String getURL() {
		return TraceURLFactory.createURLProfileUserEditInfo(companyName, country, address, postalCode, officePhone,
				mobilePhone, email, mapID, longitude, latitude, x, y);
	}
}
