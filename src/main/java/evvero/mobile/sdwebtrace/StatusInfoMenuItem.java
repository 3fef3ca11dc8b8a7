/*
 * Describes a side-menu cell whose status content area is as wide as the menu's slide offset and
 * which does nothing when executed; its holder caches that content container.
 */
package evvero.mobile.sdwebtrace;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import evvero.mobile.core.ui.sidemenu.SDSideMenuItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;

public class StatusInfoMenuItem extends SDSideMenuItem
{

    static class ViewHolder
    {
        public ViewGroup    viewContent;
    }

    @Override
    protected int getLayoutId ()
    {
        return R.layout.cell_menu_status_info;
    }

    @Override
    protected Object createViewHolder ( View view )
    {
        ViewHolder viewHolder = new ViewHolder();
        // If the layout has no view_content child, viewContent stays null and populateViewHolder
        // fails on getLayoutParams.
        viewHolder.viewContent = (ViewGroup) view.findViewById(R.id.view_content);
        return viewHolder;
    }

    @Override
    protected Class<?> getViewHolderClass ()
    {
        return ViewHolder.class;
    }

    @Override
    protected void populateViewHolder ( Object viewHolder )
    {
        ViewHolder holder = (ViewHolder) viewHolder;

        ViewGroup.LayoutParams layoutParams = holder.viewContent.getLayoutParams();
        // Width comes from the inherited menuSlideOffset; the params are set back so the view is
        // laid out again.
        layoutParams.width = menuSlideOffset;
        holder.viewContent.setLayoutParams(layoutParams);
    }

    @Override
    public void execute ( Context context, SDSideMenuLayout menuLayout )
    {
        // does nothing...
    }
}
