/*
 * Binds a LoginServiceInput to the trace HTTP service and parses the reply as LoginServiceOutput.
 */
package evvero.mobile.modules.trace.login.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class LoginService extends SDWebtraceHttpService<LoginServiceOutput>
{
	public LoginService(LoginServiceInput input) 
	{
		super(input, LoginServiceOutput.class);
	}	
}
