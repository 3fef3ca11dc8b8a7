/*
 * Turns the version response into two integer fields by reading the "ver" and "vercat" entries of
 * hashData.
 */
package evvero.mobile.service.apiversion;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class APIVersionServiceOutput extends SDDataOutput {

	public static final SDOutput.Creator<APIVersionServiceOutput> CREATOR = new SDOutput.Creator<APIVersionServiceOutput>(APIVersionServiceOutput.class);

	private static final long serialVersionUID = 3206458912466751234L;

	public int apiVersion;
	public int categoryVersion;

	@Override
	public void populateData() {
		super.populateData();

		try {
			apiVersion = Integer.parseInt(hashData.get("ver"));
		} catch (Exception e) {
			apiVersion = 0;
		}

		try {
			categoryVersion = Integer.parseInt(hashData.get("vercat"));
		} catch (Exception e) {
			categoryVersion = 0;
		}
	}
}
