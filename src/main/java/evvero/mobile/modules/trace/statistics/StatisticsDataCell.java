/*
 * Renders a statistics row as a side-menu item by implementing SDSideMenuItem's hooks: the layout
 * id, creating and naming the view-holder class, and populating it. populateViewHolder formats the
 * stored date either as month and year or as day and month depending on the flag given to the
 * constructor, and appends units to the speed and distance. execute does nothing, so tapping this
 * item has no effect.
 */
package evvero.mobile.modules.trace.statistics;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import evvero.mobile.core.ui.sidemenu.SDSideMenuItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.sdwebtrace.R;

public class StatisticsDataCell extends SDSideMenuItem 
{
	private ViewHolder holder;
	private String avgSpeed;
	private String totalDistance;
	
	public Date date;
	
	/**
	 * True selects the "dd MMMM" day label; false selects "MMMM yyyy".
	 */
	private boolean isDateFormatddMMMM;
	
	public StatisticsDataCell(Date date, String avgSpeed, String totalDistance, boolean isDateFormatddMMMM)
	{
		this.date = date;
		this.avgSpeed = avgSpeed;
		this.totalDistance = totalDistance;
		
		this.isDateFormatddMMMM = isDateFormatddMMMM;
	}
	
	@Override
	protected int getLayoutId() 
	{
		return R.layout.cell_data_statistics;
	}
	
	@Override
	protected Object createViewHolder(View v)
	{
		// The holder is kept in a field as well as returned to the caller.
		holder = new ViewHolder();
	
		holder.month = (TextView) v.findViewById(R.id.month_text);
		holder.averageSpeedText = (TextView) v.findViewById(R.id.month_average_speed_text);
		holder.totalDistanceText = (TextView) v.findViewById(R.id.month_total_distance_text);
		holder.separatorView = (RelativeLayout) v.findViewById(R.id.separatorView);
		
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
		
		SimpleDateFormat sdf;
		
		if (!isDateFormatddMMMM)
		{
			// No locale is given, so month names follow the device's default language, unlike the
			// activities that force English.
			sdf = new SimpleDateFormat("MMMM yyyy");
		}
		else
		{
			sdf = new SimpleDateFormat("dd MMMM");
		}
		holder.month.setText(sdf.format(date));
		// The "km/h" unit is always appended to the speed text.
		holder.averageSpeedText.setText(avgSpeed + " km/h");
		
		// A null distance shows as blank; otherwise "km" is appended.
		if(totalDistance != null)
		{
			holder.totalDistanceText.setText(totalDistance + " km");
		}
		else
		{
			holder.totalDistanceText.setText("");
		}
	}

	@Override
	public void execute(Context context, SDSideMenuLayout menuLayout) 
	{
		
	}
	
	public static class ViewHolder 
	{
		public TextView month;
		public TextView averageSpeedText;
		public TextView totalDistanceText;
		public RelativeLayout separatorView;
	}
}
