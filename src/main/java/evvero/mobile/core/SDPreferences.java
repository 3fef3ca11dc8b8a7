/*
 * Reads and writes the app's settings through a lazily created singleton over one private
 * SharedPreferences file. getInstance() takes its context from MainApplication, so it must not run
 * before the application's onCreate. Every setter writes with commit(), which blocks until the
 * change is stored. History settings are a mode string ("quick", "custom" or "yesterday") plus the
 * fields that mode uses: quick hours, or custom start and end dates.
 */
package evvero.mobile.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * The app's settings, kept in one SharedPreferences file across restarts.
 */
public class SDPreferences {

	private static final String PREFERENCES_NAME = "sdpreferences";
	private static final String KEY_USERNAME = "login.username";
	private static final String KEY_PASSWORD = "login.password";
	private static final String KEY_CATEGORY_VERSION = "categoryVersion";
	private static final String KEY_HISTORY_MODE = "history.mode";
	private static final String KEY_HISTORY_START = "history.custom.start";
	private static final String KEY_HISTORY_END = "history.custom.end";
	private static final String KEY_HISTORY_QUICK = "history.quick.hours";
	private static final String KEY_ARM_CAR = "armcar.";

	private static SDPreferences _instance;
	private SharedPreferences _preferences;

	private SDPreferences(Context context) {
		_preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized SDPreferences getInstance() {
		if (_instance == null) {
			_instance = new SDPreferences(MainApplication.getAppContext());
		}
		return _instance;
	}

	public SharedPreferences.Editor createEditor() {
		return _preferences.edit();
	}

	public int getIntForKey(String key, int def) {
		return _preferences.getInt(key, def);
	}

	public void setValueForKey(String key, int value) {
		createEditor().putInt(key, value).commit();
	}

	public int getCategoryVersion() {
		// 0 when no version has been stored yet.
		return getIntForKey(KEY_CATEGORY_VERSION, 0);
	}

	public void setCategoryVersion(int version) {
		setValueForKey(KEY_CATEGORY_VERSION, version);
	}

	public void saveLogin(String username, String password) {
		createEditor().putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password).commit();
	}

	public String getSavedUsername(String def) {
		return _preferences.getString(KEY_USERNAME, def);
	}

	public String getSavedPassword(String def) {
		return _preferences.getString(KEY_PASSWORD, def);
	}

	public String getHistoryMode() {
		// Falls back to "quick" when no mode has been saved.
		return _preferences.getString(KEY_HISTORY_MODE, "quick");
	}

	public Date getCustomModeStartDate() {
		return getDate(KEY_HISTORY_START);
	}

	public Date getCustomModeEndDate() {
		return getDate(KEY_HISTORY_END);
	}

	private Date getDate(String key) {
		// Dates are kept as epoch milliseconds; a missing key reads as -1 and yields null.
		long time = _preferences.getLong(key, -1);
		return time == -1 ? null : new Date(time);
	}

	public int getQuickModeSelection() {
		// Falls back to 6 hours when no quick selection has been saved.
		return getIntForKey(KEY_HISTORY_QUICK, 6);
	}

	/**
	 * The mode and both bounds go in one commit; start and end must be non-null or getTime()
	 * throws.
	 */
	public void setHistoryModeAsCustom(Date start, Date end) {
		createEditor().putString(KEY_HISTORY_MODE, "custom")
				.putLong(KEY_HISTORY_START, start.getTime())
				.putLong(KEY_HISTORY_END, end.getTime()).commit();
	}

	public void setHistoryModeAsQuick(int hours) {
		// Only the mode and hours change; saved custom dates stay as they were.
		createEditor().putString(KEY_HISTORY_MODE, "quick").putInt(KEY_HISTORY_QUICK, hours).commit();
	}

	public void setHistoryYesterday() {
		// Only the mode string changes; quick hours and custom dates are left in place.
		createEditor().putString(KEY_HISTORY_MODE, "yesterday").commit();
	}

	/**
	 * Stored as "longitude;latitude;email;phone"
	 */
	public void setArmCar(int userID, int deviceID, double longitude, double latitude, String email, String phone) {
		// E.g. longitude 12.5 and latitude 41.9 with email e and phone p are stored as
		// "12.5;41.9;e;p"; a null email or phone becomes the text "null".
		String info = Double.toString(longitude) + ";" + Double.toString(latitude) + ";" + email + ";" + phone;
		// The key is "armcar.<userID>.<deviceID>", so each user and device pair holds one entry,
		// and a new call replaces it.
		createEditor().putString(KEY_ARM_CAR + userID + "." + deviceID, info).commit();
	}

	public String getArmCarInfo(int userID, int deviceID, String def) {
		return _preferences.getString(KEY_ARM_CAR + userID + "." + deviceID, def);
	}

	public void removeArmCarInfo(int userID, int deviceID) {
		createEditor().remove(KEY_ARM_CAR + userID + "." + deviceID).commit();
	}
}
