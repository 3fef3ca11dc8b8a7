/*
 * Runs the logout request through the trace HTTP service and parses the reply as
 * LogoutServiceOutput. The no-argument constructor builds a default LogoutServiceInput.
 */
package evvero.mobile.modules.trace.login.service;

import evvero.mobile.sdwebtrace.SDWebtraceHttpService;

public class LogoutService extends SDWebtraceHttpService<LogoutServiceOutput>
{
	public LogoutService(LogoutServiceInput input)
	{
		super(input, LogoutServiceOutput.class);
	}

	public LogoutService()
	{
		super(new LogoutServiceInput(), LogoutServiceOutput.class);
	}
}
