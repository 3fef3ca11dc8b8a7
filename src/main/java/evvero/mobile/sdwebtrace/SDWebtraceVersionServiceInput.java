/*
 * Request input carrying the app version string. getURL builds the address with `TraceURLFactory`;
 * if that throws, it prints the stack trace and returns null.
 */
package evvero.mobile.sdwebtrace;

import evvero.mobile.service.SDHttpServiceInput;

public class SDWebtraceVersionServiceInput extends SDHttpServiceInput {
	
	public String appVersion;
	
	public SDWebtraceVersionServiceInput() {}
	
	public SDWebtraceVersionServiceInput(String appVersion){
		this.appVersion = appVersion;
	}
	
	@Override
	public String getURL() {
		String url = null;
		try {
			url = TraceURLFactory.createURLWebtraceVersion(appVersion);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return url;
	}

}
