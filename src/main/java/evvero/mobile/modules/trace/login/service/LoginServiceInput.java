/*
 * Login request input. getURL builds the address from the current username and password through
 * TraceURLFactory.createURLLogin each time it is called.
 */
package evvero.mobile.modules.trace.login.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class LoginServiceInput extends SDHttpServiceInput
{
	public String username;
	public String password;

	public LoginServiceInput(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	@Override
	public String getURL()
	{
		return TraceURLFactory.createURLLogin(username, password);
	}
}
