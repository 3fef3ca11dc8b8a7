/*
 * Tests the side menu built from two static lists. SDSideMenuItem.typeClasses holds the row
 * classes registered as view types. SDSideMenuProvider.items holds the rows shown in the menu
 * list. Because both lists are static, each test clears them first. The first test checks that
 * view types are numbered by registration order and that a class never registered gets
 * IGNORE_ITEM_VIEW_TYPE. The second checks that a menu built in code wraps its content and opens.
 */
package evvero.mobile.core.ui.sidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import evvero.mobile.core.MainApplication;
import evvero.mobile.sdwebtrace.NoDeviceSelectedMenuItem;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.StatusInfoMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class SideMenuTest {

	@Before
	public void reset() {
		// Static lists would otherwise keep rows and types from an earlier test.
		SDSideMenuItem.typeClasses.clear();
		SDSideMenuProvider.items.clear();
	}

	@Test
	public void menuGivesEachRegisteredRowClassItsOwnViewType() {
		// Registering SDSideMenuHeader twice still adds one type, which is why the count below is
		// 2.
		SDSideMenuItem.addTypeCount(SDSideMenuHeader.class);
		SDSideMenuItem.addTypeCount(StatusInfoMenuItem.class);
		SDSideMenuItem.addTypeCount(SDSideMenuHeader.class);
		SDSideMenuProvider.items.add(new SDSideMenuHeader("TRACK VEHICLE"));
		SDSideMenuProvider.items.add(new StatusInfoMenuItem());
		SDSideMenuProvider.items.add(new NoDeviceSelectedMenuItem());
		SDSideMenuProvider.items.add(new SDSideMenuHeader("SETTINGS"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SDSideMenuLayout menu = new SDSideMenuLayout(activity);
		// Called by hand because the layout is built in code and not inflated. The menu's ListView
		// is then found as the first child of its first child.
		menu.onFinishInflate();
		activity.setContentView(menu);
		ListView list = (ListView) ((ViewGroup) menu.getChildAt(0)).getChildAt(0);
		// Measure and layout make the ListView create its visible rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		Adapter adapter = list.getAdapter();
		assertEquals(2, adapter.getViewTypeCount());
		assertEquals(0, adapter.getItemViewType(0));
		assertEquals(1, adapter.getItemViewType(1));
		// NoDeviceSelectedMenuItem was never registered, so its row is excluded from view
		// recycling.
		assertEquals(Adapter.IGNORE_ITEM_VIEW_TYPE, adapter.getItemViewType(2));
		assertEquals(0, adapter.getItemViewType(3));

		// All four rows fit in the 800-pixel height.
		assertEquals(4, list.getChildCount());
		TextView settings = (TextView) list.getChildAt(3).findViewById(R.id.TitleLabel);
		assertEquals("SETTINGS", settings.getText().toString());
		// The header title's width is set to the menu's slide offset.
		assertEquals(menu.getSlideOffset(), settings.getLayoutParams().width);

		View statusRow = list.getChildAt(1);
		// A status row of type 1 offered as convertView for a header position of type 0 is not
		// reused; a new view is returned.
		assertNotSame(statusRow, adapter.getView(0, statusRow, list));
	}

	@Test
	public void menuMadeInCodeSetsUpItsPanelsAndOpens() {
		SDSideMenuItem.addTypeCount(SDSideMenuHeader.class);
		SDSideMenuProvider.items.add(new SDSideMenuHeader("TRACK VEHICLE"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SDSideMenuLayout menu = new SDSideMenuLayout(activity);
		View content = new View(activity);
		menu.addView(content);
		activity.setContentView(menu);

		// Content added to the menu in code ends up inside its second child, not directly in the
		// menu.
		assertSame(menu.getChildAt(1), content.getParent());
		menu.slideOpen();
		// The opening is animated. Advancing the main looper by one second lets it finish before
		// the open flag is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(menu.getIsMenuOpen());
	}
}
