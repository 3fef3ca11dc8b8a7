/*
 * Reads the login reply's key-value data into typed fields once the parent's populateData has run:
 * a success flag, a user ID, a session ID and a user level.
 */
package evvero.mobile.modules.trace.login.service;

import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDOutput;

public class LoginServiceOutput extends SDDataOutput 
{
	public static final SDOutput.Creator<LoginServiceOutput> CREATOR = new SDOutput.Creator<LoginServiceOutput>(LoginServiceOutput.class);
	
	private static final long serialVersionUID = -8441877120920921353L;
	
	public boolean result;
	public int userID;
	public String sessionID;
	public int userLevel;	
	
	@Override
	public void populateData()
	{
		super.populateData();
		
		// Only the exact lowercase string "true" counts as success, so "True", a missing key or
		// null all give false.
		if ("true".equals(hashData.get("LoginResult")))
			result = true;
		else
			result = false;
		
		try
		{
			// A missing or non-numeric UserId makes parseInt throw, so the field falls back to 0.
			// UserLevel below is handled the same way.
			userID = Integer.parseInt(hashData.get("UserId"));
		}
		catch (Exception e)
		{
			userID = 0;
		}
		
		sessionID = hashData.get("SessionId");
		
		try
		{
			userLevel = Integer.parseInt(hashData.get("UserLevel"));
		}
		catch (Exception e)
		{
			userLevel = 0;
		}
	}
}
