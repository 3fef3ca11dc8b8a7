/*
 * Builds the request for the API version check. At construction it reads the app's package name
 * and version code, so getURL can pass both to URLFactory.
 */
package evvero.mobile.service.apiversion;

import android.content.Context;
import android.content.pm.PackageInfo;

import evvero.mobile.sdwebtrace.SDApplication;
import evvero.mobile.service.SDHttpServiceInput;
import evvero.mobile.service.URLFactory;

public class APIVersionServiceInput extends SDHttpServiceInput {	
	public String applicationName;
	public int applicationVersion;
	
	public APIVersionServiceInput() {
		
		// get Application Name & Version
		
		Context context = SDApplication.getAppContext();
		this.applicationName = context.getPackageName();
		
		try {			
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(this.applicationName, 0);
			this.applicationVersion = pInfo.versionCode;
		}
		catch (Exception ex) {
			// If the package lookup fails, the version becomes 0, so the constructor still
			// finishes and the URL can still be built.
			this.applicationVersion = 0;
		}
	}
	
	@Override
	public String getURL() {
		return (URLFactory.createURLAPIVersion(this.applicationName, this.applicationVersion));
	}
	
}
