/*
 * Side-menu entry for the map: inside MapActivity it only closes the menu; anywhere else it starts
 * MapActivity and finishes the current screen, which throws if context is not an Activity.
 */
package evvero.mobile.modules.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import evvero.mobile.core.ui.sidemenu.SDSideMenuBasicItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.sdwebtrace.R;

public class MapMenuItem extends SDSideMenuBasicItem {

	public MapMenuItem() {
		super("Map",R.drawable.menu_map_black, R.drawable.menu_map_black);
	}
	
	@Override
	public void execute(final Context context,SDSideMenuLayout menuLayout) {
		if(context instanceof MapActivity){
			menuLayout.slideClose();
		}else{
			Intent intent = new Intent(context, MapActivity.class);
			context.startActivity(intent);
			((Activity)context).finish();	
		}
	}
}
