/*
 * Tests the statistics drill-down: StatisticsActivity lists months, DetailStatisticsActivity the
 * days of one month and StatisticsTrackingActivity the hours of one day, each choice handed on
 * through an English-formatted intent extra ("selected_month", "selected_date"). Tapping an hour
 * opens MapActivity with the device in "history.device" and that hour's track. The other tests
 * check the day count of past months, full 24-hour lists including under a zone west of UTC, and
 * reloading after another vehicle is picked in the device spinner.
 */
package evvero.mobile.modules.trace.statistics;

import static evvero.mobile.sdwebtrace.SideMenuJobsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.modules.map.MapActivity;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.modules.trace.morehistory.HistoryStatusCell;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.SideMenuJobsTest;
import evvero.mobile.sdwebtrace.TraceSharedDataProvider;

@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest {

	@Test
	public void statisticsLeadFromTheMenuThroughMonthAndDayToAnHourOnTheMap() throws Exception {
		ActivityController<MapActivity> start = SideMenuJobsTest.startMap(null);
		SideMenuJobsTest.tapRow(start.get(), StatisticsMenuItem.class);
		// Tapping the statistics row finishes the map.
		assertTrue(start.get().isFinishing());
		start.pause().stop().destroy();
		Calendar now = Calendar.getInstance();

		// next checks that the map started StatisticsActivity and builds it from that intent.
		StatisticsActivity months = next(start.get(), StatisticsActivity.class);
		ListView list = (ListView) months.findViewById(R.id.listview);
		// Position 0 is a header, so the first data row at 1 is the current month in "MMMM yyyy"
		// form.
		assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(now.getTime()),
				((Statistics) list.getItemAtPosition(1)).getMonthName());
		list.performItemClick(null, 1, 1);

		DetailStatisticsActivity days = next(months, DetailStatisticsActivity.class);
		list = (ListView) days.findViewById(R.id.listview);
		// The day screen's first data row is today, in "dd MMMM" form.
		assertEquals(new SimpleDateFormat("dd MMMM", Locale.ENGLISH).format(now.getTime()),
				((Statistics) list.getItemAtPosition(1)).getMonthName());
		list.performItemClick(null, 1, 1);

		StatisticsTrackingActivity hours = next(days, StatisticsTrackingActivity.class);
		ListView hourList = (ListView) hours.findViewById(R.id.listview);
		FleetServerSupport.waitFor(() -> hourList.getCount() > 2);
		int rows = hourList.getCount() - 3; // list title, day header, footer
		// Today's list runs from hour 00 to the current hour inclusive, so at 14:xx it holds 15
		// rows.
		assertEquals(now.get(Calendar.HOUR_OF_DAY) + 1, rows);
		hourList.performItemClick(null, 0, 0); // the day title: nothing to open
		assertEquals(null, shadowOf(hours).getNextStartedActivity());
		// Position 3 is the second hour row; with a single hour (rows == 1, just after midnight)
		// min(3, 2) picks position 2, the only one.
		HistoryStatusCell hour = (HistoryStatusCell) hourList.getItemAtPosition(Math.min(3, rows + 1));
		hourList.performItemClick(null, Math.min(3, rows + 1), 0);

		// The map is built from the intent the hour screen started, as Android would deliver it.
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class,
				shadowOf(hours).getNextStartedActivity()).setup();
		assertEquals(101, map.getIntent().getIntExtra("history.device", -1));
		// The tapped hour's points must appear on the map, all inside that hour.
		SideMenuJobsTest.assertHistoryShown(map.get(), hour.data.datetimeLocal.getTime());
		map.pause().stop().destroy();
	}

	@Test
	public void anEarlierMonthAndDayAreShownWhole() throws Exception {
		FleetServerSupport.signIn().selectedMenuDeviceID = 101;
		Calendar earlier = Calendar.getInstance();
		earlier.add(Calendar.YEAR, -1);
		// For a month a year back, days() must equal the month's length from getActualMaximum,
		// between 28 and 31.
		assertEquals(earlier.getActualMaximum(Calendar.DAY_OF_MONTH), days(earlier));
		earlier.set(2024, Calendar.FEBRUARY, 1);
		// February 2024 is a leap month, so 29 day rows.
		assertEquals(29, days(earlier));

		earlier = Calendar.getInstance();
		earlier.add(Calendar.MONTH, -1); // the same day number as today
		ListView hourList = (ListView) track(earlier).findViewById(R.id.listview);
		FleetServerSupport.waitFor(() -> hourList.getCount() > 2);
		// A past day lists all 24 hours.
		assertEquals(24, hourList.getCount() - 3);

		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // the chosen day, west of UTC too
		try {
			ListView westList = (ListView) track(earlier).findViewById(R.id.listview);
			FleetServerSupport.waitFor(() -> westList.getCount() > 2);
			SimpleDateFormat day = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
			assertEquals(24, westList.getCount() - 3);
			// The last hour row, at count - 2 above the footer, must still fall on the chosen date
			// when formatted in the New York zone.
			assertEquals(day.format(earlier.getTime()), day.format(((HistoryStatusCell) westList.getItemAtPosition(westList.getCount() - 2)).data.datetimeLocal));
		} finally {
			// The default zone is set to UTC afterwards, not to whatever was in effect before the
			// test.
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		}
	}

	@Test
	public void anotherVehicleInTheSpinnerReloadsTheHours() throws Exception {
		TraceSharedDataProvider provider = FleetServerSupport.signIn();
		provider.selectedMenuDeviceID = 101;
		StatisticsTrackingActivity hours = track(Calendar.getInstance());
		ListView hourList = (ListView) hours.findViewById(R.id.listview);
		// A count above 3 means at least one hour row besides the title, day header and footer.
		FleetServerSupport.waitFor(() -> hourList.getCount() > 3);
		// Position 2 is the first hour row; its object is kept to detect the reload by identity.
		Object shown = hourList.getItemAtPosition(2);
		// The spinner position used is device 103's index in provider.deviceInfoList, so the
		// spinner entries follow that list's order.
		for (DeviceListServiceOutput device : provider.deviceInfoList)
			if (device.deviceID == 103)
				((Spinner) hours.findViewById(R.id.spinner_device)).setSelection(provider.deviceInfoList.indexOf(device));
		// A reload fills the list with new row objects, so a different object at position 2 shows
		// the new vehicle's hours arrived.
		FleetServerSupport.waitFor(() -> hourList.getCount() > 3 && hourList.getItemAtPosition(2) != shown);
		// Picking a vehicle in the spinner also writes it to the shared provider.
		assertEquals(103, provider.selectedMenuDeviceID);
	}

	/** The day rows that the month's statistics screen lists. */
	private static int days(Calendar month) {
		// The month is passed as "MMMM yyyy"; subtracting 2 from the count leaves only the day
		// rows.
		Intent intent = new Intent().putExtra("selected_month", new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(month.getTime()));
		return ((ListView) Robolectric.buildActivity(DetailStatisticsActivity.class, intent).setup().get().findViewById(R.id.listview)).getCount() - 2;
	}

	private static StatisticsTrackingActivity track(Calendar day) {
		// The day is formatted in the current default zone, which is what makes the New York case
		// different from UTC.
		Intent intent = new Intent().putExtra("selected_date", new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).format(day.getTime()));
		return Robolectric.buildActivity(StatisticsTrackingActivity.class, intent).setup().get();
	}
}
