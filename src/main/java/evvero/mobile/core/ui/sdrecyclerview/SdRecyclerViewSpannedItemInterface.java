/*
 * Lets a row report its own span size; other rows span 1.
 */
package evvero.mobile.core.ui.sdrecyclerview;

public interface SdRecyclerViewSpannedItemInterface {

    int getSpanSize();
}
