/*
 * Spinner adapter over device records. Both the closed spinner and its drop-down rows show each
 * record's name, and the item id is the record's deviceID instead of its position.
 */
package evvero.mobile.sdwebtrace.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;

public class DeviceListAdapter extends ArrayAdapter<DeviceListServiceOutput> {

	public DeviceListAdapter(Context context) {
		// The root view of both platform layouts is a TextView, which the casts in getView and
		// getDropDownView rely on.
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public long getItemId(int position) {
		// Selection ids are therefore device ids, not list positions.
		return getItem(position).deviceID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return showName((TextView) super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return showName((TextView) super.getDropDownView(position, convertView, parent), position);
	}

	private TextView showName(TextView view, int position) {
		view.setText(getItem(position).name);
		return view;
	}
}
