/*
 * A side-menu row with a title and an icon placed left of the text, which swaps to a highlighted
 * image while pressed. The inflated cell is wrapped in a ViewHolder that keeps the title label,
 * and populateViewHolder resizes and fills that label on each bind.
 */
package evvero.mobile.core.ui.sidemenu;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import evvero.mobile.sdwebtrace.R;

public abstract class SDSideMenuBasicItem extends SDSideMenuItem {

	protected String _title;
	protected int _iconResId;
	protected int _highlightedIconResId;

	public SDSideMenuBasicItem(String title, int iconResId, int highlightedIconResId) {
		super();
		_title = title;
		_iconResId = iconResId;
		_highlightedIconResId = highlightedIconResId;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cell_menu_item;
	}

	@Override
	protected Object createViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.titleLabel = (TextView) v.findViewById(R.id.TitleLabel);
		return holder;
	}

	@Override
	protected Class<?> getViewHolderClass() {
		return ViewHolder.class;
	}

	@Override
	protected void populateViewHolder(Object viewHolder) {
		ViewHolder holder = (ViewHolder) viewHolder;
		ViewGroup.LayoutParams lp = holder.titleLabel.getLayoutParams();
		// On each bind the label width is set to the inherited menuSlideOffset.
		lp.width = menuSlideOffset;
		holder.titleLabel.setLayoutParams(lp);
		holder.titleLabel.setText(_title);

		Context context = holder.titleLabel.getContext();
		StateListDrawable icon = new StateListDrawable();
		// StateListDrawable uses the first state that matches, so the pressed state must be added
		// before the empty catch-all.
		icon.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(_highlightedIconResId));
		icon.addState(new int[]{}, context.getResources().getDrawable(_iconResId));
		// Intrinsic bounds keep each drawable at its natural size.
		holder.titleLabel.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	static class ViewHolder {
		public TextView titleLabel;
	}
}
