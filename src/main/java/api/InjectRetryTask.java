package api;

final class InjectRetryTask implements Runnable
{
	final ScriptLocationListener	owner;

	InjectRetryTask(ScriptLocationListener o)
	{
		this.owner = o;
	}

	@Override
	public void run()
	{
		owner.owner.browser.getDisplay().asyncExec(new Runnable(){
			
			@Override
			public void run()
			{
				try
				{
					if ( owner.owner.injected )
						return;
					owner.owner.inject();
					if ( owner.owner.injected && owner.owner.retryTask != null ) {
						owner.owner.retryTask.cancel(false);
						owner.owner.retryTask = null;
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
