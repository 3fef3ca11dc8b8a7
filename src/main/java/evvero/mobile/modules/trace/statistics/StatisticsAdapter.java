/*
 * Fills the statistics list rows from a list of Statistics that the caller shares with this
 * adapter. getView inflates cell_data_statistics only when no recycled view is given, caches the
 * row's TextViews and separator in a ViewHolder stored as the view's tag, and then writes the
 * row's label, speed and distance. The separator is hidden on the last row only.
 */
package evvero.mobile.modules.trace.statistics;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import evvero.mobile.sdwebtrace.R;

public class StatisticsAdapter extends ArrayAdapter<Statistics> 
{
	private Context mContext;	
	private List<Statistics> items;
	
	public StatisticsAdapter(Context context, List<Statistics> objects) 
	{
		// Resource id 0 is passed because getView is overridden and the base layout is never
		// inflated.
		super(context, 0, objects);
		mContext = context;
		items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{				
		ViewHolder viewHolder;

		if (convertView == null)
		{
			// The cast requires the context to be an Activity; both statistics activities pass
			// themselves. Inflating with the parent but not attaching gives the row the parent's
			// layout params.
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.cell_data_statistics, parent, false);
			
			viewHolder = new ViewHolder();
			
			viewHolder.monthOrDateName = (TextView) convertView.findViewById(R.id.month_text);
			viewHolder.averageSpeed = (TextView) convertView.findViewById(R.id.month_average_speed_text);
			viewHolder.totalDistance = (TextView) convertView.findViewById(R.id.month_total_distance_text);
			viewHolder.separatorView = (RelativeLayout) convertView.findViewById(R.id.separatorView);
			
			convertView.setTag(viewHolder);
		} else 
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Hides the separator under the last row only, e.g. position 5 of 6 items.
		if (position == items.size()-1)
		{
			viewHolder.separatorView.setVisibility(View.GONE);
		} else 
		{
			viewHolder.separatorView.setVisibility(View.VISIBLE);
		}


		Statistics objectItem = items.get(position);

		// A null item leaves whatever text the recycled view already showed.
		if (objectItem != null) 
		{
			viewHolder.monthOrDateName.setText(objectItem.getMonthName());
			viewHolder.averageSpeed.setText(objectItem.getAverageSpeed());
			viewHolder.totalDistance.setText(objectItem.getTotalDistance());
		}

		return convertView;
	}


	private static class ViewHolder 
	{
		TextView monthOrDateName;
		TextView totalDistance;
		TextView averageSpeed;
		RelativeLayout separatorView;
	}
}
