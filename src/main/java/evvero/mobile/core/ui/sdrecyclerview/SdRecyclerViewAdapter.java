/*
 * Serves a RecyclerView from one flat list, dataset, made of the headers, then the data rows, then
 * the footers, with the loading item kept last when one is set. The data rows are also kept on
 * their own in items. A data position p therefore maps to adapter position mHeaders.size() + p.
 * The add and remove methods update both lists together. The addItem, removeItem and moveItem
 * methods also send the matching notifications at those shifted positions. animateTo reshapes the
 * data rows into a new list through removals, then additions, then moves.
 */
package evvero.mobile.core.ui.sdrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SdRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Headers and footers are kept apart from dataset so that clear and manageHeaderAndFooter can
     * rebuild the full list around the data rows.
     */
    ArrayList<SdRecyclerViewItemInterface> mHeaders = new ArrayList<>();
    ArrayList<SdRecyclerViewItemInterface> mFooters = new ArrayList<>();
    /**
     * The full list the RecyclerView sees; every adapter position indexes into it.
     */
    protected List<SdRecyclerViewItemInterface> dataset = new ArrayList<>();
    /**
     * Only the data rows, with no headers, footers or loading item; get, indexOf and the
     * index-based methods count positions here.
     */
    protected List<SdRecyclerViewItemInterface> items = new ArrayList<>();
    SdRecyclerViewLoadingItem mLoadingItem;

    protected List<SdRecyclerViewItemInterface> originalItems;
    protected List<SdRecyclerViewItemInterface> filterItems;

    @Override
    public int getItemViewType(int position) {

        // The item's type id becomes the view type, so items that share an id must build and bind
        // the same kind of holder.
        SdRecyclerViewItemInterface item = dataset.get(position);

        return item.getTypeId();
    }

    //Inflate the layout when viewholder created
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // RecyclerView passes only the type id, so the holder comes from the first dataset item
        // with that id; when no item has it, null is returned.
        for (SdRecyclerViewItemInterface item : dataset) {
            if (item.getTypeId() == viewType) {
                return item.createViewHolder(viewGroup);
            }
        }
        return null;
    }

    //Populate data into the item through holder
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

        SdRecyclerViewItemInterface item = dataset.get(position);

        item.populateViewHolder(viewHolder);

    }

    //Return the number of items in the dataset
    @Override
    public int getItemCount() {

        return dataset.size();
    }



    public int getItemSpanSize(int position) {

        SdRecyclerViewItemInterface item = dataset.get(position);

        // Spans 1 unless the item implements the spanned interface and reports its own size.
        return (item instanceof SdRecyclerViewSpannedItemInterface) ? ((SdRecyclerViewSpannedItemInterface)item).getSpanSize() : 1;
    }


    public int getDataCount() {
        // Counts the data rows only, so an adapter showing just headers or a loading item returns
        // 0 here.
        return items.size();
    }

    public int indexOf(SdRecyclerViewItemInterface item) {
        return items.indexOf(item);
    }

    public boolean add(SdRecyclerViewItemInterface item) {
        boolean ret = items.add(item);
        // Example: with 2 headers and 3 rows, items grows to 4 and the row goes to dataset index 2
        // + 4 - 1 = 5, after the rows and before the footers.
        dataset.add(mHeaders.size() + items.size() - 1, item);
        return ret;
    }

    public void add(int index, SdRecyclerViewItemInterface item) {
        items.add(index, item);
        dataset.add(mHeaders.size() + index, item);
    }

    public boolean addAll(Collection<? extends SdRecyclerViewItemInterface> items) {
        this.items.addAll(items);
        // Example: with 1 header and 2 rows, adding 3 makes items size 5, so insertion starts at 1
        // + 5 - 3 = 3, right after the old rows.
        return dataset.addAll(mHeaders.size() + this.items.size() - items.size(), items);
    }

    public boolean addAll(int index, Collection<? extends SdRecyclerViewItemInterface> items) {
        this.items.addAll(index, items);
        return dataset.addAll(mHeaders.size() + index, items);
    }

    public SdRecyclerViewItemInterface get(int position) {

        // A position past the end gives null, but a negative position still throws from List.get.
        return (position > items.size() - 1) ? null : items.get(position);
    }

    public boolean remove(SdRecyclerViewItemInterface item) {
        boolean ret = items.remove(item);
        // Removes by equality rather than by index, dropping the first matching entry in dataset.
        dataset.remove(item);

        return ret;
    }

    public SdRecyclerViewItemInterface remove(int index) {

        SdRecyclerViewItemInterface item = items.remove(index);
        dataset.remove(mHeaders.size() + index);
        return item;
    }

    public boolean removeAll(Collection<SdRecyclerViewItemInterface> items) {
        boolean ret = this.items.removeAll(items);
        dataset.removeAll(items);
        return ret;
    }

    /**
     * Walks the whole dataset, headers, footers and loading item included, not just the data rows.
     */
    public Iterator<SdRecyclerViewItemInterface> getIterator() {
        return dataset.iterator();
    }

    public void clear() {
        items.clear();

        // Rebuilt as headers, footers, then the loading item, so only the data rows are dropped.
        dataset.clear();
        dataset.addAll(mHeaders);
        dataset.addAll(mFooters);
        if (mLoadingItem != null) dataset.add(mLoadingItem);
    }

    public void clearTypes(Class c) {

        // isAssignableFrom also matches subclasses, and headers and footers in dataset are matched
        // too. mHeaders and mFooters are left as they are, so a later clear or
        // manageHeaderAndFooter puts those back.
        Iterator<SdRecyclerViewItemInterface> iterator = dataset.iterator();
        while (iterator.hasNext()) {
            SdRecyclerViewItemInterface item = iterator.next();
            if (c.isAssignableFrom(item.getClass())) {
                iterator.remove();
                items.remove(item);
            }
        }
    }

    public void addHeader(SdRecyclerViewItemInterface item) {
        mHeaders.add(item);

        // Insert right after the headers already in the dataset
        dataset.add(mHeaders.size() - 1, item);
    }

    public void removeHeader(SdRecyclerViewItemInterface item) {
        mHeaders.remove(item);

        dataset.remove(item);
    }

    public void addFooter(SdRecyclerViewItemInterface item) {
        mFooters.add(item);

        // Appended at the very end of dataset, so it lands after the loading item when one is
        // present.
        dataset.add(item);
    }

    public void removeFooter(SdRecyclerViewItemInterface item) {
        mFooters.remove(item);

        dataset.remove(item);
    }

    public void setLoading(SdRecyclerViewLoadingItem item) {
        // Drops every occurrence of the previous loading item; when none was set, this removes
        // null entries instead.
        dataset.removeAll(Collections.singleton(mLoadingItem));

        if (item != null) {
            // Re-enabling the listener lets the item start a load on its next bind. The
            // back-reference lets finishLoading call setLoading(null) to take it out again.
            item.enableListener(true);
            item.adapter = this;
            dataset.add(item);
        }
        mLoadingItem = item;
    }

    protected void manageHeaderAndFooter() {

        dataset.clear();

        // Null entries are stripped from the source lists so they never reach dataset.
        mHeaders.removeAll(Collections.singleton(null));
        items.removeAll(Collections.singleton(null));
        mFooters.removeAll(Collections.singleton(null));

        dataset.addAll(mHeaders);
        dataset.addAll(items);
        dataset.addAll(mFooters);

        // The loading item is appended last so it sits after the footers.
        if (mLoadingItem != null) {
            dataset.remove(mLoadingItem);
            dataset.add(mLoadingItem);
        }
    }


    public SdRecyclerViewItemInterface removeItem(int position) {
        SdRecyclerViewItemInterface model = remove(position);
        // The notification uses the dataset position, which is shifted by the header count.
        notifyItemRemoved(mHeaders.size() + position);
        return model;
    }


    public void addItem(int position, SdRecyclerViewItemInterface model) {
        add(position, model);
        notifyItemInserted(mHeaders.size() + position);
    }


    public void moveItem(int fromPosition, int toPosition) {
        // The item is removed first, so toPosition indexes into the list with that item already
        // gone.
        final SdRecyclerViewItemInterface model = remove(fromPosition);
        add(toPosition, model);
        notifyItemMoved(mHeaders.size() + fromPosition, mHeaders.size() + toPosition);
    }


    private void applyAndAnimateRemovals(List<SdRecyclerViewItemInterface> newModels) {
        // Walks backwards so that removing index i does not shift the indices still to be visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            final SdRecyclerViewItemInterface model = items.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    public void animateTo(List<SdRecyclerViewItemInterface> models) {
        // Removals run first so that additions insert at indices of the new list, and moves run
        // last to fix the order of the rows that remain. Each step sends its own item
        // notification.
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateAdditions(List<SdRecyclerViewItemInterface> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final SdRecyclerViewItemInterface model = newModels.get(i);
            if (!items.contains(model)) {
                // The model is inserted at its index in the new list; after the removals, items
                // holds only models that are also in newModels.
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<SdRecyclerViewItemInterface> newModels) {
        // Walks from the end, moving each model that sits at another index into its target
        // position.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final SdRecyclerViewItemInterface model = newModels.get(toPosition);
            final int fromPosition = items.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }
}
