/*
 * Holds every notification setting to save for one device and user. getURL encodes all of them
 * into the request URL through TraceURLFactory, so the whole save travels as URL parameters. The
 * URL is built from the public fields as they stand when getURL runs.
 */
package evvero.mobile.modules.trace.devicesettings.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class SaveDeviceSettingsServiceInput
		extends SDHttpServiceInput {
	public int deviceID;
	public String towingEmail;
	public String towingSms;
	public int speedingLimit;
	public String speedingEmail;
	public String speedingSms;
	public boolean towingSettingsEmail;
	public boolean towingSettingsSms;
	public boolean speedingSettingsEmail;
	public boolean speedingSettingsSms;
	public int userId;

	/**
	 * Fields stay at zero, null or false until they are assigned directly.
	 */
	public SaveDeviceSettingsServiceInput() {
		super();
	}

	/**
	 * Arguments come in the same order getURL passes them to TraceURLFactory. Several share a
	 * type, such as towingEmail and towingSms or the four flags, so swapping two would still
	 * compile.
	 */
	public SaveDeviceSettingsServiceInput(
			int deviceID, String towingEmail,
			String towingSms, int speedingLimit,
			String speedingEmail,
			String speedingSms,
			boolean towingSettingsEmail,
			boolean towingSettingsSms,
			boolean speedingSettingsEmail,
			boolean speedingSettingsSms,
			int userId) {
		this.deviceID = deviceID;
		this.towingEmail = towingEmail;
		this.towingSms = towingSms;
		this.speedingLimit = speedingLimit;
		this.speedingEmail = speedingEmail;
		this.speedingSms = speedingSms;
		this.towingSettingsEmail = towingSettingsEmail;
		this.towingSettingsSms = towingSettingsSms;
		this.speedingSettingsEmail = speedingSettingsEmail;
		this.speedingSettingsSms = speedingSettingsSms;
		this.userId = userId;
	}

	/**
	 * Built fresh on each call, so field changes made after construction reach the request.
	 */
	@Override
	public String getURL() {
		return TraceURLFactory
				.createURLSaveDeviceSettingsApi(
						deviceID,
						towingEmail,
						towingSms,
						speedingLimit,
						speedingEmail,
						speedingSms,
						towingSettingsEmail,
						towingSettingsSms,
						speedingSettingsEmail,
						speedingSettingsSms,
						userId);
	}

}
