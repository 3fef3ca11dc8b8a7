/*
 * Checks under Robolectric that TraceDBProvider keeps device lists, profiles and SMS limits apart
 * by user ID. Each save replaces that user's earlier entry, and a read of something never stored
 * gives null for a list or 0 for a limit.
 */
package evvero.mobile.sdwebtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import evvero.mobile.core.MainApplication;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.modules.trace.profile.service.ProfileUserServiceOutput;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class TraceDBProviderTest {

	/**
	 * Only ID, name and longitude vary between rows; latitude, local time and the immobilize flag
	 * are fixed, so each of those columns can still be checked after a round trip.
	 */
	static DeviceListServiceOutput device(int id, String name, double longitude) {
		DeviceListServiceOutput device = new DeviceListServiceOutput();
		device.deviceID = id;
		device.name = name;
		device.longitude = longitude;
		device.latitude = 1.29;
		device.datetimeLocal = new Date(1700000000000L);
		device.immobilize = true;
		return device;
	}

	@Test
	public void devicesProfileAndSmsLimitAreKeptPerUser() {
		TraceDBProvider db = new TraceDBProvider(RuntimeEnvironment.getApplication());
		// A user with nothing saved gives null, not an empty list.
		assertNull(db.retrieveDeviceInfoList(1001));

		assertTrue(db.saveDeviceInfoList(1001, Arrays.asList(device(1, "SGX 1234 A", 103.8), device(2, "YM 5678 B", 103.9))));
		assertTrue(db.saveDeviceInfoList(1002, Arrays.asList(device(3, "GBA 9012 C", 104.0))));
		ArrayList<DeviceListServiceOutput> devices = db.retrieveDeviceInfoList(1001);
		assertEquals(2, devices.size());
		// The order of the retrieved rows is not asserted, so the row is picked by its ID rather
		// than by its position.
		DeviceListServiceOutput second = devices.get(0).deviceID == 2 ? devices.get(0) : devices.get(1);
		assertEquals("YM 5678 B", second.name);
		// A delta of 0 demands that the double comes back exactly as it was saved.
		assertEquals(103.9, second.longitude, 0);
		assertEquals(1700000000000L, second.datetimeLocal.getTime());
		assertTrue(second.immobilize);

		// A second save for 1001 must replace both earlier rows, so the size drops from 2 to 1,
		// while user 1002's row stays untouched.
		db.saveDeviceInfoList(1001, Arrays.asList(device(2, "YM 5678 B", 103.95)));
		assertEquals(1, db.retrieveDeviceInfoList(1001).size());
		assertEquals(103.95, db.retrieveDeviceInfoList(1001).get(0).longitude, 0);
		assertEquals(1, db.retrieveDeviceInfoList(1002).size());

		ProfileUserServiceOutput profile = new ProfileUserServiceOutput();
		profile.username = "demo";
		profile.mobilePhone = "+6591234567";
		profile.longitude = 103.8073;
		assertTrue(db.saveProfileInfo(1001, profile));
		profile.mobilePhone = "+6590000000";
		assertTrue(db.saveProfileInfo(1001, profile));
		ProfileUserServiceOutput saved = db.retrieveProfileInfo(1001);
		// userID is never set on the profile object, so it must come from the key passed to
		// saveProfileInfo.
		assertEquals(1001, saved.userID);
		assertEquals("demo", saved.username);
		assertEquals("+6590000000", saved.mobilePhone);
		assertEquals(103.8073, saved.longitude, 0);

		assertTrue(db.saveDeviceSmsLimit(101, 1001, 20));
		assertTrue(db.saveDeviceSmsLimit(101, 1001, 5));
		assertEquals(5, db.retrieveSmsLimit(101, 1001));
		// A device with no stored limit reads as 0.
		assertEquals(0, db.retrieveSmsLimit(102, 1001));
	}
}
