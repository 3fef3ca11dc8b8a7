/*
 * Holds the four views of one list row, looked up once at inflation, plus tag, the list position
 * the adapter last bound to the row.
 */
package evvero.mobile.modules.trace.stopcar;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import evvero.mobile.sdwebtrace.R;

public class StopCarItemCellViewHolder {
    public int tag;
    public TextView textCarName;
    public TextView textCarStatus;
    public Button buttonStartCar;
    public Button buttonStopCar;

    public StopCarItemCellViewHolder(View view) {
        initLayout(view);
    }

    public void initLayout(View view) {
        textCarName = (TextView) view.findViewById(R.id.TitleLabel);
        textCarStatus = (TextView) view.findViewById(R.id.TitleStatus);
        buttonStartCar = (Button) view.findViewById(R.id.ButtonStart);
        buttonStopCar = (Button) view.findViewById(R.id.ButtonStop);
    }
}
