/*
 * Draws a detached copy of the current sticky header over the top of the list. On each frame it
 * finds pHead, the nearest sticky item at or above the top-most child, and nHead, the first
 * visible child whose item is sticky. While the next header's top is within its own height of the
 * top edge, the drawn copy is shifted up so it looks pushed off. Once that top goes above zero,
 * the next header becomes the current one. currentHeaderItem and currentHeaderView persist between
 * frames, so a new view is built only when the header changes.
 */
package evvero.mobile.core.ui.sdrecyclerview;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class SdRecyclerViewStickyDeco extends RecyclerView.ItemDecoration {

    /**
     * Cached across frames; each is replaced only through setCurrentHeader.
     */
    View currentHeaderView = null;
    SdRecyclerViewItemInterface currentHeaderItem = null;

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        if (parent.getAdapter() instanceof SdRecyclerViewAdapter) {
            final SdRecyclerViewAdapter adapter = (SdRecyclerViewAdapter) parent.getAdapter();
            // Nothing is drawn when there are no data rows, even if headers or footers are shown.
            if (adapter.getDataCount() <= 0) return;

            View tempView;
            int currentPosition;

            // Check what the current header is
            tempView = parent.getChildAt(0);
            // Adapter position of the top-most child; RecyclerView.NO_POSITION (-1) skips the
            // search that follows.
            currentPosition = parent.getChildPosition(tempView);

            SdRecyclerViewItemInterface pHead = null;
            SdRecyclerViewItemInterface nHead = null;

            if (currentPosition >= 0) {
                // Walks up from the top row to the nearest sticky item, which is the header that
                // section belongs to.
                for (int i = currentPosition; i >=0; i--) {
                    SdRecyclerViewItemInterface tempItem = adapter.dataset.get(i);
                    if (tempItem instanceof SdRecyclerViewStickyItem) {
                        pHead = tempItem;
                        break;
                    }
                }
            }

            // Check what the next header is
            View nHeadView = null;
            for (int i = 0; i < parent.getChildCount(); i++) {
                tempView = parent.getChildAt(i);
                currentPosition = parent.getChildPosition(tempView);
                // Greater than 0 skips both NO_POSITION and adapter position 0.
                if (currentPosition > 0) {
                    SdRecyclerViewItemInterface tempItem = adapter.dataset.get(currentPosition);
                    if (tempItem instanceof SdRecyclerViewStickyItem) {
                        nHeadView = tempView;
                        nHead = tempItem;
                        break;
                    }
                }
            }
            int yDelta = 0;

            // With no sticky row visible on screen, the pinned copy simply follows pHead.
            if (nHeadView == null && pHead != null && currentHeaderItem != pHead) {
                setCurrentHeader(parent, pHead);
            }
            if (nHeadView != null) {
                int tHeight = nHeadView.getHeight();
                int tTop = nHeadView.getTop();

                // When the next header's top is still more than its own height below the edge,
                // there is no push yet.
                if(tTop > tHeight || nHead == null) {
                    if (pHead != null && currentHeaderItem != pHead) {
                        setCurrentHeader(parent, pHead);
                    }
                } else {
                    // Example: with a measured header height of 60 and a next-header top of 20,
                    // yDelta is 20 and the copy is translated by -(60 - 20) = -40, leaving 20
                    // pixels showing above the next header.
                    if (pHead != null && currentHeaderItem != nHead) yDelta = tTop;

                    // Once the next header scrolls past the top edge, it becomes the pinned one.
                    if (tTop < 0 &&  currentHeaderItem != nHead) {
                        // The pushing header switches from the old one to the new one
                        setCurrentHeader(parent, nHead);
                    }

                    // Scrolling back down brings the previous section's header back.
                    if (tTop > 0 && pHead != null && currentHeaderItem != pHead) {
                        setCurrentHeader(parent, pHead);
                    }
                }
            }

            if (currentHeaderView != null) {
                if (yDelta != 0) {
                    canvas.save();
                    canvas.translate(0, -(currentHeaderView.getMeasuredHeight() - yDelta));
                    // Drawing also requires pHead, so nothing shows above the first sticky item.
                    if (pHead != null)
                        currentHeaderView.draw(canvas);
                    canvas.restore();
                } else {
                    if (pHead != null)
                        currentHeaderView.draw(canvas);
                }
            }
        }
    }

    private void setCurrentHeader(RecyclerView parent, SdRecyclerViewItemInterface item) {
            // Builds and binds a fresh holder outside the RecyclerView. The holder's view is then
            // given the parent's width and laid out at the origin, so it can be drawn straight
            // onto the canvas.
            currentHeaderItem = item;
            final RecyclerView.ViewHolder viewHolder = currentHeaderItem.createViewHolder(parent);
            currentHeaderItem.populateViewHolder(viewHolder);
            currentHeaderView = viewHolder.itemView;
            currentHeaderView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            currentHeaderView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY), currentHeaderView.getHeight());
            currentHeaderView.layout(0, 0, parent.getWidth(), currentHeaderView.getMeasuredHeight());
    }
}
