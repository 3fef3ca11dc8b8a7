/*
 * Turns a device-settings reply into typed notification settings. populateData fills them from the
 * base class's hashData string map. Text entries are copied as they are. Both numeric limits fall
 * back to zero when missing or malformed. Each flag is true only when its entry is exactly "1".
 */
package evvero.mobile.modules.trace.devicesettings.service;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class DeviceSettingsInfoServiceOutput
		extends SDDataOutput {
	
	private static final long serialVersionUID = -7399407243193843970L;
	
	public String towingEmail;
	public String towingSms;
	public int speedingLimit;
	public String speedingEmail;
	public String speedingSms;
	public int smsLimit;
	public boolean towingSettingEmail;
	public boolean towingSettingSms;
	public boolean speedingSettingEmail;
	public boolean speedingSettingSms;

	public static final SDOutput.Creator<DeviceSettingsInfoServiceOutput> CREATOR = new SDOutput.Creator<DeviceSettingsInfoServiceOutput>(
			DeviceSettingsInfoServiceOutput.class);
	
	@Override
	public void populateData() {
		// Must run first, so hashData holds the parsed reply before any field below reads it.
		super.populateData();
		this.towingEmail = hashData
				.get("towing_email");
		this.towingSms = hashData.get("towing_sms");
		// Integer.parseInt throws on null or non-numeric text, so the catch maps those cases to 0;
		// for example "80" gives 80, while "80km" or a missing key gives 0.
		try {
			this.speedingLimit = Integer
					.parseInt(hashData
							.get("speeding_limit"));
		} catch (Exception e) {
			this.speedingLimit = 0;
		}
		this.speedingEmail = hashData
				.get("speeding_email");
		this.speedingSms = hashData
				.get("speeding_sms");
		// Same fallback as speedingLimit: an absent or non-numeric "sms_limit" becomes 0.
		try {
			this.smsLimit = Integer
					.parseInt(hashData
							.get("sms_limit"));
		} catch (Exception e) {
			this.smsLimit = 0;
		}
		// Only the exact string "1" sets the flag, so null, "0" or "true" all leave it false; the
		// three checks below follow the same rule.
		if ("1".equals(hashData
				.get("towing_settings_email"))) {
			this.towingSettingEmail = true;
		} else {
			this.towingSettingEmail = false;
		}
		if ("1".equals(hashData
				.get("towing_settings_sms"))) {
			this.towingSettingSms = true;
		} else {
			this.towingSettingSms = false;
		}
		if ("1".equals(hashData
				.get("speeding_settings_email"))) {
			this.speedingSettingEmail = true;
		} else {
			this.speedingSettingEmail = false;
		}
		if ("1".equals(hashData
				.get("speeding_settings_sms"))) {
			this.speedingSettingSms = true;
		} else {
			this.speedingSettingSms = false;
		}

	}
}
