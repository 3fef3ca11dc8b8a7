/*
 * Drives DeviceSelectionDialog and DeviceListAdapter inside a Robolectric activity. Typing in the
 * dialog's filter box must narrow the list without regard to case. A click on a filtered or
 * null-skipping position must hand the matching device to the callback, not the entry at that
 * index of the full array. Filtered counts are awaited by polling while the main looper is idled,
 * rather than read right after setText.
 */
package evvero.mobile.sdwebtrace.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import evvero.mobile.core.MainApplication;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.adapter.DeviceListAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class DeviceSelectionTest {

	/**
	 * A single activity per test instance serves as the context for every dialog and adapter the
	 * test builds.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static DeviceListServiceOutput device(int id, String name) {
		DeviceListServiceOutput d = new DeviceListServiceOutput();
		d.deviceID = id;
		d.name = name;
		return d;
	}

	private ListView list;
	private EditText filter;
	/**
	 * A one-element array lets the callback lambda record the picked device; every dialog writes
	 * to the same slot.
	 */
	private final DeviceListServiceOutput[] selected = new DeviceListServiceOutput[1];

	private void openDialog(DeviceListServiceOutput... devices) {
		// With no arguments, the dialog gets a default list of four entries whose first row has ID
		// -1 and the name All Devices.
		DeviceSelectionDialog dialog = new DeviceSelectionDialog(activity, devices.length > 0 ? devices : new DeviceListServiceOutput[]{
				device(-1, "All Devices"), device(101, "Truck 101"), device(102, "Van 102"), device(103, "Truck 103")},
				d -> selected[0] = d);
		dialog.show();
		list = (ListView) dialog.findViewById(R.id.listview);
		filter = (EditText) dialog.findViewById(R.id.filterbox);
	}

	private void typeAndWait(String text, int count) throws InterruptedException {
		filter.setText(text);
		// Polls at most 200 rounds of 10 ms, about two seconds, and idles the main looper each
		// round so posted filter results are delivered; the assertion after the loop fails if the
		// count never arrives.
		for (int i = 0; i < 200 && list.getAdapter().getCount() != count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, list.getAdapter().getCount());
	}

	@Test
	public void filterNarrowsTheListAndAllDevicesStaysSelectable() throws Exception {
		openDialog();
		typeAndWait("TRUCK", 2);
		// getItem returns the displayed name. Filtered position 1 is the second match in array
		// order, device 103, which sits at index 3 of the full array.
		assertEquals("Truck 103", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		assertEquals(103, selected[0].deviceID);

		openDialog();
		typeAndWait("truck", 2);
		// Clearing the filter must bring back all four rows, including the -1 entry.
		typeAndWait("", 4);
		assertEquals("All Devices", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		assertEquals(-1, selected[0].deviceID);
	}

	@Test
	public void aNullEntryDoesNotShiftTheFilteredDevices() throws Exception {
		// The null at index 1 is not listed, as the unfiltered count of 3 shows. Clicking position
		// 0 after filtering, or position 2 with no filter, must still give device 102, which is at
		// array index 3.
		DeviceListServiceOutput[] devices = {device(-1, "All Devices"), null, device(101, "Truck 101"), device(102, "Van 102")};
		openDialog(devices);
		typeAndWait("van", 1);
		list.performItemClick(null, 0, 0);
		assertEquals(102, selected[0].deviceID);

		openDialog(devices);
		typeAndWait("van", 1);
		typeAndWait("", 3);
		list.performItemClick(null, 2, 2);
		assertEquals(102, selected[0].deviceID);
	}

	@Test
	public void spinnerAdapterShowsNamesAndUsesDeviceIdsAsItemIds() {
		DeviceListAdapter adapter = new DeviceListAdapter(activity);
		adapter.addAll(new ArrayList<>(Arrays.asList(device(101, "Truck 101"), device(102, "Van 102"))));
		// Item IDs are the devices' own IDs, not positions: position 1 gives 102.
		assertEquals(102, adapter.getItemId(1));
		FrameLayout parent = new FrameLayout(activity);
		// Both the closed view and the drop-down row must be TextViews that carry the device name.
		assertEquals("Van 102", ((TextView) adapter.getView(1, null, parent)).getText().toString());
		assertEquals("Truck 101", ((TextView) adapter.getDropDownView(0, null, parent)).getText().toString());
	}
}
