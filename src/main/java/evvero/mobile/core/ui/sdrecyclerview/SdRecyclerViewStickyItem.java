/*
 * Marker for the rows that the sticky decoration pins at the top.
 */
package evvero.mobile.core.ui.sdrecyclerview;

public interface SdRecyclerViewStickyItem {
}
