/*
 * Backs a ListView with MenuListItem rows, inflating a header or item layout by the item's type
 * and caching the title view in a holder. Item rows get a left icon built as a StateListDrawable
 * from drawable names looked up at runtime.
 */
package evvero.mobile.modules;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import evvero.mobile.sdwebtrace.R;

public class MenuListAdapter extends BaseAdapter {
	protected ArrayList<MenuListItem> _data = new ArrayList<MenuListItem>();
	protected Context _context;
	
	public MenuListAdapter(Context context){
		super();
		_context = context;
	}
	
	/**
	 * Keeps the given list itself, not a copy, and notifyDataSetInvalidated tells the list view
	 * the old data is gone; passing null makes getCount throw.
	 */
	public void setData(ArrayList<MenuListItem> data) {
		_data = data;
		this.notifyDataSetInvalidated();
	}
	
	@Override
	public int getCount() {
		return _data.size();
	}
	@Override
	public MenuListItem getItem(int position) {
		return _data.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Matches TYPE_ITEM 0 and TYPE_HEADER 1, since getItemViewType returns item.type as is;
		// the list view needs that value to stay within 0 to 1.
		return 2;
	}
	
    @Override
    public int getItemViewType(int position) {
    	MenuListItem item = getItem(position);
    	return item.type;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		MenuListItem item = getItem(position);
		View rowView = convertView;
		MenuItemCellViewHolder viewHolder;
		
		if(item.type == MenuListItem.TYPE_HEADER){
			// The list view only hands back a row of the same view type, so a non-null one already
			// holds a view holder in its tag.
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(
					      Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.cell_menu_header, parent, false);
				
				viewHolder = new MenuItemCellViewHolder();
				viewHolder.titleLabel = (TextView) rowView.findViewById(R.id.TitleLabel);
				rowView.setTag(viewHolder);
			}else{
				rowView = convertView;
				viewHolder = (MenuItemCellViewHolder) rowView.getTag();
			}
			
			viewHolder.titleLabel.setText(item.title);
			
		}else if(item.type == MenuListItem.TYPE_ITEM){
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(
					      Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.cell_menu_item, parent, false);
				
				viewHolder = new MenuItemCellViewHolder();
				viewHolder.titleLabel = (TextView) rowView.findViewById(R.id.TitleLabel);
				rowView.setTag(viewHolder);
			}else{
				rowView = convertView;
				viewHolder = (MenuItemCellViewHolder) rowView.getTag();
			}
			
			viewHolder.titleLabel.setText(item.title);
			
			StateListDrawable iconDrawableStates = null;
			// The pressed state goes in first because StateListDrawable uses the first state set
			// that matches; the empty set added for iconName matches every state and, if added
			// first, would hide the pressed icon.
			if(item.highlightedIconName != null){
				if(iconDrawableStates == null){
					iconDrawableStates = new StateListDrawable();
				}
				// getIdentifier returns 0 for an unknown name, and getDrawable then throws.
				int resourceId = _context.getResources().getIdentifier(item.highlightedIconName, "drawable", _context.getPackageName());
				iconDrawableStates.addState(new int[]{android.R.attr.state_pressed}, _context.getResources().getDrawable(resourceId));
			}
			if(item.iconName != null){
				if(iconDrawableStates == null){
					iconDrawableStates = new StateListDrawable();
				}
				int resourceId = _context.getResources().getIdentifier(item.iconName, "drawable", _context.getPackageName());
				iconDrawableStates.addState(new int[]{}, _context.getResources().getDrawable(resourceId));
			}
			
			// If both names are null this sets no icon, which clears the one left on a reused row.
			viewHolder.titleLabel.setCompoundDrawablesWithIntrinsicBounds(iconDrawableStates, null, null, null);
		}
		
		return rowView;
	}
}
