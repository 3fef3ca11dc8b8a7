/*
 * Tests the more-history screens: MoreHistoryActivity2, reached from MapActivity's side menu, and
 * MoreHistoryActivity, built directly. Both are checked by counting HistoryStatusCell rows, the
 * per-hour entries of the list, while awaitList also checks that position 1 is a day header and
 * position 2 lies in the current hour. The first test walks the 24-hour, yesterday and custom
 * range buttons; the second checks the default button's look and that header and footer clicks
 * open nothing.
 */
package evvero.mobile.modules.trace.morehistory;

import static evvero.mobile.FleetServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.core.SDPreferences;
import evvero.mobile.modules.map.MapActivity;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.SideMenuJobsTest;

@RunWith(RobolectricTestRunner.class)
public class MoreHistoryJobsTest {

	/**
	 * Counts only HistoryStatusCell items; the header, day-header and footer cells are skipped, so
	 * the result equals the number of hours listed.
	 */
	private static int hourRows(ListView list) {
		int rows = 0;
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof HistoryStatusCell)
				rows++;
		return rows;
	}

	/** Waits for the device spinner to pick the vehicle and for the list; checks its order: day header, current hour. */
	private static ListView awaitList(Activity screen, int hours) throws InterruptedException {
		ListView list = (ListView) screen.findViewById(R.id.listview);
		// Runs 100 ms of main-looper time so posted work, such as the spinner's selection
		// callback, happens before the list is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(() -> hourRows(list) >= hours);
		// Position 0 holds the list header with the range buttons, so the day header sits at 1 and
		// the first hour row at 2.
		assertTrue(list.getItemAtPosition(1) instanceof HistoryHeaderCell);
		Calendar hour = Calendar.getInstance();
		hour.setTime(((HistoryStatusCell) list.getItemAtPosition(2)).data.datetimeLocal);
		// Only the hour-of-day field is compared, so the row's date is not checked here.
		assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), hour.get(Calendar.HOUR_OF_DAY));
		return list;
	}

	@Test
	public void moreHistoryFromTheMenuListsTheLast24HoursThenACustomRange() throws Exception {
		ActivityController<MapActivity> map = SideMenuJobsTest.startMap(null);
		SideMenuJobsTest.tapRow(map.get(), MoreHistoryMenuItem.class);
		// The map is torn down before the next screen is built; next still reads the intent the
		// map started from its shadow.
		map.pause().stop().destroy();
		MoreHistoryActivity2 history = SideMenuJobsTest.next(map.get(), MoreHistoryActivity2.class);

		ListView list = awaitList(history, 24);
		assertEquals(24, hourRows(list));
		history.findViewById(R.id.button_yesterday).performClick();
		// Start of yesterday in the default zone as epoch millis; the wait below expects the last
		// hour row, at count - 2 just above the footer, to carry exactly this time.
		long yesterday = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		waitFor(() -> list.getItemAtPosition(list.getCount() - 2) instanceof HistoryStatusCell
				&& ((HistoryStatusCell) list.getItemAtPosition(list.getCount() - 2)).data.datetimeLocal.getTime() == yesterday);
		assertEquals(24, hourRows(list)); // yesterday's hours only
		history.findViewById(R.id.button_custom_date).performClick();
		assertEquals(View.VISIBLE, history.findViewById(R.id.frame_custom_date).getVisibility());
		// The custom range holds fewer than 24 hours, so a count strictly between 0 and 24
		// separates the reloaded list from yesterday's 24 rows.
		waitFor(() -> hourRows(list) > 0 && hourRows(list) < 24);
		// The custom range lists 6 hours, and picking it saves "custom" as the history mode.
		assertEquals(6, hourRows(awaitList(history, 6)));
		assertEquals("custom", SDPreferences.getInstance().getHistoryMode());
	}

	@Test
	public void firstMoreHistoryScreenListsTheHoursOfItsRange() throws Exception {
		// signIn returns the shared provider; choosing device 101 before the screen is built
		// decides which vehicle it loads.
		FleetServerSupport.signIn().selectedMenuDeviceID = 101;
		MoreHistoryActivity history = Robolectric.buildActivity(MoreHistoryActivity.class).setup().get();
		assertTrue(history.findViewById(R.id.button_24_hours).isSelected());
		// The selected range button is drawn with white text.
		assertEquals(Color.WHITE, ((Button) history.findViewById(R.id.button_24_hours)).getCurrentTextColor());
		ListView list = awaitList(history, 6);
		assertEquals(6, hourRows(list));
		list.performItemClick(null, 0, 0); // the header with the range buttons
		list.performItemClick(null, list.getCount() - 1, 0); // the footer
		// Neither the header nor the footer click starts an activity.
		assertNull(shadowOf(history).getNextStartedActivity());
	}
}
