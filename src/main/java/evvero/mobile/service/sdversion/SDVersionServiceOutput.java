/*
 * Parsed result of the SD version request. populateData copies seven strings out of hashData into
 * named fields. Each lookup key is the same key that SDVersionService stores the value under.
 */
package evvero.mobile.service.sdversion;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class SDVersionServiceOutput extends SDDataOutput {

	public static final SDOutput.Creator<SDVersionServiceOutput> CREATOR = new SDOutput.Creator<SDVersionServiceOutput>(SDVersionServiceOutput.class);
	
	public String jsVersion;
	public String cssVersion;
	public String contentVersion;
	public String mapVersion;
	public String cacheVersion;
	public String imgVersion;
	public String apiVersion;
	
	/**
	 * Until this runs, all seven fields read as null.
	 */
	@Override
	public void populateData() {
		jsVersion = hashData.get("js_version");
		cssVersion = hashData.get("css_version");
		contentVersion = hashData.get("content_version");
		mapVersion = hashData.get("map_version");
		cacheVersion = hashData.get("cache_version");
		imgVersion = hashData.get("img_version");
		apiVersion = hashData.get("api_version");
	}
}
