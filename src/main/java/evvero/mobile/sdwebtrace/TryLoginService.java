/*
 * Wraps an SDWebtraceHttpService so that a request failing with dataset error code "003" logs in
 * again with the saved credentials and, if the login succeeds, runs the same request again. The
 * constructor replaces the service's listener with one that passes every outcome except that error
 * straight to the original listener. It must therefore run after the caller sets its listener and
 * before the service executes. Before the retry, the login listener puts the original listener
 * back, so a second "003" goes straight to the caller.
 */
package evvero.mobile.sdwebtrace;

import evvero.mobile.core.SDLogger;
import evvero.mobile.core.SDPreferences;
import evvero.mobile.core.service.HttpServiceListener;
import evvero.mobile.modules.trace.login.service.LoginService;
import evvero.mobile.modules.trace.login.service.LoginServiceInput;
import evvero.mobile.modules.trace.login.service.LoginServiceOutput;
import evvero.mobile.service.SDDataOutput;
import evvero.mobile.service.SDDatasetErrorFoundException;
import evvero.mobile.service.SDHttpServiceOutput;

public class TryLoginService
{
	private SDWebtraceHttpService<? extends SDDataOutput> service;
	private LoginService loginService;

	/**
	 * Stops whichever request is pending, the wrapped one or the login, and drops both references.
	 * The listeners keep the service reference captured from the constructor parameter.
	 */
	public void abort()
	{
		if (service!=null)
		{
			service.abort();
			service = null;
		}
		
		if (loginService!=null)
		{
			loginService.abort();
			loginService = null;
		}
	}

	public <Result extends SDDataOutput> TryLoginService(
			SDWebtraceHttpService<Result> service) 
	{
		this.service = service;
		
		// Captured before the listener is replaced at the end of the constructor; every outcome
		// finally reaches this listener.
		final HttpServiceListener<SDHttpServiceOutput<Result>> prevListener = service.getListener();
		
		final HttpServiceListener<SDHttpServiceOutput<LoginServiceOutput>> loginListener =  new HttpServiceListener<SDHttpServiceOutput<LoginServiceOutput>>() 
		{
			@Override
			public void onSuccess(SDHttpServiceOutput<LoginServiceOutput> output)
			{
				SDLogger.debug("Try Login onSuccess : " + service.getInput().getURL());
				// Retries only when the login output has at least one child and the first child
				// reports result true; any other outcome is passed to the caller as a failure.
				if (output.getChildSize()>0)
				{
					if (output.getChildAtIndex(0).result)
					{
						// Restoring prevListener before executeAsync takes this wrapper out of the
						// retry, so each wrapped request logs in again at most once.
						service.setInput(service.getInput());
						service.setListener(prevListener);
						service.executeAsync();
						return;
					}
				}
				prevListener.onFailed(new Exception("Try Login failed"));
			}
			
			@Override
			public void onProgress(int percentage)
			{
				SDLogger.debug("Try Login onProgress : " + service.getInput().getURL());
			}
			
			@Override
			public void onFailed(Exception exception)
			{
				SDLogger.debug("Try Login onFailed : " + service.getInput().getURL());
				prevListener.onFailed(exception);
			}
			
			@Override
			public void onAborted(Exception exception)
			{
				SDLogger.debug("Try Login onAborted : " + service.getInput().getURL());
				prevListener.onAborted(exception);
			}
		};
		
		HttpServiceListener<SDHttpServiceOutput<Result>> newlistener =
		new HttpServiceListener<SDHttpServiceOutput<Result>>()
		{
			@Override
			public void onSuccess(SDHttpServiceOutput<Result> output)
			{
				prevListener.onSuccess(output);
			}
			
			@Override
			public void onFailed(Exception exception)
			{
				if (exception instanceof SDDatasetErrorFoundException)
				{
					SDDatasetErrorFoundException errorException = (SDDatasetErrorFoundException)exception;
					if (errorException.errorOutput!=null)
					{
						// Only code "003" starts a login. Other codes, a null errorOutput or any
						// other exception type go to the caller unchanged.
						if ("003".equals(errorException.errorOutput.code))
						{
							SDPreferences preferences = SDPreferences.getInstance();
							loginService = new LoginService(new LoginServiceInput(preferences.getSavedUsername(""), preferences.getSavedPassword("")));
							loginService.setListener(loginListener);
							loginService.executeAsync();
						}
						else
						{
							prevListener.onFailed(exception);
						}
					}
					else
					{
						prevListener.onFailed(exception);
					}
				}
				else
				{
					prevListener.onFailed(exception);
				}
			}
			
			@Override
			public void onAborted(Exception exception)
			{
				prevListener.onAborted(exception);
			}
			
			@Override
			public void onProgress(int percentage)
			{
				prevListener.onProgress(percentage);
			}
		};
		service.setListener(newlistener);
	}

}
