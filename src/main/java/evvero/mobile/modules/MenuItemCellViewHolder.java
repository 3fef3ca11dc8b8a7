/*
 * Keeps a row's title TextView in the row's tag, so reused rows skip findViewById.
 */
package evvero.mobile.modules;

import android.widget.TextView;

public class MenuItemCellViewHolder {
	public TextView titleLabel;
}
