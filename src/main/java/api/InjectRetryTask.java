/*
 * Periodically retries injection on the UI thread until it succeeds.
 */
package api;

final class InjectRetryTask implements Runnable
{
	final ScriptLocationListener	listener;

	InjectRetryTask(ScriptLocationListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{
		listener.injector.browser.getDisplay().asyncExec(new Runnable(){
			
			@Override
			public void run()
			{
				try
				{
					if ( listener.injector.injected )
						return;
					listener.injector.inject();
					// After a successful inject, cancel and clear the scheduled retry so the
					// repetition stops. Later runs that are already queued return early on the
					// injected flag.
					if ( listener.injector.injected && listener.injector.retryTask != null ) {
						listener.injector.retryTask.cancel(false);
						listener.injector.retryTask = null;
					}
				}
				catch ( Throwable e )
				{
					ScriptInjector.log.warn("Exception thrown when trying to inject", e);
				}
			}
		});
	}
}
