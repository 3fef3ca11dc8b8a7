/*
 * Builds geo API query URLs for country lists, state lists and app version checks. Each asks for
 * XML with no_cache=1 and is logged through SDLogger.info before it is returned. Text parameters
 * are URL-encoded as UTF-8, and numbers are appended directly.
 */
package evvero.mobile.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import evvero.mobile.core.SDLogger;

/**
 * URLs of the generic geo API (country/state lists, application version).
 */
public class URLFactory {
	public static final String API_URL = "http://www.geo-api.example/api/";

	public static String createURLCountryList(int categoryVersion) {
		String retVal = API_URL + "?mode=geo&act=country_list&output=xml&no_cache=1&vercat=" + categoryVersion;
		SDLogger.info("Country List URL: " + retVal);
		return retVal;
	}

	public static String createURLStateList(String countryCode, int categoryVersion) {
		String retVal = API_URL + "?mode=geo&act=state_list&output=xml&no_cache=1&country=" + encode(countryCode)
				+ "&vercat=" + categoryVersion;
		SDLogger.info("State List URL: " + retVal);
		return retVal;
	}

	public static String createURLAPIVersion(String applicationName, int applicationVersion) {
		String retVal = API_URL + "?mode=version&act=detail&os=android&output=xml&no_cache=1&app_id=" + encode(applicationName)
				+ "&app_ver=" + applicationVersion;
		SDLogger.info("API Version URL: " + retVal);
		return retVal;
	}

	private static String encode(String value) {
		try {
			// A null value encodes as empty, so a null country gives "country=&vercat=" followed
			// by the version; spaces become "+", as in "New+York".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
