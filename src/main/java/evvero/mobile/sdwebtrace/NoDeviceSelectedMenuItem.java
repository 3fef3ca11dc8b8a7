/*
 * Side-menu row with a single label, shown when no device is selected; it holds no data and has no
 * tap action.
 */
package evvero.mobile.sdwebtrace;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import evvero.mobile.core.ui.sidemenu.SDSideMenuItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;

public class NoDeviceSelectedMenuItem extends SDSideMenuItem {
    static class ViewHolder {
        public TextView labelText;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.cell_menu_no_device_selected;
    }

    @Override
    protected Object createViewHolder(View v) {
        ViewHolder vHolder = new ViewHolder();
        vHolder.labelText = (TextView) v.findViewById(R.id.label_text);
        return vHolder;
    }

    @Override
    protected Class<?> getViewHolderClass() {
        return ViewHolder.class;
    }

    @Override
    protected void populateViewHolder(Object viewHolder) {
        ViewHolder vHolder = (ViewHolder) viewHolder;

        // The holder keeps no container view, so the width goes on the label itself and the text
        // area spans menuSlideOffset.
        ViewGroup.LayoutParams lp = vHolder.labelText.getLayoutParams();
        lp.width = menuSlideOffset;
        vHolder.labelText.setLayoutParams(lp);
    }

    @Override
    public void execute(Context context, SDSideMenuLayout menuLayout) {}

}
