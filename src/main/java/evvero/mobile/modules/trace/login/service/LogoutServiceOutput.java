/*
 * Reads the logout reply's data into a single success flag after the parent's populateData runs.
 */
package evvero.mobile.modules.trace.login.service;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class LogoutServiceOutput extends SDDataOutput 
{
	public static final SDOutput.Creator<LogoutServiceOutput> CREATOR = new SDOutput.Creator<LogoutServiceOutput>(LogoutServiceOutput.class);
	
	private static final long serialVersionUID = 7946231127474882492L;
	public boolean result;
	
	@Override
	public void populateData()
	{
		super.populateData();
		
		// The logout reply is checked under the LoginResult key, and only the exact string "true"
		// sets result.
		if ("true".equals(hashData.get("LoginResult")))
			result = true;
		else
			result = false;
	}
}
