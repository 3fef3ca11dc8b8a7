/*
 * Keeps the trace module's shared profile and device data for the app. It fetches that data from
 * remote services, caches it through TraceDBProvider and SDPreferences, and pushes results to
 * registered listeners. One lazily created instance is shared, and every cache key and database
 * call is scoped by the public userID field, which this code reads but never sets. Each profile or
 * device fetch first calls abort on the TryLoginService that wrapped the previous fetch. The
 * service callbacks then write the public fields and call the notify methods. Device refreshes can
 * repeat on a timer whose ticks are posted back through a Handler.
 */
package evvero.mobile.sdwebtrace;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import evvero.mobile.core.SDAsyncTask;
import evvero.mobile.core.SDLogger;
import evvero.mobile.core.SDPreferences;
import evvero.mobile.modules.trace.device.service.DeviceListService;
import evvero.mobile.modules.trace.device.service.DeviceListServiceInput;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.modules.trace.profile.service.ProfileUserEditService;
import evvero.mobile.modules.trace.profile.service.ProfileUserEditServiceInput;
import evvero.mobile.modules.trace.profile.service.ProfileUserEditServiceOutput;
import evvero.mobile.modules.trace.profile.service.ProfileUserService;
import evvero.mobile.modules.trace.profile.service.ProfileUserServiceInput;
import evvero.mobile.modules.trace.profile.service.ProfileUserServiceOutput;
import evvero.mobile.service.SDHttpServiceOutput;

public class TraceSharedDataProvider {

	/**
	 * Prefix of the stored selected-device preference; the full key appends ".uid" and the user
	 * id, so userID 7 gives "Trace.data.device.selectedid.uid7".
	 */
	private static final String TRACE_KEY_SELECTED_DEVICE_ID = "Trace.data.device.selectedid";
	/**
	 * Created on first use by defaultDataProvider.
	 */
	private static TraceSharedDataProvider instance;
	
	private ProfileUserService profileService;
	private ProfileUserEditService profileEditService;
	/**
	 * Wrapper around the latest profileService, kept so the next request or abortProfileInfoUpdate
	 * can call abort on it.
	 */
	private TryLoginService profileTryLoginService;
	
	private DeviceListService deviceService;
	/**
	 * Wrapper around the latest deviceService, kept so the next device request or
	 * abortDeviceInfoUpdate can call abort on it.
	 */
	private TryLoginService deviceTryLoginService;
	
	private TraceDBProvider traceDB;
	private SDPreferences preferences;
	
	public ProfileUserServiceOutput profileInfo;
	public ArrayList<DeviceListServiceOutput> deviceInfoList;
	public DeviceListServiceOutput currentDeviceInfo;
	
	public int userID;
	/**
	 * Holds -2 after preloadCacheData when no selection was ever saved for this user.
	 */
	public int selectedMenuDeviceID;
	public int smsLimit;
	
	private ArrayList<ProfileInfoListener> profileListeners;
	private ArrayList<DeviceInfoListener> deviceListeners;
	
	/**
	 * Read and replaced only while holding mDeviceTimerLock; null means no periodic refresh is
	 * scheduled.
	 */
	private Timer deviceTimer;
	private Object mDeviceTimerLock = new Object();

	public TraceSharedDataProvider(Context context) {
		traceDB = new TraceDBProvider(context);
		preferences = SDPreferences.getInstance();
		deviceListeners = new ArrayList<TraceSharedDataProvider.DeviceInfoListener>();
		profileListeners = new ArrayList<TraceSharedDataProvider.ProfileInfoListener>();
	}
	
	/**
	 * Synchronized on the class, so concurrent first calls build only one instance; it is bound to
	 * the application context, not to any activity.
	 */
	public static synchronized TraceSharedDataProvider defaultDataProvider() {
		if(instance == null)
			instance = new TraceSharedDataProvider(SDApplication.getAppContext());
		return instance;
	}
	
	// ===========================================
	// Core Profile User Handler
	// ===========================================
	public void requestProfileInfoUpdate() {
		// Aborts the previous fetch before profileService and its wrapper are replaced, so only
		// the newest wrapper stays reachable.
		abortProfileInfoUpdate();
		ProfileUserServiceInput inputPData = new ProfileUserServiceInput();
		profileService = new ProfileUserService(inputPData) {
			@Override
			public void onSuccess(SDHttpServiceOutput<ProfileUserServiceOutput> output) {
				// Only the first child is used; a response with no children is reported as an
				// error rather than clearing profileInfo.
				if(output.getChildSize() > 0) {
					profileInfo = output.getChildAtIndex(0);
					notifyProfileInfoUpdate();
				} else {
					notifyProfileInfoError();
				}
			}
			
			@Override
			public void onFailed(Exception exc) {
				notifyProfileInfoError();
			}
		};
		profileTryLoginService = new TryLoginService(profileService);
		profileService.executeAsync();
	}
	
	/**
	 * Sends the current profileInfo fields back to the server, so profileInfo must already be
	 * loaded or this throws a NullPointerException; a null postal code is sent as an empty string.
	 */
	public void requestEditProfileInfo() {
		abortProfileInfoUpdate();
		ProfileUserEditServiceInput inputPEData = new ProfileUserEditServiceInput(
				profileInfo.companyName, 
				profileInfo.country, 
				profileInfo.address, 
				(profileInfo.postalCode == null ? "" : profileInfo.postalCode), 
				profileInfo.officePhone, 
				profileInfo.mobilePhone, 
				profileInfo.email, 
				profileInfo.mapID, 
				profileInfo.longitude, 
				profileInfo.latitude, 
				profileInfo.x, 
				profileInfo.y
		);
		profileEditService = new ProfileUserEditService(inputPEData) {
			@Override
			public void onSuccess(SDHttpServiceOutput<ProfileUserEditServiceOutput> output) {
				if(output.getChildSize() > 0) {
					ProfileUserEditServiceOutput data = output.getChildAtIndex(0);
					// On success profileInfo is not replaced, so notifyProfileInfoUpdate caches
					// and broadcasts the locally edited values.
					if(data.result)
						notifyProfileInfoUpdate();
					else
						notifyProfileInfoError();
				} else {
					notifyProfileInfoError();
				}
			}
			
			@Override
			public void onFailed(Exception exc) {
				notifyProfileInfoError();
			}
		};
		profileEditService.executeAsync();
	}
	
	public void abortProfileInfoUpdate() {
		if(profileTryLoginService != null)
			profileTryLoginService.abort();
	}
	
	// ===========================================
	// Core Device List Handler
	// ===========================================
	public void requestDeviceInfoUpdateWithTimer(long period) {
		// Cancel-and-replace runs under the lock so it cannot interleave with
		// abortDeviceInfoUpdateTimer or isDeviceInfoUpdateTimerAlive.
		synchronized (mDeviceTimerLock) {
			// Cancel to avoid multiple timer item
			if(deviceTimer != null) {
				deviceTimer.cancel();
				deviceTimer = null;
			}
			// Start Timer Refresh
			final Handler handler = new Handler();
			// A daemon timer with initial delay 0, so the first refresh fires at once and then
			// every period milliseconds.
			deviceTimer = new Timer(true);
			deviceTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							requestDeviceInfoUpdate();
						}	
					});
				}
			}, 0, period);
		}
	}
	
	public void abortDeviceInfoUpdateTimer() {
		synchronized (mDeviceTimerLock) {
			if(deviceTimer != null) {
				deviceTimer.cancel();
				deviceTimer = null;
			}
		}
	}
	
	public boolean isDeviceInfoUpdateTimerAlive() {
		synchronized (mDeviceTimerLock) {
			return (deviceTimer != null);
		}
	}
	
	public void requestDeviceInfoUpdate() {
		abortDeviceInfoUpdate();
		DeviceListServiceInput deviceServiceInputData = new DeviceListServiceInput("device_name", "");
		deviceService = new DeviceListService(deviceServiceInputData) {
			@Override
			public void onSuccess(SDHttpServiceOutput<DeviceListServiceOutput> output) {
				SDLogger.debug("requestDeviceInfoUpdate onSuccess");
				// The whole list is replaced by the response's children, with no filtering.
				deviceInfoList = output.childs;
				notifyDeviceInfoUpdate();
			}
			@Override
			public void onFailed(Exception exc) {
				SDLogger.debug("requestDeviceInfoUpdate onFailed");
				notifyDeviceInfoError();
			}
			
			// Aborts are only logged, so listeners hear nothing about a request that was
			// superseded.
			@Override
			public void onAborted(Exception exc) {
				SDLogger.debug("requestDeviceInfoUpdate onAborted");
			}
			
			@Override
			public void onProgress(int percent) {
				SDLogger.debug("requestDeviceInfoUpdate onProgress");
			}
		};
		deviceTryLoginService = new TryLoginService(deviceService);
		deviceService.executeAsync();
	}
	
	public void abortDeviceInfoUpdate() {
		if(deviceTryLoginService != null)
			deviceTryLoginService.abort();
	}
	
	// ===========================================
	// Data Store Handler
	// ===========================================
	public void notifyProfileInfoUpdate() {
		// Save Profile Data into Cache
		traceDB.saveProfileInfo(userID, profileInfo);
		// Callback Subscriber
		for(ProfileInfoListener listener : profileListeners)
			if(listener != null)
				listener.onReceiveProfileUpdate(this, profileInfo);
	}
	
	/**
	 * On errors the cached profile is left untouched; listeners are only told that the request
	 * failed.
	 */
	public void notifyProfileInfoError() {
		for(ProfileInfoListener listener : profileListeners)
			if(listener != null)
				listener.onReceiveProfileError(this);
	}
	
	/**
	 * The database write runs on a background task while listeners are called right away with the
	 * same list reference, so they may run before the cache is written.
	 */
	public void notifyDeviceInfoUpdate() {
		// Save Device Data into Cache in Another Thread
		new SDAsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				traceDB.saveDeviceInfoList(userID, deviceInfoList);
				return null;
			}
			
		}.executeTask();
		// Callback Subscriber
		for(DeviceInfoListener listener : deviceListeners)
			if(listener != null)
				listener.onReceiveDeviceUpdate(this, deviceInfoList);
	}
	
	public void notifyDeviceInfoError() {
		for(DeviceInfoListener listener : deviceListeners)
			if(listener != null)
				listener.onReceiveDeviceError(this);
	}
	
	// ===========================================
	// Subscribe Notification Handler
	// ===========================================
	public void subscribeProfileUpdate(ProfileInfoListener listener) {
		// Unlike subscribeDeviceUpdate, this does not check for duplicates, so a listener added
		// twice is notified twice per event.
		synchronized (profileListeners) {
			profileListeners.add(listener);
		}	
	}
	
	public void unsubscribeProfileUpdate(ProfileInfoListener listener) {
		synchronized (profileListeners) {
			profileListeners.remove(listener);
		}
	}
	
	public void subscribeDeviceUpdate(DeviceInfoListener listener) {
		synchronized (deviceListeners) {
			// Duplicates are detected with equals, so re-subscribing the same listener has no
			// effect.
			if(!deviceListeners.contains(listener))
				deviceListeners.add(listener);
		}
	}
	
	public void unsubscribeDeviceUpdate(DeviceInfoListener listener) {
		synchronized (deviceListeners) {
			deviceListeners.remove(listener);
		}
	}
	
	/**
	 * Restores this user's saved selection, profile and device list from local storage; only
	 * device listeners are notified, and profile listeners are not called here.
	 */
	public void preloadCacheData() {
		// Get Selected Menu from List
		selectedMenuDeviceID = preferences.getIntForKey(TRACE_KEY_SELECTED_DEVICE_ID + ".uid" + userID, -2);
		// Get Profile Data from Cache
		profileInfo = traceDB.retrieveProfileInfo(userID);
		// Get Device List from Cache
		deviceInfoList = traceDB.retrieveDeviceInfoList(userID);
		// Callback Subscriber
		for(DeviceInfoListener listener : deviceListeners)
			if(listener != null)
				listener.onReceiveDeviceUpdate(this, deviceInfoList);
	}
	
	public void saveLastSelectedDeviceID() {
		preferences.setValueForKey(TRACE_KEY_SELECTED_DEVICE_ID + ".uid" + userID, selectedMenuDeviceID);
	}
	
	/**
	 * Returns the name of the first device whose id matches selectedMenuDeviceID, or an empty
	 * string if none matches. It iterates deviceInfoList, so that list must be non-null.
	 */
	public String getLastSelectedDeviceName() {
		String selectedDeviceName = "";
		for(DeviceListServiceOutput output : deviceInfoList)
			if(output.deviceID == selectedMenuDeviceID) {
				selectedDeviceName = output.name;
				break;
			}
		return selectedDeviceName;
	}
	
	/**
	 * The limit is stored per selected device and user; the smsLimit field is not read or written
	 * here.
	 */
	public boolean updateDeviceSmsLimit(int smsLimit) {
		return traceDB.saveDeviceSmsLimit(selectedMenuDeviceID, userID, smsLimit);
	}
	
	public int getDeviceSmsLimit() {
		return traceDB.retrieveSmsLimit(selectedMenuDeviceID, userID);
	}
	
	// ===========================================
	// Interface Callback Definition
	// ===========================================
	public interface DeviceInfoListener {
		/**
		 * Called with the fresh list after a successful fetch and with the cached list from
		 * preloadCacheData.
		 */
		public void onReceiveDeviceUpdate(TraceSharedDataProvider dataProvider, ArrayList<DeviceListServiceOutput> deviceInfoList);
		public void onReceiveDeviceError(TraceSharedDataProvider dataProvider);
	}
	
	public interface ProfileInfoListener {
		/**
		 * Called after a successful fetch or edit; the profile passed is the provider's current
		 * profileInfo.
		 */
		public void onReceiveProfileUpdate(TraceSharedDataProvider dataProvider, ProfileUserServiceOutput profileInfo);
		public void onReceiveProfileError(TraceSharedDataProvider dataProvider);
	}

}
