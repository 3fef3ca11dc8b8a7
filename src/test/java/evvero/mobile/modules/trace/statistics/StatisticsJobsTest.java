package evvero.mobile.modules.trace.statistics;

import static evvero.mobile.sdwebtrace.SideMenuJobsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import evvero.mobile.FleetServerSupport;
import evvero.mobile.modules.map.MapActivity;
import evvero.mobile.modules.trace.morehistory.HistoryStatusCell;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.SideMenuJobsTest;

@RunWith(RobolectricTestRunner.class)
public class StatisticsJobsTest {

	@Test
	public void statisticsLeadFromTheMenuThroughMonthAndDayToAnHourOnTheMap() throws Exception {
		ActivityController<MapActivity> start = SideMenuJobsTest.startMap(null);
		SideMenuJobsTest.tapRow(start.get(), StatisticsMenuItem.class);
		assertTrue(start.get().isFinishing());
		start.pause().stop().destroy();
		Calendar now = Calendar.getInstance();

		StatisticsActivity months = next(start.get(), StatisticsActivity.class);
		ListView list = (ListView) months.findViewById(R.id.listview);
		assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(now.getTime()),
				((Statistics) list.getItemAtPosition(1)).getMonthName());
		list.performItemClick(null, 1, 1);

		DetailStatisticsActivity days = next(months, DetailStatisticsActivity.class);
		list = (ListView) days.findViewById(R.id.listview);
		assertEquals(new SimpleDateFormat("dd MMMM", Locale.ENGLISH).format(now.getTime()),
				((Statistics) list.getItemAtPosition(1)).getMonthName());
		list.performItemClick(null, 1, 1);

		StatisticsTrackingActivity hours = next(days, StatisticsTrackingActivity.class);
		ListView hourList = (ListView) hours.findViewById(R.id.listview);
		FleetServerSupport.waitFor(() -> hourList.getCount() > 2);
		int rows = hourList.getCount() - 2;
		assertEquals(now.get(Calendar.HOUR_OF_DAY) + 1, rows);
		hourList.performItemClick(null, 0, 0); // the day title: nothing to open
		assertEquals(null, shadowOf(hours).getNextStartedActivity());
		HistoryStatusCell hour = (HistoryStatusCell) hourList.getItemAtPosition(Math.min(2, rows));
		hourList.performItemClick(null, Math.min(2, rows), 0);

		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class,
				shadowOf(hours).getNextStartedActivity()).setup();
		assertEquals(101, map.getIntent().getIntExtra("history.device", -1));
		SideMenuJobsTest.assertHistoryShown(map.get(), hour.data.datetimeLocal.getTime());
		map.pause().stop().destroy();
	}
}
