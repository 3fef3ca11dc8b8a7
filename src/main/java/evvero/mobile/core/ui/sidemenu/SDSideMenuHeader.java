/*
 * A side-menu section title: it inflates the header layout, sizes its label to menuSlideOffset and
 * shows the title. execute() is empty, so selecting a header has no effect.
 */
package evvero.mobile.core.ui.sidemenu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import evvero.mobile.sdwebtrace.R;

public class SDSideMenuHeader extends SDSideMenuItem {

	protected String _title;

	public SDSideMenuHeader(String title) {
		super();
		_title = title;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cell_menu_header;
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
		// The width is set the same way as in the basic item, to menuSlideOffset.
		lp.width = menuSlideOffset;
		holder.titleLabel.setLayoutParams(lp);
		holder.titleLabel.setText(_title);
	}

	@Override
	public void execute(Context context, SDSideMenuLayout menuLayout) {
	}

	static class ViewHolder {
		public TextView titleLabel;
	}
}
