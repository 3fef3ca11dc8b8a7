/*
 * Side-menu row that only shows a loading layout; it carries no data, and tapping it does nothing
 * because execute is empty.
 */
package evvero.mobile.sdwebtrace;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import evvero.mobile.core.ui.sidemenu.SDSideMenuItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;

public class LoadingIndicatorMenuItem extends SDSideMenuItem {
    static class ViewHolder {
        public ViewGroup viewContent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.cell_menu_loading;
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
        // As with the other rows, the content width is forced to menuSlideOffset; the cast above
        // assumes the holder came from createViewHolder.
        lp.width = menuSlideOffset;
        vHolder.viewContent.setLayoutParams(lp);
    }

    @Override
    public void execute(Context context, SDSideMenuLayout menuLayout) {
    }
}
