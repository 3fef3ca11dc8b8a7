/*
 * Gives the HTTP service input the logout endpoint, asking TraceURLFactory for the URL on every
 * getURL call.
 */
package evvero.mobile.modules.trace.login.service;

import evvero.mobile.sdwebtrace.TraceURLFactory;
import evvero.mobile.service.SDHttpServiceInput;

public class LogoutServiceInput extends SDHttpServiceInput
{
	@Override
	public String getURL()
	{
		return TraceURLFactory.createURLLogout();
	}
}
