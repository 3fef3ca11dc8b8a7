/*
 * Side menu entry for the speeding alert screen: when that screen is already showing it only
 * closes the menu, otherwise it launches the screen and finishes the current activity, so the
 * context must be an Activity.
 */
package evvero.mobile.modules.trace.speeding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import evvero.mobile.core.ui.sidemenu.SDSideMenuBasicItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.sdwebtrace.R;

public class SpeedingMenuItem extends SDSideMenuBasicItem {
	public SpeedingMenuItem() {
		super("Speeding Alert", 
				R.drawable.menu_speeding_black,
				R.drawable.menu_speeding_black);
	}
	@Override
	public void execute(Context context, SDSideMenuLayout menuLayout) {
		if(context instanceof SpeedingActivity){
			menuLayout.slideClose();
		}
		else{
			Intent intent = new Intent(context, SpeedingActivity.class);
			context.startActivity(intent);
			((Activity)context).finish();
		}
	}
}
