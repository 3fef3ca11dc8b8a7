/*
 * Base for RecyclerView rows: subclasses supply a layout id, build a holder from the inflated view
 * and fill it on bind. The view type id is derived from the concrete class and shared by all of
 * its instances.
 */
package evvero.mobile.core.ui.sdrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class SdRecyclerViewItem<T extends RecyclerView.ViewHolder> implements SdRecyclerViewItemInterface<T> {

    private static final ArrayList<Class<?>> sTypeClasses = new ArrayList<>();

    public SdRecyclerViewItem() {
    }

    @Override
    public int getTypeId() {
        // Each new concrete class gets the next index in a process-wide list: the first class seen
        // gets 0, the next 1. The ids therefore depend on the order of first use.
        synchronized (sTypeClasses) {
            if (!sTypeClasses.contains(getClass())) {
                sTypeClasses.add(getClass());
            }
            return sTypeClasses.indexOf(getClass());
        }
    }

    @Override
    public T createViewHolder(ViewGroup parent) {
        // attachToRoot false: RecyclerView attaches the view itself, but the parent still supplies
        // its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(getViewId(), parent, false);
        return onCreateViewHolder(view);
    }

    @Override
    public void populateViewHolder(T holder) {
        onPopulateViewHolder(holder);
    }

    protected abstract int getViewId();

    protected abstract T onCreateViewHolder(View view);

    protected abstract void onPopulateViewHolder(T holder);
}
