/*
 * A side-menu list row that shows a date as a section header. Its overrides supply the header
 * layout, build a holder bound to the TitleLabel view, and fill that label with the formatted
 * date. execute is empty, so selecting the row does nothing.
 */
package evvero.mobile.modules.trace.morehistory;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import evvero.mobile.core.ui.sidemenu.SDSideMenuItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.sdwebtrace.R;

public class HistoryHeaderCell extends SDSideMenuItem
{
	public Date date;
	
	public HistoryHeaderCell(Date date)
	{
		super();
		this.date = date;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.cell_history_header;
	}

	@Override
	protected Object createViewHolder(View v)
	{
		ViewHolder holder = new ViewHolder();
		holder.day = (TextView) v.findViewById(R.id.TitleLabel);
		return holder;
	}

	@Override
	protected Class<?> getViewHolderClass()
	{
		return ViewHolder.class;
	}

	@Override
	protected void populateViewHolder(Object viewHolder)
	{
		ViewHolder holder = (ViewHolder) viewHolder;
		
		// A new formatter is built on every populate and uses the device's default locale. It
		// prints the full weekday name, a two-digit day, the full month name and a four-digit
		// year.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMM yyyy");
		holder.day.setText(sdf.format(date));
	}

	@Override
	public void execute(Context context, SDSideMenuLayout menuLayout)
	{
	}
	
	public static class ViewHolder
	{
		public TextView day;
	}
}
