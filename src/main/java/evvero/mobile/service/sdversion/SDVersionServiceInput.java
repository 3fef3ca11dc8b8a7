/*
 * Request for the SD version lookup, built from a fixed URL that asks for XML output.
 */
package evvero.mobile.service.sdversion;

import evvero.mobile.service.SDHttpServiceInput;

public class SDVersionServiceInput extends SDHttpServiceInput {

	@Override
	public String getURL() {
		return "http://www.webtrace-api.example/api/?mode=webtrace&act=get_sd_version&output=xml&no_cache=1";
	}
}
