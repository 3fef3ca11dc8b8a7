/*
 * Shows a dialog that lists device names, narrows the list as the user types in a text box, and on
 * a tap reports the chosen device and closes. The constructor copies the non-null devices into
 * parallel lists of devices and names. Each keystroke runs a fresh DeviceFilter, which matches
 * names case-insensitively and publishes both the visible names and the matching devices. The
 * click handler relies on currentDevices staying index-aligned with the adapter's rows, and the
 * filter keeps them aligned by building both lists in one pass.
 */
package evvero.mobile.sdwebtrace.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.sdwebtrace.R;

public class DeviceSelectionDialog extends Dialog {
	
	private final DeviceListServiceOutput[] devices;
	private final ArrayList<String> deviceNames;
	private final ArrayList<String> originalNames;
	private final OnDeviceSelectedListener selectedListener;
	/**
	 * Holds the unfiltered, null-free devices in the same order as originalNames, so index i of
	 * one matches index i of the other; the filter reads both by that shared index.
	 */
	private final ArrayList<DeviceListServiceOutput> originalDevices = new ArrayList<DeviceListServiceOutput>();
	/**
	 * Devices behind the rows now shown; each published filter result replaces it, so a row
	 * position picks the right device.
	 */
	private ArrayList<DeviceListServiceOutput> currentDevices = new ArrayList<DeviceListServiceOutput>();
	private EditText filterText = null;
	ArrayAdapter<String> adapter = null;
	
	ListView listview;
	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// getFilter returns a new DeviceFilter on every call, and each one filters from the
			// original lists, not from the previous result.
			adapter.getFilter().filter(s);
		}
	};

	
	public interface OnDeviceSelectedListener {
		void onSelected(DeviceListServiceOutput device);
	}
	
	public DeviceSelectionDialog(Context context, DeviceListServiceOutput[] deviceList, OnDeviceSelectedListener onSelectedListener) {
		super(context);
		devices = deviceList;
		selectedListener = onSelectedListener;
		
		setContentView(R.layout.dialog_device_selection);
		setTitle("Select Device");
		
		filterText=(EditText) findViewById(R.id.filterbox);
		filterText.addTextChangedListener(filterTextWatcher);
		
		listview = (ListView) findViewById(R.id.listview);
		
		deviceNames = new ArrayList<String>();
		originalNames = new ArrayList<String>();
		// Null entries are skipped, so list positions can be fewer than deviceList.length and need
		// not line up with the input array.
		for (DeviceListServiceOutput d : devices) {
			if (d != null) { 
				currentDevices.add(d);
				originalDevices.add(d);
				originalNames.add(d.name); 
			}
		}
		// The adapter gets its own list of names, so clearing the adapter while filtering leaves
		// originalNames intact.
		deviceNames.addAll(originalNames);
		
		adapter = new DeviceAdapter(context, android.R.layout.simple_list_item_1, deviceNames);
		listview.setAdapter(adapter); 
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				if (selectedListener != null) {
					// position is a row of the filtered list: after filtering Alpha, beta, ALPS by
					// "al", the rows are Alpha and ALPS, and position 1 returns the ALPS device.
					selectedListener.onSelected(currentDevices.get(position));
				}
				dismiss();
			}
			});
	}

	@Override
	public void onStop() {
		// unregister listener
		filterText.removeTextChangedListener(filterTextWatcher);
	}
	
	private class DeviceFilter extends Filter
    {
        ArrayAdapter<String> adapter;
        /**
         * Devices matching the latest constraint, filled in performFiltering and taken over in
         * publishResults, because FilterResults here carries only the names.
         */
        ArrayList<DeviceListServiceOutput> filteredDevices;
        public DeviceFilter(ArrayAdapter<String> adapter)
        {
            super();
            this.adapter=adapter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults results=new FilterResults();
            List<String> FilteredArrList= new ArrayList<String>();
            
            filteredDevices = new ArrayList<DeviceListServiceOutput>();

            // A null or empty constraint restores the full list and returns originalNames itself,
            // not a copy.
            if(constraint == null || constraint.length() == 0){
                
                //set the Original result to return  
                results.count = originalNames.size();
                results.values = originalNames;
                filteredDevices.addAll(originalDevices);
            } else {
                // Both the constraint and each name are lowercased, so matching is a
                // case-insensitive substring test: "al" matches "Alpha" and "ALPS" but not "beta".
                constraint = constraint.toString().toLowerCase();
                for(int i=0;i<originalNames.size();i++) {
                    String data=originalNames.get(i);
                    if(data.toLowerCase().contains(constraint.toString()))  { 
                    	filteredDevices.add(originalDevices.get(i));
                    	FilteredArrList.add(data); 
                    }
                }
                // set the Filtered result to return
                results.count=FilteredArrList.size();
                results.values=FilteredArrList;
            }
            return results;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	List<String> list=(List<String>)results.values;
        	// The device list is swapped before the names are reloaded, so both describe the same
        	// rows.
        	currentDevices = filteredDevices;
        	adapter.notifyDataSetChanged();
        	adapter.clear();

        	int count=list.size();
        	for(int i=0;i<count;i++) {
        		adapter.add(list.get(i));
        		adapter.notifyDataSetInvalidated();
        	}
        }
    }
	
	private class DeviceAdapter extends ArrayAdapter<String>
    {
        public DeviceAdapter(Context context, int resource)
        {
            super(context, resource);
        }

        public DeviceAdapter(Context context, int resource, int textViewResourceId, String[] objects)
        {
            super(context, resource, textViewResourceId, objects);
        }

        public DeviceAdapter(Context context, int resource, String[] objects)
        {
            super(context, resource, objects);
        }

        public DeviceAdapter(Context context, int resource, int textViewResourceId, List<String> objects)
        {
            super(context, resource, textViewResourceId, objects);
        }

        public DeviceAdapter(Context context, int resource, List<String> objects)
        {
            super(context, resource, objects);
        }

        public DeviceAdapter(Context context, int resource, int textViewResourceId)
        {
            super(context, resource, textViewResourceId);
        }
        
        
        
        @Override
        public Filter getFilter()
        {
            return new DeviceFilter(this);
        }
    }
}
