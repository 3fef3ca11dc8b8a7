/*
 * Binds each StopCarCell to a row showing the device name, a status text chosen from
 * immobilizeStatus, and start and stop buttons, and passes button taps to the listener the
 * activity sets. A tap disables that button in its cell for 10 seconds using a shared Timer, then
 * enables it again. Both changes refresh the list on the UI thread, so the context given to the
 * constructor must be a StopCarActivity.
 */
package evvero.mobile.modules.trace.stopcar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.sdwebtrace.R;

public class StopCarAdapter extends ArrayAdapter<StopCarCell> {
    private Context context;
    private StopCarAdapterListener mListener;
    /**
     * One background thread for every re-enable task in this adapter.
     */
    private Timer buttonTimer = new Timer();

    public StopCarAdapter(Context context, ArrayList<StopCarCell> deviceList) {
        super(context, R.layout.cell_trace_stop_car, deviceList);

        this.context = context;
    }

    public void setListener(StopCarAdapterListener listener) {
        this.mListener = listener;
    }

    public interface StopCarAdapterListener {
        void onStartCarButtonClicked(StopCarCell deviceOutput, int deviceID);

        void onStopCarButtonClicked(StopCarCell deviceOutput, int deviceID);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        StopCarItemCellViewHolder holder;

        // A new row gets its holder from the constructor; a recycled row reuses the holder stored
        // in its tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.cell_trace_stop_car, parent, false);
            holder = new StopCarItemCellViewHolder(view);
        } else {
            holder = (StopCarItemCellViewHolder) view.getTag();
        }

        StopCarCell device = getItem(position);
        holder.textCarName.setText(device.data.name);

        switch (device.immobilizeStatus) {
            case DeviceListServiceOutput.STARTING:
                holder.textCarStatus.setText("starting...");
                break;
            case DeviceListServiceOutput.STOPPING:
                holder.textCarStatus.setText("stopping... ");
                break;
            case DeviceListServiceOutput.STARTED:
                holder.textCarStatus.setText("has started");
                break;
            case DeviceListServiceOutput.STOPPED:
                holder.textCarStatus.setText("has stopped");
                break;
            // Any other value shows "retrieving status...".
            default:
                holder.textCarStatus.setText("retrieving status...");
        }

        // The enabled state is set on every bind, because a recycled row still carries the
        // previous cell's button state.
        if (device.startDisabled) {
            holder.buttonStartCar.setEnabled(false);
        } else {
            holder.buttonStartCar.setEnabled(true);
        }

        if (device.stopDisabled) {
            holder.buttonStopCar.setEnabled(false);
        } else {
            holder.buttonStopCar.setEnabled(true);
        }

        view.setTag(holder);
        // The listeners read the cell through this position when clicked, so a recycled row acts
        // on the cell it now shows.
        holder.tag = position;

        initHolderEvent(holder);

        return view;
    }

    private void initHolderEvent(final StopCarItemCellViewHolder holder) {
        holder.buttonStartCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables the button before calling the listener, so the button stays off for
                // 10000 ms while the command is handled.
                final StopCarCell device = getItem(holder.tag);

                disableButtonOnClickStartWithTimer(device, 10000);

                if (mListener != null) {
                    mListener.onStartCarButtonClicked(device, device.data.deviceID);
                }
            }
        });

        holder.buttonStopCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final StopCarCell device = getItem(holder.tag);

                disableButtonOnClickStopWithTimer(device, 10000);


                if (mListener != null) {
                    mListener.onStopCarButtonClicked(device, device.data.deviceID);
                }
            }
        });
    }

    /**
     * Sets the flag and refreshes; the timer clears it after delay ms and refreshes again from the
     * timer thread.
     */
    private void disableButtonOnClickStartWithTimer(final StopCarCell cellData, int delay) {
        cellData.startDisabled = true;

        notifyAdapter();

        buttonTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cellData.startDisabled = false;
                notifyAdapter();
            }
        }, delay);
    }

    private void disableButtonOnClickStopWithTimer(final StopCarCell cellData, int delay) {
        cellData.stopDisabled = true;

        notifyAdapter();

        buttonTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cellData.stopDisabled = false;
                notifyAdapter();
            }
        }, delay);
    }

    private void notifyAdapter() {
        ((StopCarActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

}
