/*
 * Handles a finished page load in the builder. On the async runner it re-sets the monitored window
 * id, locks and resets highlighting and tells the wizard about the load, then either schedules a
 * capture or records a page-load action. In crawler mode it may navigate to the page's canonical
 * link instead, and it rewrites #! links. Two seconds after the handler runs, even if it returned
 * early or threw, the builder is marked loaded and sendPlayback is called.
 */
package com.syvifen.builder.api.builder;

import com.google.common.util.concurrent.Callables;
import com.syvifen.builder.api.builder.data.Message;
import com.syvifen.builder.data.UncompiledWebQueryBrowserAction;
import com.syvifen.scraper.data.BrowserAction;

import api.ScriptInjector;

import app.ui.BrowserManager;
import app.ui.LoadFlags;
import app.ui.ViewType;

import java.beans.ConstructorProperties;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnLoad {
	static final Logger logger = LoggerFactory.getLogger(OnLoad.class);
        final BuilderApi api;
        
        /**
         * Window id of the builder tab, recorded on the first load and reused afterwards; null
         * until then.
         */
        Integer monitoredWindowId = null;

        @ConstructorProperties("api")
	public OnLoad(BuilderApi api) {
		this.api = api;
	}
        
	public void run(final String url, final String description) {

		// the page-load handling runs asynchronously
		api.refocusBrowser();

		api.runAsync(new Runnable() {

			@Override
			public void run() {

				// A disposed browser ends handling here, before the try block, so the delayed
				// loaded and playback step is not scheduled.
				if (api.getBrowser().isDisposed()) {
					return;
				}
                                
				// On the first load the tab's window id is stored and its assignment is also added
				// to the tab's init scripts; later loads only run the assignment again on the main
				// browser with the stored id.
				if(monitoredWindowId == null) {
					monitoredWindowId = api.getBuilderTab().getWindowId();
					String scriptAlwaysInject = "window.monitoredWindowId=" + api.getBuilderTab().getWindowId();
					ScriptInjector.execute(api.getBuilderTab().getMainBrowser(), scriptAlwaysInject);
					api.getBuilderTab().getInitScripts().add(Callables.returning(scriptAlwaysInject));
				} else {
					String scriptAlwaysInject = "window.monitoredWindowId=" + monitoredWindowId;
					ScriptInjector.execute(api.getBuilderTab().getMainBrowser(), scriptAlwaysInject);
				}

				try {
					// Highlighting is locked and its cache cleared for the new page, so
					// updateHighlighting sends nothing until it is unlocked.
					api.getHighlightingHelper().setLocked(true);
					api.getHighlightingHelper().reset();

					api.message(ViewType.WIZARD, new Message("load", url));
                                        
                                        
                                        if ( api.isCrawlerMode() ) {
                                            // follow the canonical link, then rewrite #! links to the _escaped_fragment_ form
                                            String docReferrer = (String)ScriptInjector.evaluate(api.getBrowser(), "(function(){ return document.referrer;})();");
                                            String canonical = (String)ScriptInjector.evaluate(api.getBrowser(),
                                                "(function(){var x; try { var links = document.getElementsByTagName('link'); " + 
                                                " for (var i = 0, l; l = links[i]; i++) { " + 
                                                " if (l.getAttribute('rel') == 'canonical') { " + 
                                                " x = l.getAttribute('href'); " + 
                                                " break; " + 
                                                " } }  } catch ( e ) { } if ( ! x ) " + 
                                                " x = ''; return x.replace(/^(.*?)((?:\\?.*)|)#!(.*)$/,function(whole,href,qs,match){ return href+(qs?qs+'&':'?')+'_escaped_fragment_='+match.replace(/&/g,'%26'); })})();");
                                            
                                            // Navigation happens only when the canonical link is
                                            // non-empty and differs from both the loaded URL and
                                            // the referrer.
                                            if ( canonical != null && !canonical.isEmpty() && !canonical.equals(url) && !canonical.equals(docReferrer)) {
                                                try {
                                                    
                                                // A relative canonical link is resolved against the
                                                // loaded URL; a malformed result is logged and
                                                // handling continues on the current page.
                                                URL resolved = new URL(new URL(url),canonical);
                                                String resolvedUrl =  resolved.toString();
                                                api.getBuilderTab().navigate(resolvedUrl, null, null,LoadFlags.LOAD_FLAGS_BYPASS_CACHE.flags|LoadFlags.LOAD_FLAGS_BYPASS_HISTORY.flags);
                                                    // Returning here skips the rest of this load, but
                                                    // the finally block still schedules the loaded step.
                                                    return;
                                                } catch ( MalformedURLException e ) {
                                                    logger.warn("Bad URL",e);
                                                }
                                            }
                                            
                                            // Rewrites every anchor's href with the same #! to
                                            // _escaped_fragment_ conversion used for the canonical
                                            // link; anchors without an href are left as they are.
                                            ScriptInjector.execute(api.getBrowser(), "" + 
                                                "Array.prototype.slice.apply(document.getElementsByTagName('a')).map(function(elt){if(elt.href){elt.href=elt.href.replace(/^(.*?)((?:\\?.*)|)#!(.*)$/,function(whole,href,qs,match){ return href+(qs?qs+'&':'?')+'_escaped_fragment_='+match.replace(/&/g,'%26'); })}"+
                                                "" + 
                                                "" + 
                                                "return elt.href;});" +
                                                "");
                                        }
                                        
					if (api.getBrowserHelper().isBrowserEnabled()) {
						api.getBrowser().setEnabled(true);
					}

					// Capturing takes precedence, so a page load is recorded only while not
					// capturing.
					if (api.isCapturing()) {
						api.getCapturingHelper().scheduleCapture();
					} else if (api.isRecording()) {
                                            
						UncompiledWebQueryBrowserAction action = new UncompiledWebQueryBrowserAction();
						action.setType(BrowserAction.Type.PAGE_LOAD);
						// strip session ids from the recorded url
						action.setValue(url
								.replaceAll("(?i)(?:(;|&amp;|&|\\?)?\\b_?(?:l|j|bv_)?(?:sid|phpsessid|sessionid)=.*?)(\\?|&amp;|&|#|$)", "$1$2")
								.replaceAll("(;|&amp;|&|\\?)(?=\\?|$)", ""));
						// A null description is recorded as CrawlRequest.
						if ( description == null ) {
                                                    action.setDescription("CrawlRequest");
						} else {
                                                    action.setDescription(description);
						}

						api.evaluateInWizard("syvifen.onAction(" + BrowserManager.getJsonCodec().toJson(action) + ");");
					}
				} finally {
					// Runs even when the handler returns early or throws, marking the builder
					// loaded two seconds later and then calling sendPlayback.
					BrowserManager.getScheduler().schedule(new Runnable() {

						@Override
						public void run() {
							api.setLoaded(true);

							api.getPlaybackHelper().sendPlayback();
						}
					}, 2, TimeUnit.SECONDS);
				}

			}
		});
	}
}
