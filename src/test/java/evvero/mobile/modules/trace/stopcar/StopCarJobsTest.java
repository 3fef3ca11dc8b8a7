/*
 * Tests the stop-car screen: opened from the map's stop button, it lists the user's two vehicles
 * with their status, asks for the password before stopping, and sends immobilize commands whose
 * result is read back for device 101 through DeviceImmobilizeStatusService. A second test clears
 * profileInfo to check the retry message for start and the password prompt for stop before the
 * profile has loaded. Each test assigns list before status reads from it.
 */
package evvero.mobile.modules.trace.stopcar;

import static evvero.mobile.FleetServerSupport.fetch;
import static evvero.mobile.FleetServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.modules.map.MapActivity;
import evvero.mobile.modules.trace.device.service.DeviceImmobilizeStatusService;
import evvero.mobile.modules.trace.device.service.DeviceImmobilizeStatusServiceInput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;

@RunWith(RobolectricTestRunner.class)
public class StopCarJobsTest {

	/**
	 * status reads row views with getChildAt, which returns only rows the ListView has laid out.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		FleetServerSupport.signIn();
	}

	@Test
	public void stopThenStartCarFromTheMap() throws Exception {
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
		map.get().findViewById(R.id.button_stop_car).performClick();
		ActivityController<StopCarActivity> screen = Robolectric.buildActivity(StopCarActivity.class,
				shadowOf(map.get()).getNextStartedActivity()).setup();
		list = screen.get().findViewById(R.id.ListView);
		assertEquals(2, list.getAdapter().getCount());
		// Both rows must report "has started" before any button is used.
		waitFor(() -> "has started".equals(status(0)) && "has started".equals(status(1)));
		assertEquals("SGX 1234 A", ((TextView) list.getChildAt(0).findViewById(R.id.TitleLabel)).getText().toString());

		list.getChildAt(0).findViewById(R.id.ButtonStop).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText(FleetServerSupport.PASSWORD);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> status(0).startsWith("stopping..."));
		// The dialog that follows the stop is checked only by the end of its message.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" +6591234567"));
		// The server reports immobilize 1 after a stop and 0 after a start.
		assertEquals(1, serverImmobilize());

		// Start is sent at once, with no password prompt.
		list.getChildAt(0).findViewById(R.id.ButtonStart).performClick();
		waitFor(() -> "starting...".equals(status(0)));
		assertEquals(0, serverImmobilize());
		screen.pause().stop().destroy();
		map.pause().stop().destroy();
	}

	@Test
	public void startOrStopBeforeTheProfileLoadedAsksToRetry() throws Exception {
		TraceSharedDataProvider.defaultDataProvider().profileInfo = null;
		ActivityController<StopCarActivity> screen = Robolectric.buildActivity(StopCarActivity.class).setup();
		list = screen.get().findViewById(R.id.ListView);
		list.getChildAt(0).findViewById(R.id.ButtonStart).performClick();
		// Start without a loaded profile shows a retry alert.
		assertEquals("Failed, please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		list.getChildAt(0).findViewById(R.id.ButtonStop).performClick();
		// Stop without a profile still opens its "Stop Car" password dialog.
		assertEquals("Stop Car", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		screen.pause().stop().destroy();
	}

	private String status(int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.TitleStatus)).getText().toString();
	}

	private static int serverImmobilize() throws Exception {
		// Only device 101 is asked for, so child 0 is its entry.
		return fetch(new DeviceImmobilizeStatusService(new DeviceImmobilizeStatusServiceInput(new int[] {101}))).getChildAtIndex(0).immobilize;
	}
}
