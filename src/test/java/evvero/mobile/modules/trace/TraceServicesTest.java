/*
 * Tests the trace module's server services against the fleet server test support, which is reset
 * before each test. Each test builds a service around its input, runs it through fetch, and reads
 * either the first child of the response or walks all of its childs. Tests that change server
 * state check the change by reading it back through the matching read service. The settings and
 * profile tests then write the earlier values back so other tests see the seeded data. The history
 * line test parses a hand-built string locally and makes no server call.
 */
package evvero.mobile.modules.trace;

import static evvero.mobile.FleetServerSupport.USER_ID;
import static evvero.mobile.FleetServerSupport.fetch;
import static evvero.mobile.FleetServerSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.core.MainApplication;
import evvero.mobile.modules.trace.device.service.DeviceHistoryLineListServiceOutput;
import evvero.mobile.modules.trace.device.service.DeviceImmobilizeStatusService;
import evvero.mobile.modules.trace.device.service.DeviceImmobilizeStatusServiceInput;
import evvero.mobile.modules.trace.devicesettings.service.DeviceSettingsInfoService;
import evvero.mobile.modules.trace.devicesettings.service.DeviceSettingsInfoServiceInput;
import evvero.mobile.modules.trace.devicesettings.service.DeviceSettingsInfoServiceOutput;
import evvero.mobile.modules.trace.devicesettings.service.SaveDeviceSettingsService;
import evvero.mobile.modules.trace.devicesettings.service.SaveDeviceSettingsServiceInput;
import evvero.mobile.modules.trace.geofence.service.GeofenceAddService;
import evvero.mobile.modules.trace.geofence.service.GeofenceAddServiceInput;
import evvero.mobile.modules.trace.geofence.service.GeofenceAddServiceOutput;
import evvero.mobile.modules.trace.geofence.service.GeofenceDeleteService;
import evvero.mobile.modules.trace.geofence.service.GeofenceDeleteServiceInput;
import evvero.mobile.modules.trace.geofence.service.GeofenceListService;
import evvero.mobile.modules.trace.geofence.service.GeofenceListServiceInput;
import evvero.mobile.modules.trace.geofence.service.GeofenceListServiceOutput;
import evvero.mobile.modules.trace.geofence.service.GeofenceSmsApiDeleteService;
import evvero.mobile.modules.trace.geofence.service.GeofenceSmsApiDeleteServiceInput;
import evvero.mobile.modules.trace.profile.service.BillingUserService;
import evvero.mobile.modules.trace.profile.service.BillingUserServiceInput;
import evvero.mobile.modules.trace.profile.service.BillingUserServiceOutput;
import evvero.mobile.modules.trace.profile.service.ProfileUserEditService;
import evvero.mobile.modules.trace.profile.service.ProfileUserEditServiceInput;
import evvero.mobile.modules.trace.profile.service.ProfileUserService;
import evvero.mobile.modules.trace.profile.service.ProfileUserServiceInput;
import evvero.mobile.modules.trace.profile.service.ProfileUserServiceOutput;
import evvero.mobile.modules.trace.profile.service.UserSettingsService;
import evvero.mobile.modules.trace.profile.service.UserSettingsServiceInput;
import evvero.mobile.modules.trace.stopcar.service.StartCarService;
import evvero.mobile.modules.trace.stopcar.service.StartCarServiceInput;
import evvero.mobile.modules.trace.stopcar.service.StopCarService;
import evvero.mobile.modules.trace.stopcar.service.StopCarServiceInput;

/**
 * Robolectric runs these tests with MainApplication as the application, so services have an
 * Android context without a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class TraceServicesTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so no test depends on state left behind by another.
		FleetServerSupport.reset();
	}

	@Test
	public void geofenceAddedIsListedUntilDeleted() throws Exception {
		login();
		Date now = new Date();
		// Adds a zone for device 102 that is valid from now until one day later (86,400,000 ms).
		// The radius is 200, and 103.85 is the value read back as longitude below. The boolean and
		// the two empty strings are passed as they stand.
		GeofenceAddServiceOutput added = fetch(new GeofenceAddService(new GeofenceAddServiceInput(102, "Test zone", now,
				new Date(now.getTime() + 86400000L), false, "", "", 103.85, 1.29, 200))).getChildAtIndex(0);
		assertTrue(added.result);

		// findGeofence returns null when the id is absent, so a missing zone fails the name
		// assertion with a NullPointerException.
		GeofenceListServiceOutput listed = findGeofence(added.geofenceID);
		assertEquals("Test zone", listed.geofenceName);
		assertEquals(200, listed.radius);
		assertEquals(103.85, listed.longitude, 1e-9);

		// The delete result is not asserted; the null lookup on the next line is what proves the
		// zone left the list.
		fetch(new GeofenceDeleteService(new GeofenceDeleteServiceInput(added.geofenceID)));
		assertEquals(null, findGeofence(added.geofenceID));
	}

	/**
	 * Fetches the whole zone list for device 102 on every call and scans it linearly, returning
	 * the first match or null. It therefore finds only zones added to device 102.
	 */
	private static GeofenceListServiceOutput findGeofence(int id) throws Exception {
		for (GeofenceListServiceOutput geofence : fetch(new GeofenceListService(new GeofenceListServiceInput(102))).childs) {
			if (geofence.geofenceID == id) return geofence;
		}
		return null;
	}

	@Test
	public void deviceSettingsSavedAreReadBack() throws Exception {
		// Keeps the current settings so they can be written back at the end.
		DeviceSettingsInfoServiceOutput before = readSettings();
		// Arguments in order are device 102, towing email, towing SMS number, speeding limit 85,
		// speeding email, an empty speeding SMS, four flags and the user. The assertion below maps
		// the flags true, false, false, true onto towingSettingEmail, towingSettingSms,
		// speedingSettingEmail and speedingSettingSms.
		assertTrue(fetch(new SaveDeviceSettingsService(new SaveDeviceSettingsServiceInput(102, "tow@fleet.example",
				"+6590000001", 85, "speed@fleet.example", "", true, false, false, true, USER_ID))).getChildAtIndex(0).result);

		DeviceSettingsInfoServiceOutput after = readSettings();
		assertEquals("tow@fleet.example", after.towingEmail);
		assertEquals("+6590000001", after.towingSms);
		assertEquals(85, after.speedingLimit);
		assertTrue(after.towingSettingEmail && !after.towingSettingSms && !after.speedingSettingEmail && after.speedingSettingSms);

		// Writes the saved values back field by field. The result is not checked.
		fetch(new SaveDeviceSettingsService(new SaveDeviceSettingsServiceInput(102, before.towingEmail, before.towingSms,
				before.speedingLimit, before.speedingEmail, before.speedingSms, before.towingSettingEmail,
				before.towingSettingSms, before.speedingSettingEmail, before.speedingSettingSms, USER_ID)));
	}

	private static DeviceSettingsInfoServiceOutput readSettings() throws Exception {
		// Reads the settings of device 102 as seen by the test user.
		return fetch(new DeviceSettingsInfoService(new DeviceSettingsInfoServiceInput(102, USER_ID))).getChildAtIndex(0);
	}

	@Test
	public void profileEditedIsReadBackAlongWithBillingAndSettings() throws Exception {
		login();
		ProfileUserServiceOutput before = readProfile();
		// The server is expected to return the test user with its seeded mobile number.
		assertEquals(USER_ID, before.userID);
		assertEquals("+6591234567", before.mobilePhone);
		// Changes only the email, checks it is read back, then restores the original email.
		assertTrue(editProfile(before, "new@fleet.example"));
		assertEquals("new@fleet.example", readProfile().email);
		assertTrue(editProfile(before, before.email));

		// Billing and user settings are checked against the seeded values: Monthly mode, amount
		// 120 and a refresh rate of 30000 ms. The user settings input takes the user ID as a
		// string.
		BillingUserServiceOutput billing = fetch(new BillingUserService(new BillingUserServiceInput(USER_ID))).getChildAtIndex(0);
		assertEquals("Monthly", billing.paymentMode);
		assertNotNull(billing.startDateLocal);
		assertNotNull(billing.endDateLocal);
		assertEquals(120, billing.amount);
		assertEquals(30000, fetch(new UserSettingsService(new UserSettingsServiceInput(String.valueOf(USER_ID))))
				.getChildAtIndex(0).refreshRateMillis);
	}

	private static ProfileUserServiceOutput readProfile() throws Exception {
		return fetch(new ProfileUserService(new ProfileUserServiceInput())).getChildAtIndex(0);
	}

	/**
	 * The edit service takes the full profile, so every field except email is copied unchanged
	 * from p. The method returns the service's result flag.
	 */
	private static boolean editProfile(ProfileUserServiceOutput p, String email) throws Exception {
		return fetch(new ProfileUserEditService(new ProfileUserEditServiceInput(p.companyName, p.country, p.address,
				p.postalCode, p.officePhone, p.mobilePhone, email, p.mapID, p.longitude, p.latitude,
				p.x, p.y))).getChildAtIndex(0).result;
	}

	@Test
	public void disarmIsRefusedWithAWrongSignature() throws Exception {
		// The anonymous subclass rewrites only the trailing run of 32 lowercase hex digits in the
		// real URL into a fixed wrong value. If the URL did not end in such a run, replaceAll
		// would leave it unchanged and the refusal assertion would fail.
		GeofenceSmsApiDeleteServiceInput forged = new GeofenceSmsApiDeleteServiceInput(101, USER_ID) {
			@Override
			public String getURL() {
				return super.getURL().replaceAll("[0-9a-f]{32}$", "0123456789abcdef0123456789abcdef");
			}
		};
		// The same request without the rewrite must then succeed, which shows the refusal comes
		// from the signature and not from device 101 or the user.
		assertFalse(fetch(new GeofenceSmsApiDeleteService(forged)).getChildAtIndex(0).result);
		assertTrue(fetch(new GeofenceSmsApiDeleteService(new GeofenceSmsApiDeleteServiceInput(101, USER_ID)))
				.getChildAtIndex(0).result);
	}

	@Test
	public void stoppedCarShowsAsStoppedUntilStarted() throws Exception {
		// Stopping device 101 must set its immobilize status to 1, and starting it must set the
		// status back to 0.
		assertTrue(fetch(new StopCarService(new StopCarServiceInput(101, USER_ID, "+6591234567"))).getChildAtIndex(0).result);
		assertEquals(1, immobilizeStatus(101));
		assertTrue(fetch(new StartCarService(new StartCarServiceInput(101, USER_ID, "+6591234567"))).getChildAtIndex(0).result);
		assertEquals(0, immobilizeStatus(101));
	}

	@Test
	public void historyLineKeepsItsPointsAroundAMissingNumber() {
		DeviceHistoryLineListServiceOutput line = new DeviceHistoryLineListServiceOutput();
		// Records are separated by "->" and fields by commas. The third field is longitude and the
		// fifth is speed. The second record has an empty longitude; the third has an empty speed
		// and an empty seventh field.
		line.hashData.put("data", "1,2,103.80,1.29,40,Road A,65,2024-01-01 10:00:00,demo"
				+ "->3,4,,1.30,35,Road B,65,2024-01-01 10:01:00,demo"
				+ "->5,6,103.82,1.31,,Road C,,2024-01-01 10:02:00,demo");
		line.populateData();
		assertEquals(2, line.lines.size()); // the point without a longitude is left out
		// The remaining second line is the third record: longitude 103.82, with its empty speed
		// parsed as 0.
		assertEquals(103.82, line.lines.get(1).longitude, 1e-9);
		assertEquals(0, line.lines.get(1).speed);
	}

	/**
	 * The status service takes an array of device IDs; a one-element array is sent and the first
	 * child is read.
	 */
	private static int immobilizeStatus(int deviceID) throws Exception {
		return fetch(new DeviceImmobilizeStatusService(new DeviceImmobilizeStatusServiceInput(new int[] { deviceID })))
				.getChildAtIndex(0).immobilize;
	}
}
