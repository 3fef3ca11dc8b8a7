/*
 * End-to-end tests of the map screens against the test fleet server. FleetServerSupport.signIn
 * provides the shared TraceSharedDataProvider, and the internal assets are copied so the map
 * preset can load. Each test opens one activity through open, which keeps its controller so
 * tearDown can pause, stop and destroy it. The tests check vehicle markers by pixel colour and the
 * tapped marker's balloon text. They also cover choosing all devices before any device data, the
 * profile row opening the account screen, and the logout confirmation leading to the login screen.
 */
package evvero.mobile.modules.map;

import static evvero.mobile.FleetServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.core.storage.AssetsUtil;
import evvero.mobile.core.storage.InternalStorage;
import evvero.mobile.core.ui.sidemenu.SDSideMenuProvider;
import evvero.mobile.gis.maps.MapView;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.modules.trace.login.LoginActivity;
import evvero.mobile.modules.trace.login.LogoutMenuItem;
import evvero.mobile.modules.trace.profile.AccountActivity;
import evvero.mobile.modules.trace.profile.ProfileMenuItem;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.SDBlackboard;
import evvero.mobile.sdwebtrace.SDWebtraceDeviceSelectionMenuItem;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {

	private TraceSharedDataProvider provider;
	/**
	 * Set by open; every test must call open, since tearDown uses it.
	 */
	private ActivityController<? extends Activity> screen;

	@Before
	public void setUp() throws Exception {
		provider = FleetServerSupport.signIn();
		// Overwrite true makes sure the preset files are present before any map screen opens.
		AssetsUtil.copy("internal", InternalStorage.getStorageDirectory(), true);
	}

	@After
	public void tearDown() {
		screen.pause().stop().destroy();
	}

	private Activity open(Class<? extends Activity> type) {
		screen = Robolectric.buildActivity(type).setup();
		return screen.get();
	}

	private static void clickMenuRow(Activity activity, Class<?> row) {
		// The menu ListView is the first child of the side menu's first child. Each row whose
		// provider item matches the class is clicked at its index, so the items list and the list
		// rows must be in the same order.
		ListView list = (ListView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.side_menu)).getChildAt(0)).getChildAt(0);
		for (int i = 0; i < SDSideMenuProvider.items.size(); i++)
			if (row.isInstance(SDSideMenuProvider.items.get(i)))
				list.performItemClick(null, i, i);
	}

	private static int pixel(MapView map, int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	@Test
	public void mapShowsAMarkerPerVehicleAndTheTappedOnesBalloon() throws Exception {
		// With no device selected and no device list, the wait below ends only after the activity
		// fetches the list itself.
		provider.selectedMenuDeviceID = -1;
		provider.deviceInfoList = null;
		MapView map = (MapView) open(MapActivity.class).findViewById(R.id.MapView);
		waitFor(() -> map.presetLoaded && provider.deviceInfoList != null);
		assertEquals(3, provider.deviceInfoList.size());
		Map<String, Integer> colours = Map.of("car", 0xFF2E9E3E, "truck", 0xFFF2C12E, "van", 0xFFD03A2F);
		int x = map.getWidth() / 2, y = map.getHeight() / 2;
		for (DeviceListServiceOutput device : provider.deviceInfoList) {
			map.goTo(device.longitude, device.latitude, 12);
			// Centres each vehicle at level 12 and waits until its type's marker colour appears at
			// the centre.
			waitFor(() -> pixel(map, x, y) == colours.get(device.vehicleType));
		}

		long time = SystemClock.uptimeMillis();
		// A tap at the centre after the last goTo hits the third device, whose balloon texts are
		// then checked.
		map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
		DeviceListServiceOutput last = provider.deviceInfoList.get(2);
		View balloon = map.findViewById(R.id.textview_title);
		assertTrue(balloon.isShown());
		assertEquals(last.name, ((TextView) balloon).getText().toString());
		assertEquals(last.speed + " KM/H", ((TextView) map.findViewById(R.id.textview_speed)).getText().toString());
		assertEquals(last.street, ((TextView) map.findViewById(R.id.textview_location)).getText().toString());
	}

	@Test
	public void allDevicesBeforeAnyDeviceInfoLeavesTheMapAsItIs() throws Exception {
		Activity activity = open(MapActivity.class);
		MapView map = (MapView) activity.findViewById(R.id.MapView);
		waitFor(() -> map.presetLoaded);
		// Cleared after the map loads, to match a screen that has received no device data.
		provider.deviceInfoList = null; // nothing received yet
		ListView menu = (ListView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.side_menu)).getChildAt(0)).getChildAt(0);
		// Builds the device-selection row with getView and clicks its selector button, which opens
		// the dialog whose first entry is then chosen.
		for (int i = 0; i < SDSideMenuProvider.items.size(); i++)
			if (SDSideMenuProvider.items.get(i) instanceof SDWebtraceDeviceSelectionMenuItem)
				menu.getAdapter().getView(i, null, menu).findViewById(R.id.button_device_selector).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 0, 0); // All Devices
		// -1 stands for all devices selected.
		assertEquals(-1, provider.selectedMenuDeviceID);
		// The map centre stays within one degree of the blackboard's current longitude.
		assertEquals(SDBlackboard.currentLongitude, map.center.longitude, 1);
		activity.findViewById(R.id.button_arm_car).performClick(); // nothing to choose from yet
		// With no device data, the arm-car button starts no activity.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void profileRowShowsTheAccount() throws Exception {
		Activity activity = open(MapActivity.class);
		clickMenuRow(activity, ProfileMenuItem.class);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
		// Opening the account screen also finishes the map screen.
		assertTrue(activity.isFinishing());
		// The map screen is torn down here, so tearDown only has to handle the account screen
		// built next.
		screen.pause().stop().destroy();

		screen = Robolectric.buildActivity(AccountActivity.class, next).setup();
		Activity account = screen.get();
		assertEquals("Demo Logistics Pte Ltd", ((TextView) account.findViewById(R.id.label_company_name)).getText().toString());
		assertEquals(FleetServerSupport.USER, ((TextView) account.findViewById(R.id.label_name)).getText().toString());
		assertEquals("1 Example Way #01-01", ((TextView) account.findViewById(R.id.label_address)).getText().toString());
		assertEquals("+6591234567", ((TextView) account.findViewById(R.id.label_tel)).getText().toString());
	}

	@Test
	public void logoutRowReturnsToTheLoginScreen() throws Exception {
		Activity activity = open(AccountActivity.class);
		clickMenuRow(activity, LogoutMenuItem.class);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.logout_confirmation_title), shadowOf(confirm).getTitle().toString());
		// Pressing the positive button and idling the looper runs the logout before the started
		// activity is checked.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
