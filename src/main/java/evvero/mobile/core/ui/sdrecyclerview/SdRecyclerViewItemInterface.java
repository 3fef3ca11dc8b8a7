/*
 * Contract for one row: a type id shared by rows of one holder kind, a holder factory, and a
 * binder.
 */
package evvero.mobile.core.ui.sdrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface SdRecyclerViewItemInterface<T extends RecyclerView.ViewHolder> {

    int getTypeId();

    public T createViewHolder(ViewGroup viewGroup);

    public void populateViewHolder(T holder);
}
