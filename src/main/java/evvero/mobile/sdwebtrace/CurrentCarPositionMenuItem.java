/*
 * Side-menu row that brings the map back to following the tracked device: on the map screen it
 * closes the menu and calls followDevice, elsewhere it starts the map screen with a follow flag
 * and finishes the current screen.
 */
package evvero.mobile.sdwebtrace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import evvero.mobile.core.ui.sidemenu.SDSideMenuItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.modules.map.MapActivity;

public class CurrentCarPositionMenuItem extends SDSideMenuItem {

    @Override
    protected int getLayoutId() {
        return R.layout.cell_menu_current_car_location;
    }

    @Override
    protected Object createViewHolder(View v) {
        ViewHolder vHolder = new ViewHolder();
        vHolder.viewContent = (ViewGroup) v.findViewById(R.id.view_content);
        return vHolder;
    }

    @Override
    protected Class<?> getViewHolderClass() {
        return ViewHolder.class;
    }

    @Override
    protected void populateViewHolder(Object viewHolder) {
        ViewHolder vHolder = (ViewHolder) viewHolder;

        ViewGroup.LayoutParams lp = vHolder.viewContent.getLayoutParams();
        // The content width is forced to menuSlideOffset from the base item, so the row takes that
        // width rather than the one in its layout.
        lp.width = menuSlideOffset;
        vHolder.viewContent.setLayoutParams(lp);
    }

    @Override
    public void execute(Context context, SDSideMenuLayout menuLayout) {
        if (context instanceof MapActivity) {

            menuLayout.slideClose();
            ((MapActivity) context).followDevice();

        } else {

            // This branch casts context to Activity to finish it, so execute must be given an
            // Activity context; the map screen reads the request as the boolean extra
            // shouldFollowDevice.
            Intent mapIntent = new Intent(context, MapActivity.class);
            mapIntent.putExtra("shouldFollowDevice", true);
            context.startActivity(mapIntent);
            ((Activity) context).finish();

        }
    }

    static class ViewHolder {
        public ViewGroup viewContent;
    }
}
