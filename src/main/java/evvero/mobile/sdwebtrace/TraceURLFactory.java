/*
 * Builds request URL strings for the tracking portal and a second geo API host, logs each one
 * through SDLogger and returns it for the caller to fetch. Free text goes through encode, while
 * integers and doubles are appended with Java's default string conversion. Dates are written in
 * UTC by a formatter created inside each call. The SMS-style methods build a command text, add a
 * digest from MD5Tools.md5 taken over its data part, and send the whole text encoded as one text
 * parameter. The methods keep no state of their own; they read only saved credentials, the shared
 * data provider and the clock.
 */
package evvero.mobile.sdwebtrace;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import evvero.mobile.core.SDLogger;
import evvero.mobile.core.SDPreferences;
import evvero.mobile.core.security.MD5Tools;

public class TraceURLFactory {
	/**
	 * Base for the portal endpoints; methods that target the geo API host or the image path write
	 * out their own full URLs instead.
	 */
	public static final String API_URL = "http://www.fleet-portal.example/webtrace_mobile/";
	
	/**
	 * Encodes in form style with UTF-8, so a space becomes "+" and "&" becomes "%26", and user
	 * text cannot split the query. If the encoder throws, the caught exception leaves the result
	 * as an empty string. UTF-8 is a charset every Java platform must support.
	 */
	public static String encode(String target)
	{
		String retVal= "";
		try
		{
			retVal = URLEncoder.encode(target, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{ 
		}
		return retVal;
	}
	
	public static String createURLLogin(String username, String password)
	{
		String retVal = API_URL + "main/login?"; 
		retVal += "username="    + encode(username);
		// The log line below cuts the URL at the last "&userpassword=". Because the username is
		// encoded, any "&" in it becomes %26, so that last match is always this parameter.
		retVal += "&userpassword=" + encode(password);
		
		// the password parameter is kept out of the log
		SDLogger.info("Login URL: " + retVal.substring(0, retVal.lastIndexOf("&userpassword=")));
		return retVal;
	}
	
	public static String createURLLogout()
	{
		String retVal = API_URL + "main/logout"; 
		
		SDLogger.info("Logout URL: " + retVal);
		return retVal;
	}
	
	
	public static String createURLProfileUserInfo()
	{
		String retVal = API_URL + "user/getUserProfileData"; 
		
		SDLogger.info("User Profile URL: " + retVal);
		return retVal;
	}
	
	public static String createURLProfileUserEditInfo(	String company_name, 
														String country,
														String address, 
														String postal_code,
														String office_phone,
														String mobile_phone,
														String email,
														int map_id, 
														double lon, 
														double lat, 
														double xx, 
														double yy )
	{
		// Text fields are encoded, but map_id and the coordinates are appended raw. Doubles use
		// Double.toString, so 103.85 is sent as "103.85" while 0.0001 is sent as "1.0E-4".
		String retVal = API_URL + "user/setUserProfileData?"; 
		retVal += "company_name=" + encode(company_name);
		retVal += "&country=" + encode(country);
		retVal += "&address=" + encode(address);
		retVal += "&postal_code=" + encode(postal_code);
		retVal += "&office_phone=" + encode(office_phone);
		retVal += "&mobile_phone=" + encode(mobile_phone);
		retVal += "&email=" + encode(email);
		retVal += "&map_id=" + map_id;
		retVal += "&lon=" + lon;
		retVal += "&lat=" + lat;
		retVal += "&xx=" + xx;
		retVal += "&yy=" + yy;
		
		SDLogger.info("Edit User Profile URL: " + retVal);
		return retVal;
	}
	
	public static String createURLBillingUserInfo(int userID)
	{
		// The user ID is appended unencoded to a full geo API URL rather than one built on
		// API_URL.
		String retVal = "http://www.geo-api.example/api/?mode=webtrace&act=payment_view&no_cache=1&output=xml&user_id="
				+ userID; 
		
		SDLogger.info("User Billing URL: " + retVal);
		return retVal;
	}
	
	public static String createURLDeviceList(String sort_by, String search_key)
	{
		String retVal = API_URL + "device/getDeviceList?";
		
		// Both values are encoded, so a search key "a b" is sent as "a+b".
		retVal += "sortby=" + encode(sort_by);
		retVal += "&searchkey=" + encode(search_key);
		
		SDLogger.info("Device List URL: " + retVal);
		return retVal;
	}
	
	public static String createURLDeviceHistoryList(int device_id, Date from, Date to, int gps_dist, int interval )
	{
		// Dates are rendered as year-month-day-hour-minute-second joined by hyphens in UTC, so
		// 14:05:09 UTC ends in "14-05-09". Locale.ENGLISH keeps the digits ASCII whatever the
		// device locale is. Because a new formatter is made per call, no SimpleDateFormat instance
		// is shared between calls.
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC")); 
		
		String retVal = API_URL + "device/getHistoryList?";
		
		retVal += "dev_id=" + device_id;
		retVal += "&datetime1=" + sdf.format(from);
		retVal += "&datetime2=" + sdf.format(to);
		retVal += "&gps_dist=" + gps_dist;
		retVal += "&interval=" + interval;
		
		SDLogger.info("Device History List URL: " + retVal);
		return retVal;
	}
	
	public static String createURLDeviceHistoryStatusList(int device_id, int connection_id, Date from, Date to, int gps_dist, int interval )
	{
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC")); 
		
		String retVal = API_URL + "device/getHistoryStatusList?";
		
		retVal += "dev_id=" + device_id;
		retVal += "&con_id=" + connection_id;
		retVal += "&datetime1=" + sdf.format(from);
		retVal += "&datetime2=" + sdf.format(to);
		retVal += "&gps_dist=" + gps_dist;
		retVal += "&interval=" + interval;
		// linelist is fixed at 1, which is concatenated as the text "1".
		retVal += "&linelist=" + 1;
		
		SDLogger.info("Device History Status List URL: " + retVal);
		return retVal;
	}
	
	public static String createURLDeviceHistoryLineList(int device_id, Date from, Date to, int gps_dist )
	{
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC")); 
		
		// Takes the same device, date and distance parameters as the history list, but has no
		// interval parameter.
		String retVal = API_URL + "device/getHistoryLineList?";
		
		retVal += "dev_id=" + device_id;
		retVal += "&datetime1=" + sdf.format(from);
		retVal += "&datetime2=" + sdf.format(to);
		retVal += "&gps_dist=" + gps_dist;
		
		SDLogger.info("Device History Line List URL: " + retVal);
		return retVal;
	}
	
	public static String createURLGeofenceList()
	{
		// Both overloads request type=full; this one has no device filter, while the other appends
		// device_id unencoded.
		String retVal = API_URL + "geofence/getGeofenceList?type=full";
		
		SDLogger.info("Geofence List URL: " + retVal);
		return retVal;
	}
	
	public static String createURLGeofenceList(int deviceID)
	{
		String retVal = API_URL + "geofence/getGeofenceList?type=full&device_id=" + deviceID;
		
		SDLogger.info("Geofence List URL: " + retVal);
		return retVal;
	}
	
	public static String createURLGeofenceAlertList(String searchKey, String sortBy, String isLogAlerttime)
	{
		String retVal = API_URL + "geofence/getGeofenceAlertList?";
		
		retVal += "searchkey=" + encode(searchKey);
		retVal += "&sortby=" + encode(sortBy);
		// isLogAlerttime is passed as a String and sent encoded as given, unlike the boolean flags
		// that other methods here convert themselves.
		retVal += "&log_alerttime=" + encode(isLogAlerttime);
		
		SDLogger.info("Geofence Alert List URL: " + retVal);
		return retVal;
	}
	
	public static String createURLGeofenceAdd(int deviceID, String geofenceName, Date startDate, Date endDate,
			boolean isSmsAlert, String phoneNumber, String actionName, double longitude, double latitude, int radius)
	{
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC")); 
		
		// The flag becomes the literal text "true" or "false" for sms_alert.
		String isSmsAlertStr;
		if(isSmsAlert)
			isSmsAlertStr="true";
		else
			isSmsAlertStr="false";
		
		String retVal = API_URL + "geofence/addGeofence?";
		// This overload sends center_lonlat_range_meter with ctr_lon and ctr_lat. The postal
		// overload sends center_postal_range_meter with a postal parameter in their place; every
		// other field is the same and in the same order.
		retVal += "type=center_lonlat_range_meter";
		retVal += "&device_id=" + deviceID;
		retVal += "&geofence_zone_name=" + encode(geofenceName);
		retVal += "&datetime1=" + sdf.format(startDate);
		retVal += "&datetime2=" + sdf.format(endDate);
		retVal += "&sms_alert=" + isSmsAlertStr;
		retVal += "&phone_no=" + encode(phoneNumber);
		retVal += "&action_name=" + encode(actionName);
		retVal += "&ctr_lon=" + longitude;
		retVal += "&ctr_lat=" + latitude;
		retVal += "&radius=" + radius;
		
		SDLogger.info("Geofence Alert List URL: " + retVal);
		return retVal;
	}
	
	public static String createURLGeofenceAdd(int deviceID, String geofenceName, Date startDate, Date endDate,
			boolean isSmsAlert, String phoneNumber, String actionName, String postal, int radius)
	{
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC")); 
		
		String isSmsAlertStr;
		if(isSmsAlert)
			isSmsAlertStr="true";
		else
			isSmsAlertStr="false";
		
		String retVal = API_URL + "geofence/addGeofence?";
		retVal += "type=center_postal_range_meter";
		retVal += "&device_id=" + deviceID;
		retVal += "&geofence_zone_name=" + encode(geofenceName);
		retVal += "&datetime1=" + sdf.format(startDate);
		retVal += "&datetime2=" + sdf.format(endDate);
		retVal += "&sms_alert=" + isSmsAlertStr;
		retVal += "&phone_no=" + encode(phoneNumber);
		retVal += "&action_name=" + encode(actionName);
		retVal += "&postal=" + encode(postal);
		retVal += "&radius=" + radius;
		
		SDLogger.info("Geofence Alert List URL: " + retVal);
		return retVal;
	}
	
	public static String createURLGeofenceEdit(int deviceID, int editGeofenceID, String geofenceName, Date startDate, Date endDate,
			boolean isSmsAlert, String phoneNumber, String actionName, double longitude, double latitude, int radius)
	{
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC")); 
		
		String isSmsAlertStr;
		if(isSmsAlert)
			isSmsAlertStr="true";
		else
			isSmsAlertStr="false";
		
		// Matches the lon/lat add URL except for the endpoint and the added geofence_id.
		String retVal = API_URL + "geofence/editGeofence?";
		retVal += "type=center_lonlat_range_meter";
		retVal += "&device_id=" + deviceID;
		retVal += "&geofence_id=" + editGeofenceID;
		retVal += "&geofence_zone_name=" + encode(geofenceName);
		retVal += "&datetime1=" + sdf.format(startDate);
		retVal += "&datetime2=" + sdf.format(endDate);
		retVal += "&sms_alert=" + isSmsAlertStr;
		retVal += "&phone_no=" + encode(phoneNumber);
		retVal += "&action_name=" + encode(actionName);
		retVal += "&ctr_lon=" + longitude;
		retVal += "&ctr_lat=" + latitude;
		retVal += "&radius=" + radius;
		
		SDLogger.info("Geofence Alert List URL: " + retVal);
		return retVal;
	}
	
	public static String createURLGeofenceDelete(int geofenceID)
	{
		String retVal = API_URL + "geofence/delGeofence?geofence_id=" + geofenceID;
		
		SDLogger.info("Delete Geofence URL: " + retVal);
		return retVal;
	}
	
	public static String createURLGeofenceDeleteSmsApi(int deviceID, int userID)
	{
		// The text is "WEBTRACE DISARM " + data + " " + digest, and the digest covers the fixed
		// prefix below plus the data part only. For deviceID 12 and userID 34 the data is "12 34",
		// and the digest is taken over "SD SMS to disarm | DISARM 12 34".
		String messageText = "WEBTRACE DISARM ";
		String dataString = deviceID + " ";
		dataString+=userID;
		messageText+=dataString;
		
		String md5OriginalString = "SD SMS to disarm | DISARM ";
		String md5String = MD5Tools.md5(md5OriginalString + dataString);
		messageText += " " + md5String;
		// The full text, including spaces and digest, is encoded into the single text parameter.
		String retVal = "http://www.geo-api.example/api/?mode=sms&act=receive_sms&no_cache=1&no_log=1&output=xml&text=" + encode(messageText);
		
		SDLogger.info("Delete Geofence SMS API URL: " + retVal);
		return retVal;
	}
	
	public static String createURLGeofenceAddSmsApi(int deviceID, int userID, String phoneNumber, String email, int radius, double longitude, double latitude)
	{
		String messageText = "WEBTRACE ARM ";
		// The data part reads "lon,lat radius deviceID userID email phone". The digest is computed
		// over exactly this string, so any change to order, separators or number format changes
		// it. email and phoneNumber are joined raw and encoded only later as part of the whole
		// text; a null value appears as the text "null".
		String dataString = longitude + ",";
		dataString+=latitude + " ";
		dataString+= radius + " ";
		dataString+= deviceID + " ";
		dataString+= userID + " ";
		dataString+= email + " ";
		dataString+= phoneNumber;
		messageText+=dataString;
		
		String md5OriginalString = "SD SMS to arm | ARM ";
		String md5String = MD5Tools.md5(md5OriginalString + dataString);
		messageText += " " + md5String;
		
		// The saved username and password come from SDPreferences, with "" when nothing is saved.
		// Unlike the other SMS URLs, this one carries them as extra parameters.
		SDPreferences sdpref =SDPreferences.getInstance();
		String usrNm=sdpref.getSavedUsername("");
		String usrPwd=sdpref.getSavedPassword("");
		
		String retVal = "http://www.geo-api.example/api/?mode=sms&act=receive_sms&no_cache=1&no_log=1&output=xml&text=" + encode(messageText)
							+ "&username=" + encode(usrNm)
							+ "&userpassword=" + encode(usrPwd);
		// the password parameter is kept out of the log
		SDLogger.info("Add Geofence SMS API URL: " + retVal.substring(0, retVal.lastIndexOf("&userpassword=")));
		return retVal;
	}
	
	public static String createURLStopCarSmsApi(int deviceID, int userID, String mobilePhone)
	{
		
		// Seconds since the epoch are added to the data part and so to the digest. Calls in
		// different seconds therefore produce different texts, even for the same device, user and
		// phone.
		Long tsLong = System.currentTimeMillis()/1000;
		String ts = tsLong.toString();
		String messageText = "WEBTRACE STOP ";
		String dataString = deviceID + " ";
		dataString+= userID + " ";
		dataString+= mobilePhone + " ";
		dataString+=ts;
		messageText+=dataString;
		
		String md5OriginalString = "SD SMS to stop | ";
		String md5String = MD5Tools.md5(md5OriginalString + dataString);
		messageText += " " + md5String;
		String retVal = "http://www.geo-api.example/api/?mode=sms&act=receive_sms&no_cache=1&no_log=1&output=xml&text=" + encode(messageText);
		
		SDLogger.info("Stop Car SMS API URL: " + retVal);
		return retVal;
	}
	
	public static String createURLStartCarSmsApi(int deviceID, int userID, String mobilePhone)
	{
		
		Long tsLong = System.currentTimeMillis()/1000;
		String ts = tsLong.toString();
		// Same layout as the stop text; only the command word and the digest prefix differ.
		String messageText = "WEBTRACE START ";
		String dataString = deviceID + " ";
		dataString+= userID + " ";
		dataString+= mobilePhone + " ";
		dataString+=ts;
		messageText+=dataString;
		
		String md5OriginalString = "SD SMS to start | ";
		String md5String = MD5Tools.md5(md5OriginalString + dataString);
		
		messageText += " " + md5String;
		String retVal = "http://www.geo-api.example/api/?mode=sms&act=receive_sms&no_cache=1&no_log=1&output=xml&text=" + encode(messageText);
		
		SDLogger.info("Start Car SMS API URL: " + retVal);
		return retVal;
	}
	
	/**
	 * Builds the same text as createURLGeofenceDeleteSmsApi, but unencoded and without a URL, and
	 * it takes the device and user IDs from TraceSharedDataProvider instead of arguments. The two
	 * methods must be kept in step.
	 */
	public static String generateDisArmCarSMSText()
	{
		 String messageText = "WEBTRACE DISARM ";
		 
		 TraceSharedDataProvider dataProvider=TraceSharedDataProvider.defaultDataProvider();
		 int deviceID=dataProvider.selectedMenuDeviceID;
		 int userID=dataProvider.userID;
		 
		String dataString = deviceID + " ";
		dataString+=userID;
		messageText+=dataString;
		
		String md5OriginalString = "SD SMS to disarm | DISARM ";
		String md5String = MD5Tools.md5(md5OriginalString + dataString);
		
		messageText += " " + md5String;
		
		return messageText;
	}
	
	public static String createURLDeviceSettingsInfoApi(int deviceID, int userId)
	{
		String retVal = "http://www.geo-api.example/api/?mode=webtrace&act=device_settings&output=xml&no_cache=1&device_id="
				+ deviceID + "&user_id=" + userId;
		
		SDLogger.info("Device Settings Info API URL: " + retVal);
		return retVal;
	}
	
	public static String createURLSaveDeviceSettingsApi(	int deviceID, 
															String towingEmail,
															String towingSMS, 
															int speedingLimit,
															String speedEmail,
															String speedSMS,
															boolean towingSettingsEmail,
															boolean towingSettingsSMS,
															boolean speedingSettingsEmail, 
															boolean speedingSettingsSMS, 
															int userId) 
	{
		// Each boolean flag is sent as 1 or 0: it starts at 0 and is set to 1 only when true.
		int towingSettingsEmailInt, towingSettingsSMSInt, speedingSettingsEmailInt, speedingSettingsSMSInt;
		
		towingSettingsEmailInt = 0;
		towingSettingsSMSInt = 0;
		speedingSettingsEmailInt = 0;
		speedingSettingsSMSInt = 0;
		
		if (towingSettingsEmail) 
			towingSettingsEmailInt = 1;
	
		if (towingSettingsSMS) 
			towingSettingsSMSInt = 1;
		
		if (speedingSettingsEmail)
			speedingSettingsEmailInt = 1;
		
		if (speedingSettingsSMS)
			speedingSettingsSMSInt = 1;
		
		// The four contact fields are encoded; deviceID, speedingLimit and userId go in as plain
		// integers.
		String retVal = "http://www.geo-api.example/api/?mode=webtrace&act=set_device_settings&output=xml&no_cache=1&device_id="
				+ deviceID
				+ "&towing_email=" + encode(towingEmail) 
				+ "&towing_sms=" + encode(towingSMS)
				+ "&speeding_limit=" + speedingLimit
				+ "&speeding_email=" + encode(speedEmail)
				+ "&speeding_sms="  + encode(speedSMS)
				+ "&towing_settings_email=" + towingSettingsEmailInt 
				+ "&towing_settings_sms=" + towingSettingsSMSInt
				+ "&speeding_settings_email=" + speedingSettingsEmailInt 
				+ "&speeding_settings_sms=" + speedingSettingsSMSInt 
				+ "&user_id=" + userId;
		
		SDLogger.info("Save Device Settings API URL: " + retVal);
		return retVal;
	}
	
	public static String createURLDeviceImmobilizeStatus(int[] devId) throws Exception 
	{
		// An empty array throws here; a null array fails on length with a NullPointerException.
		if (devId.length == 0) 
			throw new Exception("array of device Id can't be empty");

		StringBuilder sb = new StringBuilder();
		// Joins the IDs with a trailing comma that is then dropped, so {5, 7} gives "5,7", which
		// is sent encoded as "5%2C7".
		for (int id : devId) 
			sb = sb.append(id).append(',');
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		else 
			throw new Exception("array of device Id can't be empty");

		String retVal = "http://www.geo-api.example/api/?mode=webtrace&act=is_immobilize&output=xml&no_cache=1&device_id="	+ encode(sb.toString());
		
		SDLogger.info("Device Settings Info API URL: " + retVal);
		return retVal;
	}
	
	
	public static String createURLWebtraceVersion(String currentVersion) throws Exception 
	{
		// Rejects an empty version string; otherwise the value is sent encoded as app_ver. A null
		// value fails on length().
		if (currentVersion.length() == 0) 
			throw new Exception("array of device Id can't be empty");
		
		String retVal = "http://www.geo-api.example/api/?mode=version&act=detail&os=android&output=xml&no_cache=1&app_id=YOUR_APP_ID&app_ver="	+ encode(currentVersion);
		
		SDLogger.info("Device Settings Info API URL: " + retVal);
		return retVal;
	}
	
	public static String createURLWebtraceUserSettings(String user_id)
	{
		// Here user_id is a String and is encoded, while the other user_id parameters in this
		// class are raw integers.
		String retVal = "http://www.geo-api.example/api/?mode=webtrace&act=user_settings&output=xml&no_cache=1&user_id="	+ encode(user_id);
		
		SDLogger.info("User Settings Info API URL: " + retVal);
		return retVal;
	}
	
	
	public static String createURLVehicleIcon(String vehicle_type, int vehicle_status)
	{
		// Prepends the dashboard image directory to the file name, so type "car" with status 2
		// gives ".../dashboard/car_moving_m.png".
		return "http://www.fleet-portal.example/img/webtrace/dashboard/" + createURLVehicleIconName(vehicle_type,vehicle_status);
	}

	public static String createURLVehicleIconName(String vehicle_type, int vehicle_status)
	{
		// The name is the vehicle type plus a suffix; a null type yields a name that begins with
		// "null", through string concatenation.
		String iconName = vehicle_type;
		// status 2 and 3 show the moving icon, 4 and 5 the offline icon, anything else the stopped icon
		switch(vehicle_status)
		{
		case 2:
		case 3:
			iconName += "_moving_m.png";
			break;
			
		case 4:
		case 5:
			iconName += "_offline_m.png";
			break;
		
		default:
			iconName += "_stop_m.png";
		}
		return iconName;
	}
}
