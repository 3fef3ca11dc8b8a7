/*
 * Side-menu row labelled "Profile", using the same drawable for both icons. Executing it only
 * closes the menu when the current screen is already AccountActivity; otherwise it starts
 * AccountActivity and finishes the current activity.
 */
package evvero.mobile.modules.trace.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import evvero.mobile.core.ui.sidemenu.SDSideMenuBasicItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.sdwebtrace.R;

public class ProfileMenuItem extends SDSideMenuBasicItem {

	public ProfileMenuItem() {
		super("Profile", R.drawable.menu_profile_black, R.drawable.menu_profile_black);
	}

	@Override
	public void execute(Context context, SDSideMenuLayout menuLayout) {
		// Avoids stacking a second AccountActivity on top of itself.
		if (context instanceof AccountActivity) {
			menuLayout.slideClose();
		} else {
			Intent intent = new Intent(context, AccountActivity.class);
			context.startActivity(intent);
			((Activity) context).finish();
		}
	}
}
