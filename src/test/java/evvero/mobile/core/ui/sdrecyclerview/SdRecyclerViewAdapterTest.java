/*
 * Tests SdRecyclerViewAdapter's single dataset list. It keeps headers, data items, footers and an
 * optional loading row in that order, while get and getDataCount count only the data part. The
 * test items reuse a header cell layout and the loading item's ViewHolder so real views can be
 * inflated. It also checks the order of the range notices that animateTo sends, and that the
 * sticky decoration picks the section item of the top visible row.
 */
package evvero.mobile.core.ui.sdrecyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import evvero.mobile.core.MainApplication;
import evvero.mobile.sdwebtrace.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class SdRecyclerViewAdapterTest {

	/**
	 * A minimal item: its layout holds a TitleLabel text view, and its holder class is borrowed
	 * from the loading item.
	 */
	static class Row extends SdRecyclerViewItem<SdRecyclerViewLoadingItem.ViewHolder> {
		protected int getViewId() { return R.layout.cell_history_header; }
		protected SdRecyclerViewLoadingItem.ViewHolder onCreateViewHolder(View view) { return new SdRecyclerViewLoadingItem.ViewHolder(view); }
		protected void onPopulateViewHolder(SdRecyclerViewLoadingItem.ViewHolder holder) { }
	}

	/**
	 * A separate subclass, so clearTypes can be shown removing only instances of one class.
	 */
	static class Other extends Row { }

	/**
	 * Marks the start of a section for SdRecyclerViewStickyDeco.
	 */
	static class Sticky extends Row implements SdRecyclerViewStickyItem { }

	@Test
	public void itemsGoBetweenHeadersAndFooters() {
		SdRecyclerViewAdapter adapter = new SdRecyclerViewAdapter();
		Row header = new Row(), footer = new Row(), a = new Row(), b = new Row(), c = new Row();
		SdRecyclerViewLoadingItem loading = new SdRecyclerViewLoadingItem(R.layout.cell_menu_loading, null);
		adapter.addHeader(header);
		adapter.addFooter(footer);
		adapter.add(a);
		adapter.addAll(Arrays.asList(b, c));
		// The loading row is set last but ends up after the footer.
		adapter.setLoading(loading);

		assertEquals(Arrays.asList(header, a, b, c, footer, loading), adapter.dataset);
		// getDataCount and get skip the header, footer and loading row, so data index 1 is b.
		assertEquals(3, adapter.getDataCount());
		assertEquals(b, adapter.get(1));
		// The header and footer are both Row and share a view type. The loading row gets a
		// different one.
		assertEquals(adapter.getItemViewType(0), adapter.getItemViewType(4));
		assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(5));

		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// The view type alone is enough for the adapter to inflate the matching layout.
		RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
		assertTrue(holder.itemView.findViewById(R.id.TitleLabel) instanceof TextView);
	}

	@Test
	public void animateToClearAndClearTypesKeepTheShownRowsInStep() {
		SdRecyclerViewAdapter adapter = new SdRecyclerViewAdapter();
		Row header = new Row(), a = new Row(), b = new Row(), c = new Row();
		adapter.addHeader(header);
		// Other sits between a and b, so clearTypes has to remove from the middle of the data.
		adapter.addAll(Arrays.asList(a, new Other(), b));
		final List<String> notices = new ArrayList<>();
		// The observer records adapter positions, which count the header, so the first data row is
		// position 1.
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			public void onItemRangeRemoved(int start, int count) { notices.add("removed " + start); }
			public void onItemRangeInserted(int start, int count) { notices.add("inserted " + start); }
			public void onItemRangeMoved(int from, int to, int count) { notices.add("moved " + from + ">" + to); }
		});

		// clearTypes adds no range notice to the list, so all three recorded notices come from the
		// animateTo calls.
		adapter.clearTypes(Other.class);
		assertEquals(Arrays.asList(a, b), Arrays.asList(adapter.get(0), adapter.get(1)));
		// Going from [a,b] to [b,c] removes a at position 1, then inserts c at position 2.
		adapter.animateTo(Arrays.asList(b, c));
		assertEquals(Arrays.asList(header, b, c), adapter.dataset);
		// Going from [b,c] to [c,b] is one move from position 1 to position 2, with no removal or
		// insertion.
		adapter.animateTo(Arrays.asList(c, b));
		assertEquals(Arrays.asList(header, c, b), adapter.dataset);
		assertEquals(Arrays.asList("removed 1", "inserted 2", "moved 1>2"), notices);

		SdRecyclerViewLoadingItem loading = new SdRecyclerViewLoadingItem(R.layout.cell_menu_loading, null);
		adapter.setLoading(loading);
		// clear drops only the data rows and keeps the header and the loading row.
		adapter.clear();
		assertEquals(Arrays.asList(header, loading), adapter.dataset);
	}

	@Test
	public void stickyHeaderIsTheSectionOfTheTopRow() {
		SdRecyclerViewAdapter adapter = new SdRecyclerViewAdapter();
		Sticky first = new Sticky(), second = new Sticky();
		adapter.addHeader(new Row());
		adapter.add(first);
		// The first sticky item is at adapter position 1, its 40 rows fill positions 2 to 41, and
		// the second sticky item is at 42.
		for (int i = 0; i < 40; i++) adapter.add(new Row());
		adapter.add(second);
		for (int i = 0; i < 40; i++) adapter.add(new Row());
		RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
		LinearLayoutManager manager = new LinearLayoutManager(RuntimeEnvironment.getApplication());
		list.setLayoutManager(manager);
		list.setAdapter(adapter);

		// far into the first section (no next header on screen), then its last row just above the second header
		for (int top : new int[] { 20, 41 }) {
			// Measure and layout must follow the scroll so the layout manager places children at
			// the new top before the decoration reads them.
			manager.scrollToPositionWithOffset(top, 0);
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 400);
			// A new decoration each round, so currentHeaderItem comes only from this frame.
			SdRecyclerViewStickyDeco deco = new SdRecyclerViewStickyDeco();
			deco.onDrawOver(new Canvas(), list, new RecyclerView.State());
			// With row 20 or row 41 at the top, the header shown is still the first section's
			// item.
			assertSame(first, deco.currentHeaderItem);
		}
	}
}
