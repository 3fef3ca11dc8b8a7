/*
 * Reply for the stop-car SMS call. After the superclass fills hashData, populateData sets result
 * to true only when the "data" entry is exactly "1". A missing entry, "0" or "true" all give
 * false.
 */
package evvero.mobile.modules.trace.stopcar.service;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class StopCarServiceOutput extends SDDataOutput{

    private static final long serialVersionUID = -3178155933420868567L;

    public static final SDOutput.Creator<StopCarServiceOutput> CREATOR = new SDOutput.Creator<StopCarServiceOutput>(
            StopCarServiceOutput.class);

    public boolean result;

    @Override
    public void populateData() {
        super.populateData();

        String data = hashData.get("data");

        if ("1".equals(data)) {
            result = true;
        } else {
            result = false;
        }

    }
}
