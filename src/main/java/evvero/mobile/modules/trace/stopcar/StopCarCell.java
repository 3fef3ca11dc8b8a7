/*
 * Holds the row state: the device record, its last known immobilize status and the per-button
 * disable flags.
 */
package evvero.mobile.modules.trace.stopcar;

import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;

public class StopCarCell {
    public DeviceListServiceOutput data;
    public int immobilizeStatus;
    public boolean startDisabled;
    public boolean stopDisabled;
}
