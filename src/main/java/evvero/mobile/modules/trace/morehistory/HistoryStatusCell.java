/*
 * A side-menu list row for one hour of a device's status history. It hands the status list to a
 * DeviceActivityIndicator and labels the hour span. The span starts at the device's local time
 * truncated to the hour. The highlighted slot comes from how much of that hour has passed up to
 * now, and the indicator animates only when that hour is the current one.
 */
package evvero.mobile.modules.trace.morehistory;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import evvero.mobile.core.ui.sidemenu.SDSideMenuItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.modules.trace.device.service.DeviceHistoryStatusListServiceOutput;
import evvero.mobile.sdwebtrace.R;
import evvero.mobile.sdwebtrace.ui.DeviceActivityIndicator;

public class HistoryStatusCell extends SDSideMenuItem
{
	public DeviceHistoryStatusListServiceOutput data;
	
	public HistoryStatusCell(DeviceHistoryStatusListServiceOutput data)
	{
		super();
		this.data = data;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.cell_device_history;
	}

	@Override
	protected Object createViewHolder(View v)
	{
		ViewHolder holder = new ViewHolder();
		holder.indicator = (DeviceActivityIndicator) v.findViewById(R.id.device_activity_indicator);
		holder.timeLabel = (TextView) v.findViewById(R.id.text_time_label);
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
		
		holder.indicator.setActivities(data.statusList);
		
		Calendar calendar = Calendar.getInstance();
		Date date = new Date();
		calendar.setTime(date);
		
		Calendar deviceCalendar = Calendar.getInstance();
		deviceCalendar.setTime(data.datetimeLocal);
		// Truncates the device time to the start of its hour, so the elapsed time below is
		// measured from hh:00.
		deviceCalendar.set(Calendar.MINUTE, 0);
		deviceCalendar.set(Calendar.SECOND, 0);
		deviceCalendar.set(Calendar.MILLISECOND, 0);
		
		if (data.statusList.length > 0)
		{
			int activity = 0;
			// Each status entry covers 3,600,000 ms divided by the list length. For example, 12
			// entries give 300,000 ms slots, so 25 minutes into the hour gives slot 5. The length
			// check above keeps this division away from an empty list.
			activity = (int) ((calendar.getTimeInMillis() - deviceCalendar.getTimeInMillis()) / ((3600.0f * 1000.0f / data.statusList.length)));
			holder.indicator.setCurrentActivity(activity);
		}
		else
		{
			holder.indicator.setCurrentActivity(0);
		}
		
		// Compares the year, month, day and hour of now with the device hour. A match means the
		// row is the hour still in progress.
		if (calendar.get(Calendar.YEAR) == deviceCalendar.get(Calendar.YEAR)
				&& calendar.get(Calendar.MONTH) == deviceCalendar.get(Calendar.MONTH)
				&& calendar.get(Calendar.DATE) == deviceCalendar.get(Calendar.DATE)
				&& calendar.get(Calendar.HOUR_OF_DAY) == deviceCalendar.get(Calendar.HOUR_OF_DAY))
		{
			holder.indicator.setAnimate(true);
			int hour = deviceCalendar.get(Calendar.HOUR_OF_DAY); 
			// The hour is still running, so device hour 14 shows "14.00 - Now".
			holder.timeLabel.setText(String.format("%02d.00 - Now", hour));
		}
		else
		{
			holder.indicator.setAnimate(false);
			holder.indicator.invalidate();
			int hour = deviceCalendar.get(Calendar.HOUR_OF_DAY); 
			// The hour is over, so hour 14 shows "14.00 - 15.00". hour + 1 is not wrapped, so hour
			// 23 prints "23.00 - 24.00". The invalidate call redraws the indicator now that
			// animation is off.
			holder.timeLabel.setText(String.format("%02d.00 - %02d.00", hour, hour + 1));
		}
	}

	@Override
	public void execute(Context context, SDSideMenuLayout menuLayout)
	{
	}
	
	private static class ViewHolder
	{
		public DeviceActivityIndicator indicator;
		public TextView timeLabel;
	}
}
