/*
 * Reads one device's ID and immobilize value from the inherited hashData map. A value that is
 * missing or not an integer becomes 0.
 */
package evvero.mobile.modules.trace.device.service;

import evvero.mobile.service.SDDataOutput;

public class DeviceImmobilizeStatusServiceOutput extends SDDataOutput {

	private static final long serialVersionUID = 89608427580978423L;
			
	public int deviceID;
	public int immobilize;
	
	public DeviceImmobilizeStatusServiceOutput() {
		super();
	}
	
	@Override
	public void populateData() {
		super.populateData();

		try {
			deviceID = Integer.parseInt(hashData.get("device_id"));	
		} catch (Exception ex) {
			deviceID = 0;
		}
		
		try {
			immobilize = Integer.parseInt(hashData.get("immobilize"));	
		} catch (Exception ex) {
			immobilize = 0;
		}
	}

}
