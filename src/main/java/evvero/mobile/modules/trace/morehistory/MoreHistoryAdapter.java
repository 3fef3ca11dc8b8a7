/*
 * Lets a list show mixed SDSideMenuItem rows. Each item builds its own view. An item's view type
 * is the index of the first class in SDSideMenuItem.typeClasses that it is an instance of, so a
 * recycled view is handed only to a row of the same kind.
 */
package evvero.mobile.modules.trace.morehistory;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import evvero.mobile.core.ui.sidemenu.SDSideMenuItem;

public class MoreHistoryAdapter extends ArrayAdapter<SDSideMenuItem>
{
	private Context mContext;
	private List<SDSideMenuItem> items;
	
	public MoreHistoryAdapter(Context context, int resource, List<SDSideMenuItem> objects)
	{
		super(context, 0, objects);
		mContext = context;
		items = objects;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SDSideMenuItem i = getItem(position);
		return i.getView(mContext, convertView, parent);
	}
	
	@Override
	public int getItemViewType(int position)
	{
		SDSideMenuItem i = items.get(position);
		int j = 0;
		// If typeClasses lists A then B and the item is a B, the loop stops with j = 1. With no
		// match, j ends equal to the list size and the method returns IGNORE_ITEM_VIEW_TYPE.
		for (Class<?> kelas : i.typeClasses)
		{
			if (kelas.isInstance(i))
			{
				break;
			}
			j += 1;
		}
		
		return j < SDSideMenuItem.typeClasses.size() ? j : IGNORE_ITEM_VIEW_TYPE;
	}
	
	public int getViewTypeCount()
	{
		return SDSideMenuItem.typeClasses.size();
	}
	
	public int getCount()
	{
		return items.size();
	}
}
