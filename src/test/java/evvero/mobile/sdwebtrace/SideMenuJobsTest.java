/*
 * Besides its own tests, exposes static helpers used by other screens' tests: startMap signs in,
 * chooses vehicle 101 and builds MapActivity; tapRow clicks a menu row by item type; next opens
 * the activity another one started; layer finds a map layer; assertHistoryShown checks a displayed
 * hour. Each test here starts from openMenu, which builds the map, waits out the menu's start-up
 * polling and opens the menu, and ends with close tearing the map down. Menu rows are drawn from
 * the static SDSideMenuProvider.items, and hour rows are its DeviceHistoryMenuItem entries.
 */
package evvero.mobile.sdwebtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.core.SDPreferences;
import evvero.mobile.core.storage.AssetsUtil;
import evvero.mobile.core.storage.InternalStorage;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.core.ui.sidemenu.SDSideMenuProvider;
import evvero.mobile.gis.maps.MapView;
import evvero.mobile.modules.map.MapActivity;
import evvero.mobile.modules.trace.device.service.DeviceHistoryListServiceOutput;
import evvero.mobile.modules.trace.device.service.DeviceHistoryStatusListServiceOutput;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.modules.trace.geofence.GeofenceJobsTest;
import evvero.mobile.modules.trace.layer.DeviceHistoryLayer;
import evvero.mobile.modules.trace.layer.TraceLayer;

/** MapActivity's side menu: device selection, the hourly rows of the selected vehicle, an hour shown on the map. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuJobsTest {

	/**
	 * Set in openMenu for each test and torn down in close.
	 */
	private ActivityController<MapActivity> controller;
	private SDSideMenuLayout menuLayout;
	private ListView menu;

	/** The map screen as LoginActivity opens it after login, vehicle 101 chosen earlier (with intent extras if given). */
	public static ActivityController<MapActivity> startMap(Intent intent) throws Exception {
		FleetServerSupport.signIn().selectedMenuDeviceID = 101;
		// Copies the "internal" asset folder into internal storage before the map is built.
		AssetsUtil.copy("internal", InternalStorage.getStorageDirectory(), true);
		// the menu's static selector row keeps the data provider of an earlier test
		Field row = SDWebtraceMenuItemProvider.class.getDeclaredField("deviceSelection");
		row.setAccessible(true);
		row.set(null, new SDWebtraceDeviceSelectionMenuItem());
		// setup takes the map through create, start and resume.
		return Robolectric.buildActivity(MapActivity.class, intent).setup();
	}

	/** Taps the first side-menu row of a type (drawn as the menu draws it). */
	public static void tapRow(Activity activity, Class<?> type) {
		// The menu ListView is found as the first child of the side-menu layout's first child, so
		// this follows the layout's view nesting.
		ListView menu = (ListView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.side_menu)).getChildAt(0)).getChildAt(0);
		for (int i = 0; i < SDSideMenuProvider.items.size(); i++)
			if (type.isInstance(SDSideMenuProvider.items.get(i))) {
				// The row view is drawn through the adapter first and passed with position and id
				// both set to i.
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
				return;
			}
		// No item of that type is in the menu.
		throw new AssertionError("no menu row " + type);
	}

	/** Opens the screen that the activity started, as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// Fails unless the started intent names the expected class.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static <T> T layer(Activity map, Class<T> type) {
		MapView view = (MapView) map.findViewById(R.id.MapView);
		// Only the MapView's direct children are searched, and the first match is returned.
		for (int i = 0; i < view.getChildCount(); i++)
			if (type.isInstance(view.getChildAt(i)))
				return type.cast(view.getChildAt(i));
		throw new AssertionError(type);
	}

	/** Waits until the map shows a loaded hour of history and checks that its points lie in the hour starting at hour. */
	public static void assertHistoryShown(Activity map, long hour) throws InterruptedException {
		DeviceHistoryLayer history = layer(map, DeviceHistoryLayer.class);
		// Both positions and lines must be set before they are checked.
		FleetServerSupport.waitFor(() -> history.positions != null && history.lines != null);
		assertEquals(View.GONE, map.findViewById(R.id.view_loading).getVisibility());
		assertFalse(history.positions.isEmpty());
		assertFalse(history.lines.isEmpty());
		for (DeviceHistoryListServiceOutput point : history.positions)
			assertEquals(hour / 3600000, point.datetimeLocal.getTime() / 3600000);
	}

	@Before
	public void openMenu() throws Exception {
		long start = System.currentTimeMillis();
		controller = startMap(null);
		// the menu stops its start-up polling 2 s after inflation
		Thread.sleep(Math.max(0, start + 2100 - System.currentTimeMillis()));
		menuLayout = (SDSideMenuLayout) controller.get().findViewById(R.id.side_menu);
		menu = (ListView) ((ViewGroup) menuLayout.getChildAt(0)).getChildAt(0);
		controller.get().findViewById(R.id.MenuButton).performClick();
		// Lets the menu's opening run on the main looper.
		idle();
		assertTrue(menuLayout.getIsMenuOpen());
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	private static void idle() {
		// Runs 500 ms of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static List<DeviceHistoryMenuItem> hourRows() {
		return SDSideMenuProvider.items.stream().filter(i -> i instanceof DeviceHistoryMenuItem)
				.map(i -> (DeviceHistoryMenuItem) i).collect(Collectors.toList());
	}

	@Test
	public void pickingAVehicleRestrictsTheMapToItAndSavesTheChoice() throws Exception {
		// Menu row 1 holds the device selector button.
		menu.getAdapter().getView(1, null, menu).findViewById(R.id.button_device_selector).performClick();
		ListView devices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		// The dialog list starts with "All Devices"; the vehicle at position 3 has device id 102,
		// as the later checks show.
		assertEquals("All Devices", devices.getAdapter().getItem(0));
		assertEquals("YM 5678 B", devices.getAdapter().getItem(3));
		devices.performItemClick(null, 3, 3);
		idle();

		assertFalse(menuLayout.getIsMenuOpen());
		assertEquals(102, layer(controller.get(), TraceLayer.class).selectedDeviceID);
		// The key carries the user id; the -2 default makes a missing key fail.
		assertEquals(102, SDPreferences.getInstance().getIntForKey("Trace.data.device.selectedid.uid1001", -2));
		View selector = menu.getAdapter().getView(1, null, menu).findViewById(R.id.button_device_selector);
		assertEquals("YM 5678 B", ((TextView) selector).getText().toString());
	}

	@Test
	public void openMenuListsTheLastHoursOfTheSelectedVehicle() throws Exception {
		// The selected vehicle gets six hour rows, and row 0 is labelled with the current hour as
		// "HH.00 - Now".
		FleetServerSupport.waitFor(() -> hourRows().size() == 6);
		assertEquals(101, hourRows().get(0).deviceID);
		View newest = menu.getAdapter().getView(SDSideMenuProvider.items.indexOf(hourRows().get(0)), null, menu);
		assertEquals(String.format("%02d.00 - Now", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)),
				((TextView) newest.findViewById(R.id.text_time_label)).getText().toString());
	}

	@Test
	public void menuButtonClosesTheOpenMenu() throws Exception {
		View button = controller.get().findViewById(R.id.MenuButton);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		// Taps the decor view at the button's centre in window coordinates, so the touch goes
		// through the window rather than a direct click.
		GeofenceJobsTest.tap(controller.get().getWindow().getDecorView(), at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
		idle();
		assertFalse(menuLayout.getIsMenuOpen());
	}

	@Test
	public void currentCarPositionRowBringsTheMapToTheVehicleAtTheDeepestLevel() throws Exception {
		MapView map = (MapView) controller.get().findViewById(R.id.MapView);
		FleetServerSupport.waitFor(() -> map.presetLoaded);
		// Zooms out to level 5 first, so reaching ordinal 12 shows the row changed the level.
		map.goTo(map.center.longitude, map.center.latitude, 5);
		tapRow(controller.get(), CurrentCarPositionMenuItem.class);
		idle();
		assertFalse(menuLayout.getIsMenuOpen());
		assertEquals(12, map.getCurrentLevelOrdinal());
		for (DeviceListServiceOutput car : TraceSharedDataProvider.defaultDataProvider().deviceInfoList)
			if (car.deviceID == 101) assertEquals(car.longitude, map.center.longitude, 1e-9);
	}

	@Test
	public void hourRowWithoutDatetimeOpensTheCurrentHour() throws Exception {
		// An empty service output gives a row with no datetime.
		DeviceHistoryMenuItem row = new DeviceHistoryMenuItem(new DeviceHistoryStatusListServiceOutput(), 101);
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		// Run from a plain activity with no menu layout, the row starts an intent carrying the
		// device and a date string.
		row.execute(other, null);
		Intent intent = shadowOf(other).getNextStartedActivity();
		assertEquals(101, intent.getIntExtra("history.device", -1));
		assertTrue(intent.getStringExtra("history.date") != null);
		// Run on the map with its menu layout, the row closes the menu.
		row.execute(controller.get(), menuLayout);
		idle();
		assertFalse(menuLayout.getIsMenuOpen());
	}

	@Test
	public void tappingAnHourShowsItsTrackOnTheMap() throws Exception {
		FleetServerSupport.waitFor(() -> hourRows().size() == 6);
		// Row 1, the hour after the newest row, is tapped.
		DeviceHistoryMenuItem hour = hourRows().get(1);
		int position = SDSideMenuProvider.items.indexOf(hour);
		menu.performItemClick(null, position, position);
		idle();
		assertFalse(menuLayout.getIsMenuOpen());
		assertHistoryShown(controller.get(), hour.data.datetimeLocal.getTime());
	}
}
