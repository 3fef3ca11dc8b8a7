/*
 * Side menu entry that opens the towing alert screen. If that screen is already showing, it only
 * closes the menu. Otherwise it starts the screen and finishes the current activity, so the
 * previous screen does not stay in the back stack. The context must be an Activity, because it is
 * cast in order to finish it.
 */
package evvero.mobile.modules.trace.tow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import evvero.mobile.core.ui.sidemenu.SDSideMenuBasicItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.sdwebtrace.R;

public class TowCarMenuItem extends SDSideMenuBasicItem {
    public TowCarMenuItem() {
        super("Towing Alert", R.drawable.menu_tow, R.drawable.menu_tow);
    }

    @Override
    public void execute(Context context, SDSideMenuLayout menuLayout) {
        if (context instanceof TowCarActivity) {
            menuLayout.slideClose();
        } else {
            Intent intent = new Intent(context, TowCarActivity.class);
            context.startActivity(intent);
            ((Activity) context).finish();
        }
    }
}
