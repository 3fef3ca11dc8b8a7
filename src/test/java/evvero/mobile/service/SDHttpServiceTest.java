/*
 * Runs the HTTP services against the local fleet server through the FleetServerSupport helpers.
 * fetch returns a service's parsed output. listen gives a Call whose output, failure, aborted and
 * ended fields the tests read after executeAsync. The tests cover login, the 003 missing-session
 * error and the retry through TryLoginService, bounds of a history range, reuse of a saved
 * response body, and abort.
 */
package evvero.mobile.service;

import static evvero.mobile.FleetServerSupport.fetch;
import static evvero.mobile.FleetServerSupport.listen;
import static evvero.mobile.FleetServerSupport.login;
import static evvero.mobile.FleetServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.FleetServerSupport.Call;
import evvero.mobile.core.MainApplication;
import evvero.mobile.core.SDPreferences;
import evvero.mobile.modules.trace.device.service.DeviceHistoryListService;
import evvero.mobile.modules.trace.device.service.DeviceHistoryListServiceInput;
import evvero.mobile.modules.trace.device.service.DeviceHistoryListServiceOutput;
import evvero.mobile.modules.trace.device.service.DeviceListService;
import evvero.mobile.modules.trace.device.service.DeviceListServiceInput;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.modules.trace.login.service.LoginService;
import evvero.mobile.modules.trace.login.service.LoginServiceInput;
import evvero.mobile.modules.trace.login.service.LoginServiceOutput;
import evvero.mobile.sdwebtrace.TryLoginService;
import evvero.mobile.service.statelist.StateListService;
import evvero.mobile.service.statelist.StateListServiceInput;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class SDHttpServiceTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test so each one starts from FleetServerSupport's reset state rather
		// than what an earlier test left behind.
		FleetServerSupport.reset();
	}

	@Test
	public void loginAcceptsOnlyTheRightPassword() throws Exception {
		// A wrong password still gives a dataset row, with a false result flag, rather than an
		// exception.
		LoginServiceOutput wrong = fetch(new LoginService(new LoginServiceInput("demo", "wrong"))).getChildAtIndex(0);
		assertFalse(wrong.result);
		LoginServiceOutput right = fetch(new LoginService(new LoginServiceInput("demo", "demo1234"))).getChildAtIndex(0);
		assertTrue(right.result);
		assertEquals(1001, right.userID);
	}

	@Test
	public void callWithoutSessionGets003ThenTryLoginLogsInAndReplays() throws Exception {
		DeviceListService service = new DeviceListService(new DeviceListServiceInput("device_name", ""));
		Call<DeviceListServiceOutput> call = listen(service);
		service.executeAsync();
		waitFor(call::ended);
		assertNull(call.output);
		// With no session cookie the server answers with error code 003, which reaches the
		// listener as an SDDatasetErrorFoundException instead of an output.
		assertEquals("003", ((SDDatasetErrorFoundException) call.failure).errorOutput.code);

		// Credentials are stored first so that the re-login started by the 003 answer has
		// something to log in with.
		SDPreferences.getInstance().saveLogin("demo", "demo1234");
		service = new DeviceListService(new DeviceListServiceInput("device_name", ""));
		call = listen(service);
		// The new instance is not kept; constructing it must be enough to attach the retry to this
		// service.
		new TryLoginService(service);
		service.executeAsync();

		// Blocks until the replayed request delivers its output.
		call.await();
		assertEquals(3, call.output.getChildSize());
		DeviceListServiceOutput car = call.output.getChildAtIndex(1);
		assertEquals(101, car.deviceID);
		assertEquals("SGX 1234 A", car.name);
		assertEquals(103.8, car.longitude, 0.2);
		assertTrue(car.immobilize);
		assertEquals("car", car.vehicleType);
		assertTrue(Math.abs(car.datetimeLocal.getTime() - System.currentTimeMillis()) < 3600000);

		// the session cookie of that login is sent again
		assertEquals(3, fetch(new DeviceListService(new DeviceListServiceInput("device_name", ""))).getChildSize());
	}

	@Test
	public void failedOrAbortedReLoginReachesTheCaller() throws Exception {
		// With a wrong stored password the re-login fails, and that failure must reach the
		// original listener rather than leave the call hanging.
		SDPreferences.getInstance().saveLogin("demo", "wrong");
		DeviceListService service = new DeviceListService(new DeviceListServiceInput("device_name", ""));
		Call<DeviceListServiceOutput> call = listen(service);
		new TryLoginService(service);
		service.executeAsync();
		waitFor(call::ended);
		assertNotNull(call.failure);

		SDPreferences.getInstance().saveLogin("demo", "demo1234");
		DeviceListService replayed = new DeviceListService(new DeviceListServiceInput("device_name", ""));
		Call<DeviceListServiceOutput> aborted = listen(replayed);
		TryLoginService tryLogin = new TryLoginService(replayed);
		// Reflection reads TryLoginService's private loginService field to learn when the re-login
		// request exists, so that abort is called while that request is in flight.
		Field login = TryLoginService.class.getDeclaredField("loginService");
		login.setAccessible(true);
		replayed.executeAsync();
		waitFor(() -> { try { return login.get(tryLogin) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
		tryLogin.abort();
		waitFor(aborted::ended);
		// Aborting TryLoginService during its login must end the original call as aborted.
		assertTrue(aborted.aborted);
	}

	@Test
	public void historyRangeReturnsOnlyItsOwnPoints() throws Exception {
		login();
		long now = System.currentTimeMillis();
		// A one-hour window that ends one hour ago.
		Date from = new Date(now - 2 * 3600000L), to = new Date(now - 3600000L);
		SDHttpServiceOutput<DeviceHistoryListServiceOutput> history =
				fetch(new DeviceHistoryListService(new DeviceHistoryListServiceInput(101, from, to, 1500, 0)));
		assertTrue(history.getChildSize() > 10);
		for (DeviceHistoryListServiceOutput point : history.childs) {
			// from is truncated to the whole second, so a point in that same second still counts
			// as inside the range.
			assertTrue(!point.datetimeLocal.before(new Date(from.getTime() / 1000 * 1000)));
			// The upper bound is exclusive.
			assertTrue(point.datetimeLocal.before(to));
		}
	}

	@Test
	public void savedBodyIsReadInsteadOfTheNetworkUntilForced() throws Exception {
		StateListServiceInput input = new StateListServiceInput("sg", 1);
		// The input names the file its response body is saved to; the first fetch writes that
		// file.
		File saved = input.getSaveFile();
		assertEquals(5, fetch(new StateListService(input)).getChildSize());
		// The saved body is overwritten with a one-row dataset, so the next fetch returning 1 row
		// instead of 5 proves it read the file and not the network.
		Files.write(saved.toPath(), "<dataset><data><code>x</code></data></dataset>".getBytes());
		assertEquals(1, fetch(new StateListService(input)).getChildSize());
		// forceUpdate skips the saved file, and the fresh answer overwrites it, as the Central
		// Region check confirms.
		input.forceUpdate = true;
		assertEquals(5, fetch(new StateListService(input)).getChildSize());
		assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("Central Region"));
	}

	@Test
	public void abortedRequestReportsNoOutcome() throws Exception {
		login();
		DeviceListService service = new DeviceListService(new DeviceListServiceInput("device_name", ""));
		Call<DeviceListServiceOutput> call = listen(service);
		service.executeAsync();
		// Aborts right after starting. The wait gives up after one second if no abort is reported,
		// and either way neither an output nor a failure may have been delivered.
		service.abort();
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> call.aborted || System.currentTimeMillis() > end);
		assertNull(call.output);
		assertNull(call.failure);
	}
}
