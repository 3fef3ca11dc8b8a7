/*
 * A list row that starts a data load the first time it is bound. Binding hands the item to the
 * listener, then clears mListener so that rebinding does not load again. The listener may handle
 * the load itself through onLoading; otherwise an AsyncTask runs onLoadingInBackground off the
 * main thread. A true result calls finishLoading, which removes the item from its adapter and then
 * calls onFinishLoading. A false result only refreshes the adapter, and no new load starts until
 * enableListener(true) runs again, as setLoading does.
 */
package evvero.mobile.core.ui.sdrecyclerview;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SdRecyclerViewLoadingItem extends SdRecyclerViewItem<SdRecyclerViewLoadingItem.ViewHolder> {

    protected LoadingListener mListener;
    /**
     * Keeps the listener passed to the constructor so that enableListener can restore mListener
     * after a bind has cleared it.
     */
    protected LoadingListener mOriginalListener;
    protected int mViewId;
    /**
     * Set by SdRecyclerViewAdapter.setLoading; while it is null, finishing a load does not touch
     * any list.
     */
    public SdRecyclerViewAdapter adapter;

    public static abstract class LoadingListener {
        protected abstract boolean onLoadingInBackground(SdRecyclerViewLoadingItem item);

        public void finishLoading(SdRecyclerViewLoadingItem item) {
            // Taking the item out of the adapter comes before onFinishLoading, so that hook runs
            // once the loading row is gone.
            if (item.adapter != null) {
                item.adapter.setLoading(null);
            }
            onFinishLoading(item);
        }

        protected void onFinishLoading(SdRecyclerViewLoadingItem item) {
        }

        /**
         * A subclass returns true to handle the load itself, which skips the background task.
         */
        protected boolean onLoading(SdRecyclerViewLoadingItem item) {
            return false;
        }

        public void loadingInBackground(final SdRecyclerViewLoadingItem item) {
            if (!onLoading(item)) {
                new AsyncTask<SdRecyclerViewLoadingItem, Void, Boolean>() {
                    SdRecyclerViewLoadingItem mItem;

                    @Override
                    protected Boolean doInBackground(SdRecyclerViewLoadingItem... item) {
                        mItem = item[0];
                        return onLoadingInBackground(mItem);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {

                        // True means loading is done. False only redraws the list, and since
                        // mListener is already null, the rebind does not start another load.
                        if (result) {
                            finishLoading(mItem);
                        } else {
                            if (mItem.adapter != null) {
                                mItem.adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }.execute(item);
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public SdRecyclerViewLoadingItem(int viewId, LoadingListener listener) {
        super();
        mListener = listener;
        mOriginalListener = listener;
        mViewId = viewId;
    }

    public void enableListener(boolean enable) {
        if (enable) {
            mListener = mOriginalListener;
        } else {
            mListener = null;
        }
    }

    @Override
    protected int getViewId() {
        // Returns the id given to the constructor.
        return mViewId;
    }

    @Override
    protected ViewHolder onCreateViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void onPopulateViewHolder(ViewHolder holder) {
        // One-shot: the listener is cleared right after it starts, so a later bind does not start
        // a second load.
        if (mListener != null) {
            mListener.loadingInBackground(this);
            mListener = null;
        }
    }
}
