/*
 * Side-menu row for one hour of a device's status history. populateViewHolder gives the hour's
 * status slots to a DeviceActivityIndicator, marks the slot the present moment falls in, and
 * labels the row with the hour range, animating only when that hour is the current one. execute
 * asks the map screen to load that hour's history for deviceID, either directly or by starting it
 * with the date and device as extras. data and deviceID are set by the constructor and read by
 * both methods.
 */
package evvero.mobile.sdwebtrace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import evvero.mobile.core.ui.sidemenu.SDSideMenuItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.modules.map.MapActivity;
import evvero.mobile.modules.trace.device.service.DeviceHistoryStatusListServiceOutput;
import evvero.mobile.sdwebtrace.ui.DeviceActivityIndicator;

public class DeviceHistoryMenuItem extends SDSideMenuItem {
    static class ViewHolder {
        public ViewGroup viewContent;
        public DeviceActivityIndicator indicator;
        public TextView timeLabel;
    }

    public DeviceHistoryMenuItem(DeviceHistoryStatusListServiceOutput data, int deviceID) {
        this.data = data;
        this.deviceID = deviceID;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.cell_menu_device_history;
    }

    @Override
    protected Object createViewHolder(View v) {
        ViewHolder vHolder = new ViewHolder();
        vHolder.viewContent = (ViewGroup) v.findViewById(R.id.view_content);
        vHolder.indicator = (DeviceActivityIndicator) v.findViewById(R.id.device_activity_indicator);
        vHolder.timeLabel = (TextView) v.findViewById(R.id.text_time_label);

        return vHolder;
    }

    @Override
    protected Class<?> getViewHolderClass() {
        return ViewHolder.class;
    }

    @Override
    protected void populateViewHolder(Object viewHolder) {
        // Without data, or with a holder of another type, nothing is drawn and the row's views
        // keep whatever they showed before.
        if (data == null || !(viewHolder instanceof ViewHolder)) {
            return;
        }

        ViewHolder vHolder = (ViewHolder) viewHolder;
        vHolder.indicator.setActivities(data.statusList);

        Calendar nowCalendar = Calendar.getInstance();
        Calendar currentCalendar = Calendar.getInstance();
        // With no datetimeLocal the row stands for the current time, so it is labelled as the
        // present hour.
        if (data.datetimeLocal != null) {
            currentCalendar.setTime(data.datetimeLocal);
        }

        ViewGroup.LayoutParams lp = vHolder.viewContent.getLayoutParams();
        lp.width = menuSlideOffset;
        vHolder.viewContent.setLayoutParams(lp);

        // Truncating to the start of the hour makes the difference below equal to the time elapsed
        // within that hour.
        currentCalendar.set(Calendar.MINUTE, 0);
        currentCalendar.set(Calendar.SECOND, 0);
        currentCalendar.set(Calendar.MILLISECOND, 0);

        if (data.statusList != null) {
            if (data.statusList.length > 0) {
                // index of the status slot within the hour that the current time falls into
                int delta = (int) ((nowCalendar.getTimeInMillis() - currentCalendar.getTimeInMillis())
                        / (3600000f / data.statusList.length));

                // Example: 12 slots give 3600000 / 12 = 300000 ms each; at 14:37:30 in the 14:00
                // row the difference is 2250000 ms, 2250000 / 300000 = 7.5, and the int cast gives
                // slot 7.
                vHolder.indicator.setCurrentActivity(delta);
            } else {
                // An empty slot list marks slot 0; a null list leaves the current slot unset.
                vHolder.indicator.setCurrentActivity(0);
            }
        }

        // The row counts as current only when year, month, day and hour all match the present
        // time, the minutes having been zeroed above.
        if (nowCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                && nowCalendar.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH)
                && nowCalendar.get(Calendar.DAY_OF_MONTH) == currentCalendar.get(Calendar.DAY_OF_MONTH)
                && nowCalendar.get(Calendar.HOUR_OF_DAY) == currentCalendar.get(Calendar.HOUR_OF_DAY)) {
            // current hour
            vHolder.indicator.setAnimate(true);
            int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
            vHolder.timeLabel.setText(String.format("%02d.00 - %s", hour, "Now"));
        } else {
            // other hour
            vHolder.indicator.setAnimate(false);
            vHolder.indicator.invalidate();

            int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
            // Example: hour 9 gives "09.00 - 10.00", and hour 23 gives "23.00 - 24.00" because
            // hour + 1 is not wrapped.
            vHolder.timeLabel.setText(String.format("%02d.00 - %02d.00", hour, hour + 1));
        }
    }

    @Override
    public void execute(Context context, SDSideMenuLayout menuLayout) {
        // no datetime: the row shows the current hour
        Date date = data.datetimeLocal != null ? data.datetimeLocal : new Date();
        // Unlike populateViewHolder, execute reads data without a null check, so the item must
        // hold non-null data before it is tapped.
        if (context instanceof MapActivity) {
            MapActivity mapActivity = ((MapActivity) context);

            mapActivity.loadHistoryStatusList(deviceID, date);
            menuLayout.slideClose();
        } else {
            // Locale.ENGLISH keeps the digits and zone offset in a fixed form whatever the device
            // locale; the map screen receives the date as this string under history.date.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.ENGLISH);

            Intent mapIntent = new Intent(context, MapActivity.class);
            mapIntent.putExtra("history.date", format.format(date));
            mapIntent.putExtra("history.device", deviceID);

            context.startActivity(mapIntent);
            ((Activity) context).finish();
        }
    }

    /**
     * Public and mutable, so a caller may swap the data after construction and the next populate
     * call draws the new value.
     */
    public DeviceHistoryStatusListServiceOutput data;
    public int deviceID;
}
