/*
 * Side-menu row with a button for choosing which device to show. Each populate call reads the
 * shared device list, puts a synthetic All Devices entry with ID -1 in front, labels the button
 * with the name matching selectedDeviceID, and wires the button to a DeviceSelectionDialog over
 * that list. A pick stores the new ID and reports it to the registered listener, passing null as
 * the device for All Devices. Callers configure the item through the three setters before it is
 * shown.
 */
package evvero.mobile.sdwebtrace;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import evvero.mobile.core.ui.sidemenu.SDSideMenuItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.sdwebtrace.ui.DeviceSelectionDialog;

public class SDWebtraceDeviceSelectionMenuItem extends SDSideMenuItem {
    public interface OnMenuDeviceItemClickListener {
        /**
         * Get called when the menu item device clicked
         *
         * @param deviceInfo Selected device info, or null for all devices
         */
        public void onClick(DeviceListServiceOutput deviceInfo, int deviceID);
    }

    private static class ViewHolder {
        public ViewGroup layoutContent;
        public Button deviceSelector;
    }

    /**
     * Provider fetched once when the item is created; the device list it holds is read again on
     * each populate call.
     */
    private TraceSharedDataProvider sharedDataProvider = TraceSharedDataProvider.defaultDataProvider();

    @Override
    protected int getLayoutId() {
        return R.layout.cell_menu_device_selection;
    }

    /**
     * Sets device selection item click listener
     */
    public void setOnMenuDeviceItemClickListener(OnMenuDeviceItemClickListener listener) {
        onMenuDeviceItemClickListener = listener;
    }

    /**
     * Activates/deactivates device selection
     */
    public void setDeviceSelectionEnabled(boolean enabled) {
        deviceSelectionEnabled = enabled;
    }

    /**
     * Sets selected device ID
     */
    public void setSelectedDeviceID(int deviceID) {
        selectedDeviceID = deviceID;
    }

    @Override
    protected Object createViewHolder(View v) {
        ViewHolder vHolder = new ViewHolder();
        vHolder.layoutContent = (ViewGroup) v.findViewById(R.id.layout_content);
        vHolder.deviceSelector = (Button) v.findViewById(R.id.button_device_selector);

        return vHolder;
    }

    @Override
    protected Class<?> getViewHolderClass() {
        return ViewHolder.class;
    }

    @Override
    protected void populateViewHolder(Object viewHolder) {
        final DeviceListServiceOutput[] deviceList;
        // A null shared list is treated as empty, leaving only the All Devices entry in the
        // dialog.
        if (sharedDataProvider.deviceInfoList == null) {
            deviceList = new DeviceListServiceOutput[0];
        } else {
            deviceList = sharedDataProvider.deviceInfoList.toArray(new DeviceListServiceOutput[0]);
        }

        final ArrayList<DeviceListServiceOutput> arrayListOfDevices = new ArrayList<DeviceListServiceOutput>();
        ArrayList<String> arrayListOfDevicesString = new ArrayList<String>();

        ViewHolder vHolder = (ViewHolder) viewHolder;

        ViewGroup.LayoutParams lp = vHolder.layoutContent.getLayoutParams();
        lp.width = menuSlideOffset;
        vHolder.layoutContent.setLayoutParams(lp);

        // enable device selection
        vHolder.deviceSelector.setEnabled(deviceSelectionEnabled);

        // The label starts as All Devices and is replaced only if a listed device has
        // selectedDeviceID; an ID not in the list leaves All Devices shown.
        String deviceName = "All Devices";
        arrayListOfDevicesString.add(deviceName);

        DeviceListServiceOutput allDevices = new DeviceListServiceOutput();
        allDevices.name = deviceName;
        // -1 marks all devices and matches the default selectedDeviceID, so a fresh item shows
        // this entry.
        allDevices.deviceID = -1;

        arrayListOfDevices.add(allDevices);
        for (DeviceListServiceOutput currentDevice : deviceList) {

            arrayListOfDevicesString.add(currentDevice.name);
            arrayListOfDevices.add(currentDevice);

            // With duplicate IDs the last matching device's name wins.
            if (selectedDeviceID == currentDevice.deviceID) {
                deviceName = currentDevice.name;
            }
        }

        vHolder.deviceSelector.setText(deviceName);
        vHolder.deviceSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the list as it was at populate time; devices added later appear
                // only after the row is populated again.
                DeviceSelectionDialog selectionDialog = new DeviceSelectionDialog(
                        v.getContext(), arrayListOfDevices.toArray(new DeviceListServiceOutput[0]),
                        new DeviceSelectionDialog.OnDeviceSelectedListener() {
                            @Override
                            public void onSelected(DeviceListServiceOutput selectedDevice) {
                                // Picking updates selectedDeviceID but not the button text; the
                                // new name appears on the next populate call.
                                selectedDeviceID = selectedDevice.deviceID;

                                if (selectedDeviceID == -1) {
                                    selectedDevice = null;
                                }

                                // The listener is called without a null check, so
                                // setOnMenuDeviceItemClickListener must be called before the user
                                // can pick a device.
                                onMenuDeviceItemClickListener.onClick(selectedDevice, selectedDeviceID);
                            }
                        });
                selectionDialog.show();
            }
        });
    }

    @Override
    public void execute(Context context, SDSideMenuLayout menuLayout) {}

    /**
     * Defaults to false, so the selector button stays disabled until
     * setDeviceSelectionEnabled(true) is called and the row is populated again.
     */
    private boolean deviceSelectionEnabled;
    private int selectedDeviceID = -1;
    private OnMenuDeviceItemClickListener onMenuDeviceItemClickListener;

}
