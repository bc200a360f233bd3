/*
 * Starts the application when the OSGi bundle starts. If "-crawl" is among the command-line
 * arguments, control passes to the crawler on the calling thread. Otherwise a separate "builder"
 * thread takes an optional start URL from the last argument, prepares the browser runtime and the
 * script and blacklist loaders, opens the SWT UI, and queues the startup task on that UI's
 * display.
 */
package com.syvifen.builder;

import com.syvifen.builder.bootstrap.ui.SwtUI;

import app.ui.BlacklistLoader;
import app.ui.BrowserJsLoader;
import app.ui.BrowserManager;
import app.ui.StartupTask;
import crawler.CrawlerMain;

import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {


    private static final Logger logger = LoggerFactory.getLogger(Activator.class);

	@Override
	public void start(final BundleContext context) {
            // The version is read here and kept final so the anonymous runnable below can use it.
            final Version version = context.getBundle().getVersion();
            String[] commandLineArgs = Platform.getCommandLineArgs();
            // contains() needs an exact element, so "-crawl" must be its own argument; a variant
            // such as "-crawl=1" falls through to the builder path.
            if (commandLineArgs.length > 0 && Arrays.asList(commandLineArgs).contains("-crawl")) {
            	CrawlerMain.startCrawl(commandLineArgs, context);
            	return;
            }
			// The UI setup runs on its own thread so start() returns without waiting for the
			// display to come up.
			Runnable startBuilder = new Runnable() {

				@Override
				public void run() {
					try {
						String[] commandLineArgs = Platform.getCommandLineArgs();
						// the last argument may be a start URL
						String startUrl = null;
						if (commandLineArgs.length != 0) {
							String lastArg = commandLineArgs[commandLineArgs.length-1];
							// Only these three schemes count as a URL, so a trailing flag such as
							// "-debug" leaves startUrl null.
							if (lastArg.startsWith("syvifen://") || lastArg.startsWith("http://") || lastArg.startsWith("https://")) {
								startUrl = lastArg;
							}
						}
						BrowserManager browserManager = new BrowserManager(startUrl, version.toString(), context);
						try {
							BrowserManager.configureXulRunner();
							BrowserJsLoader.loadInBackground();
							BlacklistLoader.startRefresh();
							// The display is stored before asyncExec so that StartupTask, running
							// later on the UI thread, sees it set.
							browserManager.display = SwtUI.run().getDisplay();
							browserManager.display.asyncExec(new StartupTask(browserManager));
						} catch (Exception e) {
							BrowserManager.log.error("error in builder", e);
						}
					} catch (Exception e) {
						logger.error("error in builder", e);
					}
				}
			};
			new Thread(startBuilder, "builder").start();
	}

	/**
	 * Nothing started in start() is stopped or released here.
	 */
	@Override
	public void stop(BundleContext context) {

	}

}
