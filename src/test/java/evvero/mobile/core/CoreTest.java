/*
 * Runs the core helpers under Robolectric with the app's own Application. It covers saved
 * preferences, copying asset folders, MD5 hashing, the planar geometry helpers, sending SMS and
 * reporting the result, the crash handler and file downloads. Before each test the preferences
 * singleton is dropped by reflection. So any value read after reopenPreferences must have been
 * persisted, not just held in the old object. The download test needs FleetServerSupport to answer
 * the tile URLs, and it polls with waitFor until the background callbacks have arrived.
 */
package evvero.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.SmsManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.core.security.MD5Tools;
import evvero.mobile.core.service.FileDownloadService;
import evvero.mobile.core.service.HttpConnection;
import evvero.mobile.core.service.HttpConnectionHandler;
import evvero.mobile.core.service.HttpConnectionResult;
import evvero.mobile.core.storage.AssetsUtil;
import evvero.mobile.core.storage.InternalStorage;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class CoreTest {

	/**
	 * Runs before every test so that a preferences object built by one test cannot carry its
	 * in-memory values into the next.
	 */
	@Before
	public void freshPreferences() throws Exception {
		reopenPreferences();
	}

	/**
	 * Sets the private static _instance field to null and then calls getInstance, which forces a
	 * new SDPreferences to be built. This breaks if that field is renamed or made final.
	 */
	private static SDPreferences reopenPreferences() throws Exception {
		Field instance = SDPreferences.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return SDPreferences.getInstance();
	}

	@Test
	public void preferencesAreKeptAcrossInstances() throws Exception {
		SDPreferences pref = SDPreferences.getInstance();
		// Nothing has been saved yet, so the default passed in comes back unchanged and the
		// arm-car entry is null.
		assertEquals("", pref.getSavedUsername(""));
		assertNull(pref.getArmCarInfo(7, 101, null));
		pref.saveLogin("demo", "secret");
		// The arm-car entry is keyed by the pair 7 and 101. The two doubles come back later as the
		// first two fields of the stored string.
		pref.setArmCar(7, 101, 103.8073, 1.2895, "0", "+6591234567");
		pref.setValueForKey("assetsVersion", 3);

		pref = reopenPreferences();
		assertEquals("demo", pref.getSavedUsername(""));
		assertEquals("secret", pref.getSavedPassword(""));
		assertEquals(3, pref.getIntForKey("assetsVersion", 0));
		// The stored value is a semicolon-joined string. Its first two fields are compared with
		// zero tolerance, so both doubles must round-trip exactly through the text.
		String[] info = pref.getArmCarInfo(7, 101, null).split(";");
		assertEquals(103.8073, Double.parseDouble(info[0]), 0);
		assertEquals(1.2895, Double.parseDouble(info[1]), 0);
		// The same first key with 102 has no entry, so entries are kept per key pair and not per
		// first key alone.
		assertNull(pref.getArmCarInfo(7, 102, null));
		pref.removeArmCarInfo(7, 101);
		// Removal is persisted too: a freshly built instance no longer finds the entry.
		assertNull(reopenPreferences().getArmCarInfo(7, 101, null));
	}

	@Test
	public void historyModeDefaultsToQuickAndKeepsCustomRange() throws Exception {
		SDPreferences pref = SDPreferences.getInstance();
		assertEquals("quick", pref.getHistoryMode());
		assertNull(pref.getCustomModeStartDate());
		// The dates are 3600000 and 7200000 milliseconds after the epoch. They must read back as
		// the same millisecond values after a reopen.
		pref.setHistoryModeAsCustom(new java.util.Date(3600000L), new java.util.Date(7200000L));
		pref = reopenPreferences();
		assertEquals("custom", pref.getHistoryMode());
		assertEquals(3600000L, pref.getCustomModeStartDate().getTime());
		assertEquals(7200000L, pref.getCustomModeEndDate().getTime());
		// Switching back to quick mode stores the selection 12, which must survive another reopen.
		pref.setHistoryModeAsQuick(12);
		assertEquals(12, reopenPreferences().getQuickModeSelection());
	}

	@Test
	public void assetsFolderIsCopiedWithSubfoldersAndOverwriteAsAsked() throws Exception {
		File dest = new File(InternalStorage.getStorageDirectory(), "copy");
		File preset = new File(dest, "configs/preset.xml");
		// With overwrite false the first copy still creates the nested configs folder and its
		// preset.xml from the "internal" asset folder.
		assertTrue(AssetsUtil.copy("internal", dest, false));
		assertTrue(new String(Files.readAllBytes(preset.toPath()), "UTF-8").contains("<preset"));

		FileWriter writer = new FileWriter(preset);
		writer.write("changed");
		writer.close();
		// Overwrite false leaves an existing file alone, so the local edit survives.
		AssetsUtil.copy("internal", dest, false);
		assertEquals("changed", new String(Files.readAllBytes(preset.toPath()), "UTF-8"));
		// Overwrite true replaces the edited file with the asset's content again.
		AssetsUtil.copy("internal", dest, true);
		assertTrue(new String(Files.readAllBytes(preset.toPath()), "UTF-8").contains("<preset"));
	}

	@Test
	public void md5GivesLowerCaseHex() {
		// The digest must be 32 lowercase hex characters, for non-empty and empty input alike.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Tools.md5("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Tools.md5(""));
	}

	@Test
	public void distanceAndPointInLine() {
		// The offsets are dx 3 and dy 4, so the distance is exactly 5.
		assertEquals(5.0, MathTools.computeDistance(new PointF64(1, 1), new PointF64(4, 5)), 1e-9);
		PointF64 out = new PointF64();
		// The segment from (0,0) to (30,40) is 50 long. A point 10 along it is a fraction of 0.2,
		// which gives (6,8).
		MathTools.pointInLine(0, 0, 30, 40, 10, out);
		assertEquals(6.0, out.x, 1e-9);
		assertEquals(8.0, out.y, 1e-9);
		// For a zero-length segment the result is exactly the start point (2,3).
		MathTools.pointInLine(2, 3, 2, 3, 10, out);
		assertEquals(2.0, out.x, 0);
		assertEquals(3.0, out.y, 0);
	}

	@Test
	public void smsIsSentAndItsOutcomeReported() throws Exception {
		// Slot 0 counts successes and slot 1 counts failures. An array is used so the anonymous
		// subclass can change them.
		final int[] outcome = new int[2];
		Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
		SMSManager sms = new SMSManager(activity) {
			@Override
			public void onSuccess() {
				outcome[0]++;
			}

			@Override
			public void onFailed() {
				outcome[1]++;
			}
		};
		sms.send("+6500000000", "WEBTRACE DISARM 101 7 abc");
		// Robolectric's shadow records the last text message handed to the platform SmsManager.
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+6500000000", sent.getDestinationAddress());
		assertEquals("WEBTRACE DISARM 101 7 abc", sent.getText());

		// Fires the sent PendingIntent with RESULT_OK, as the radio would. Idling the main looper
		// lets the registered receiver run before the count is checked.
		sent.getSentIntent().send(activity, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, outcome[0]);

		// A second send is answered with a no-service error code. The success count stays at 1 and
		// the failure count becomes 1.
		sms.send("+6500000000", "again");
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
				.send(activity, SmsManager.RESULT_ERROR_NO_SERVICE, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, outcome[0]);
		assertEquals(1, outcome[1]);
	}

	@Test
	public void crashReportIsWrittenAndHandedOn() throws Exception {
		final Throwable[] handedOn = new Throwable[1];
		// Keeps the JVM-wide default handler so the finally block can put it back for later tests.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		try {
			File dir = new File(InternalStorage.getStorageDirectory(), "crashreport");
			RuntimeException crash = new RuntimeException("boom");
			// The handler gets the report folder path and null, and it is called directly instead
			// of letting a thread die.
			new SDUncaughtExceptionHandler(dir.getPath(), null).uncaughtException(Thread.currentThread(), crash);
			// The same throwable must reach the default handler that was installed before the
			// crash handler was built.
			assertEquals(crash, handedOn[0]);
			File[] reports = dir.listFiles();
			// Exactly one report file is written, and its text includes the exception message.
			assertEquals(1, reports.length);
			assertTrue(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8").contains("boom"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void fileDownloadReportsItsOutcome() throws Exception {
		// Resets the shared server support before any request is made.
		FleetServerSupport.reset();
		File dir = new File(InternalStorage.getStorageDirectory(), "download");
		File file = new File(dir, "tile.png");
		final List<String> outcomes = new ArrayList<>();
		// The service's own onSuccess and the handler given to executeAsync must both run, the
		// service's callback first.
		new FileDownloadService("http://www.geo-api.example/map/tiles/6/51/31.png", file) {
			public void onSuccess() { outcomes.add("done"); }
		}.executeAsync(new HttpConnectionHandler() {
			public void onSuccess(HttpConnection conn, HttpConnectionResult result) { outcomes.add("handler done"); }
		});
		// Both callbacks arrive off the test thread, so the test polls until two outcomes are
		// recorded before checking their order.
		FleetServerSupport.waitFor(() -> outcomes.size() == 2);
		assertEquals(Arrays.asList("done", "handler done"), outcomes);
		assertTrue(file.length() > 0);

		// no such tile (404), then a folder in place of the file
		for (String[] download : new String[][] { { "30/0/0", file.getPath() }, { "6/51/31", dir.getPath() } }) {
			// Each pair is a tile path and a target path. The synchronous execute returns a result
			// with its exception set, and onFailed adds one entry per case.
			HttpConnectionResult result = new FileDownloadService("http://www.geo-api.example/map/tiles/" + download[0] + ".png", new File(download[1])) {
				public void onFailed(Exception ex) { outcomes.add("failed"); }
			}.execute();
			assertNotNull(result.exception);
		}
		assertEquals(Arrays.asList("done", "handler done", "failed", "failed"), outcomes);
	}
}
