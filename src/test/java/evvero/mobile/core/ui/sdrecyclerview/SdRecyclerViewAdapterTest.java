package evvero.mobile.core.ui.sdrecyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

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

	static class Row extends SdRecyclerViewItem<SdRecyclerViewLoadingItem.ViewHolder> {
		protected int getViewId() { return R.layout.cell_history_header; }
		protected SdRecyclerViewLoadingItem.ViewHolder onCreateViewHolder(View view) { return new SdRecyclerViewLoadingItem.ViewHolder(view); }
		protected void onPopulateViewHolder(SdRecyclerViewLoadingItem.ViewHolder holder) { }
	}

	@Test
	public void itemsGoBetweenHeadersAndFooters() {
		SdRecyclerViewAdapter adapter = new SdRecyclerViewAdapter();
		Row header = new Row(), footer = new Row(), a = new Row(), b = new Row(), c = new Row();
		SdRecyclerViewLoadingItem loading = new SdRecyclerViewLoadingItem(R.layout.cell_menu_loading, null);
		adapter.addHeader(header);
		adapter.addFooter(footer);
		adapter.add(a);
		adapter.addAll(Arrays.asList(b, c));
		adapter.setLoading(loading);

		assertEquals(Arrays.asList(header, a, b, c, footer, loading), adapter.dataset);
		assertEquals(3, adapter.getDataCount());
		assertEquals(b, adapter.get(1));
		assertEquals(adapter.getItemViewType(0), adapter.getItemViewType(4));
		assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(5));

		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
		assertTrue(holder.itemView.findViewById(R.id.TitleLabel) instanceof TextView);
	}
}
