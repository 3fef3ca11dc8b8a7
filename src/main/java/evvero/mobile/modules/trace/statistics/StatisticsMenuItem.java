/*
 * Side-menu entry for the statistics screen. When tapped inside StatisticsActivity it just closes
 * the menu; from any other screen it starts StatisticsActivity and finishes the current activity,
 * so the screens do not pile up on the back stack. populateViewHolder widens the entry's content
 * to the inherited menuSlideOffset.
 */
package evvero.mobile.modules.trace.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import evvero.mobile.core.ui.sidemenu.SDSideMenuItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.sdwebtrace.R;

public class StatisticsMenuItem extends SDSideMenuItem 
{
	@Override
	public void execute(Context context, SDSideMenuLayout menuLayout) 
	{
		if (context instanceof StatisticsActivity) 
		{
			menuLayout.slideClose();
		}
		else
		{
			Intent intent = new Intent(context, StatisticsActivity.class);
			context.startActivity(intent);
			
			((Activity)context).finish();
		}
	}

	@Override
	protected int getLayoutId() 
	{
		return R.layout.cell_menu_statistics;
	}

	@Override
	protected Object createViewHolder(View v)
	{
		ViewHolder holder = new ViewHolder();
		
		holder.viewContent = (ViewGroup) v.findViewById(R.id.view_content);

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
		
		ViewGroup.LayoutParams layoutParams = holder.viewContent.getLayoutParams();
        // menuSlideOffset is inherited from SDSideMenuItem and sets the content width for each row
        // that is shown.
        layoutParams.width = menuSlideOffset;
		
		holder.viewContent.setLayoutParams(layoutParams);
	}
	
	static class ViewHolder 
	{
		public ViewGroup viewContent;
	}
}
