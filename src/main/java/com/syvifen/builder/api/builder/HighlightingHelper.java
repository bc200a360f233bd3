/*
 * Keeps highlighting in the embedded browser in step with the compiled extraction configuration by
 * building JavaScript calls and sending only those that differ from the last ones sent.
 * setHighlights chooses what to highlight. updateHighlighting rebuilds the results and highlight
 * scripts and compares them with the cached resultsScript and highlightScript under one lock.
 * unhighlight and reset clear that cache. Highlighting is applied only while the builder is
 * capturing and the helper is unlocked, and locked starts true.
 */
package com.syvifen.builder.api.builder;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.syvifen.builder.api.builder.data.HighlightsDefinition;
import com.syvifen.builder.api.builder.data.Message;
import com.syvifen.builder.api.builder.data.SimpleHighlightingConfig;
import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.WebQueryConfiguration;
import com.syvifen.scraper.data.XPathType;
import com.syvifen.scraper.stage.config.data.DynamicScraperPipelineStageConfig;
import com.syvifen.scraper.stage.config.data.SimpleScraperPipelineStageConfig;

import app.ui.BrowserManager;
import app.ui.ViewType;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighlightingHelper {

	private static final Logger logger = LoggerFactory.getLogger(HighlightingHelper.class);

	/**
	 * Monitor that guards the cached scripts in updateHighlighting and reset; the locked flag and
	 * highlightsDefinition are read and written outside it.
	 */
	private final Object lock = new Object[0];

	private final BuilderApi builderApi;

	/**
	 * Results script last sent to the browser, or null when none is applied; updateHighlighting
	 * resends only when a freshly built script differs from it.
	 */
	private String resultsScript;

	/**
	 * Data-type highlight script last sent, or null; like resultsScript, it keeps an unchanged
	 * script from being evaluated again.
	 */
	private String highlightScript;
       
	/**
	 * While true, updateHighlighting only removes highlighting; because it starts true, nothing is
	 * highlighted until a caller unlocks the helper.
	 */
	private boolean locked = true;
        /**
         * Selects the branch taken in updateHighlighting; an ERROR or ZERO_RESULTS type also makes
         * buildResultsScript return null.
         */
        private HighlightsDefinition highlightsDefinition;

	/**
	 * Only stores the definition for the next updateHighlighting call; nothing is evaluated here.
	 */
	final void setHighlights(HighlightsDefinition highlightsDefinition) {
		// a FIELDS definition without a property does not replace a non-FIELDS definition
		if ( highlightsDefinition != null && highlightsDefinition.getType() == HighlightsDefinition.HighlightType.FIELDS && highlightsDefinition.getProperty() == null &&
				this.highlightsDefinition != null && this.highlightsDefinition.getType() != HighlightsDefinition.HighlightType.FIELDS ) {

			return;
		}

                // Any other definition, including null, replaces the stored one; for example, a
                // FIELDS definition with a property set does replace an ERROR definition.
                this.highlightsDefinition = highlightsDefinition;
	}
        
	final void updateHighlighting() {
		synchronized (lock) {
			// When capturing is off or the helper is locked, highlighting is removed only if a
			// script was applied before, so repeated calls send nothing more.
			if (!builderApi.isCapturing() || locked ) {
                            // turn off highlighting
				if (resultsScript != null || highlightScript != null)
            				unhighlight();
				return;
			}
                    
                        // unhighlight fields if no results script can be built
                        if (highlightsDefinition != null && highlightsDefinition.getType() != null) {

                            // For FIELDS with no results script available, field highlights are
                            // cleared at once and highlightScript is dropped, so the cache matches
                            // the cleared page.
                            if ( highlightsDefinition.getType() == HighlightsDefinition.HighlightType.FIELDS ) {
                                if ( buildResultsScript() == null) {
                                    highlightScript = null;
                                    builderApi.evaluateInBrowser(unhighlightFieldsScript());
                                }
                            }
                        }
                        
			StringBuilder script = new StringBuilder();

			String newResultsScript = buildResultsScript();
                        boolean coloursChanged = false;
			// Objects.equal treats two nulls as equal, so a configuration that keeps yielding no
			// results script sends nothing here.
			if (!Objects.equal(newResultsScript, resultsScript)) {
                            coloursChanged = true;
				resultsScript = newResultsScript;
				// The unhighlight call runs first so earlier row highlights are cleared; the
				// results script ends with return, which supplies the number the future completes
				// with.
				String fullScript = buildUnhighlightResultsScript() + resultsScript;
				ListenableFuture<Number> future = builderApi.evaluateAsFuture(fullScript);
				// The number from the browser goes to the wizard as highlighted-rows, with null
				// reported as 0, and failures are only logged; the direct executor runs the
				// callback on whichever thread completes the future.
				Futures.addCallback(future, new FutureCallback<Number>() {

					@Override
					public void onFailure(Throwable throwable) {
						logger.error("ERROR", throwable);
					}

					@Override
					public void onSuccess(Number number) {
						builderApi.message(ViewType.WIZARD, new Message("highlighted-rows", (number != null) ? number : 0));
					}
				}, MoreExecutors.directExecutor());
			}
                        
                        
                        // Stays null when there is no definition, no compiled extraction, or the
                        // chosen type has no XPaths; a null result later becomes a clear-fields
                        // call.
                        String newHighlightScript= null;
                        // highlight for data type
			if (highlightsDefinition != null && highlightsDefinition.getType() != null) {

				WebQueryConfiguration cfg = builderApi.getCompiledConfiguration();
				if (cfg != null && cfg.getExtraction() != null) {
                                    
					switch (highlightsDefinition.getType()) {
					case ERROR:
						if (cfg.getExtraction() != null &&
						cfg.getExtraction().getErrorXPaths() != null && cfg.getExtraction().getErrorXPaths().size() != 0) {
							// Only the first error XPath is passed, because firstXPathOnly cuts
							// the list to at most one entry; it is sent as JSON along with the
							// error regexp.
							newHighlightScript = resolveFunctionName("syvifen_highlight") + 
									"(" + BrowserManager.getJsonCodec().toJson(firstXPathOnly(cfg.getExtraction().getErrorXPaths())) + ","
											+ BrowserManager.getJsonCodec().toJson(cfg.getExtraction().getErrorRegexp()) + ");";
                                                        
						}
						break;
					case FIELDS:
						// FIELDS also needs the results script updated above, so fields are
						// highlighted only while result rows are.
						if (cfg.getExtraction() != null &&
							cfg.getExtraction().getResultXPaths() != null && cfg.getExtraction().getResultXPaths().size() != 0 &&
							resultsScript != null) {

							// Finds the pipeline stage that produces the chosen property; no
							// match, or a match without XPaths, leaves newHighlightScript null.
							SimpleHighlightingConfig highlightMapping = findHighlightConfig(highlightsDefinition.getProperty(), cfg.getExtraction()
									.getResultPipeline());
							if (highlightMapping != null && highlightMapping.getXPaths() != null && highlightMapping.getXPaths().size() != 0) {
								newHighlightScript = resolveFunctionName("syvifen_highlightFields")
										+ "(" + BrowserManager.getJsonCodec().toJson(firstXPathOnly(Lists.transform(highlightMapping.getXPaths(),
												new Function<String, String>() {

													@Override
													public String apply(String xPath) {

														if (xPath == null) {
															return null;
														}
														// Strips a trailing attribute step so the owning
														// element is highlighted: //div/a/@href becomes
														// //div/a, and a path without such a step is
														// unchanged.
														return xPath
																.replaceFirst("/@\\w+$", "");
													}

												}))) + "," + BrowserManager.getJsonCodec().toJson(highlightMapping.getRegexp()) + "," +
													BrowserManager.getJsonCodec().toJson(highlightMapping.getDynamicXPaths()) + "," +
													BrowserManager.getJsonCodec().toJson(highlightMapping.getCheckedDynamicXPaths()) + ");";
							}
						}
						break;
					case RESULTS_COUNT:
						if (cfg.getExtraction().getTotalResultsXPaths() != null && cfg.getExtraction().getTotalResultsXPaths().size() != 0) {
							// Same call shape as the ERROR case, but with the literal arguments
							// false and true after the regexp.
							newHighlightScript = resolveFunctionName("syvifen_highlight") + 
									"(" +
										BrowserManager.getJsonCodec().toJson(firstXPathOnly(cfg.getExtraction().getTotalResultsXPaths()))+ "," +
										BrowserManager.getJsonCodec().toJson(cfg.getExtraction().getTotalResultsRegExp()) + ", false, " +
										true +
									");";
						}
						break;
					case ZERO_RESULTS:
						if (cfg.getExtraction().getNoResultsXPaths() != null && cfg.getExtraction().getNoResultsXPaths().size() != 0) {
							newHighlightScript = resolveFunctionName("syvifen_highlight") + 
									"(" +
											BrowserManager.getJsonCodec().toJson(firstXPathOnly(cfg.getExtraction().getNoResultsXPaths()))+ "," +
											BrowserManager.getJsonCodec().toJson(cfg.getExtraction().getNoResultsRegExp()) +
										");";
						}

						break;
					default:
						// Any type not handled above throws; resultsScript has already been
						// updated by then, but highlightScript has not.
						throw new RuntimeException("Eeek, can't generate highlight " + highlightsDefinition.getType());
					}
				}
			}
                        // The highlight script is resent whenever the results script changed, even
                        // if the highlight script itself is the same, and also when only the
                        // highlight script changed.
                        if ( coloursChanged || !Objects.equal(highlightScript, newHighlightScript)) {
                            
                            coloursChanged = true;
                            highlightScript = newHighlightScript;
                            String fullScript = highlightScript;
                            // A null highlight script is sent as the clear-fields call, so a
                            // removed highlight also disappears from the page.
                            if ( highlightScript == null ) {
                                fullScript = unhighlightFieldsScript();
                            }
                            script.append(fullScript);
                        }
                        // Nothing is evaluated when neither script changed, so repeated calls with
                        // the same configuration send no script.
                        if ( coloursChanged )
                            builderApi.evaluateInBrowser(script.toString());
		}
	}

	/**
	 * Clears both kinds of highlight in the browser and empties the cache, so the next
	 * updateHighlighting treats every script as new; updateHighlighting calls it while holding
	 * lock.
	 */
	final void unhighlight() {
		builderApi.evaluateInBrowser(buildUnhighlightResultsScript() + unhighlightFieldsScript());
                resultsScript=null;
		highlightScript=null;
	}

	private String unhighlightFieldsScript() {
		return resolveFunctionName("syvifen_unhighlightFields") + "();\n";
	}

	private String resolveFunctionName(String simpleName) {
		return builderApi.scriptFunctionName(simpleName);
	}

	/**
	 * Gives a one-element list holding the first XPath, or an empty list for null or empty input;
	 * for example, [a, b] becomes [a].
	 */
	private static List<String> firstXPathOnly(List<String> xPaths) {
		return xPaths != null && !xPaths.isEmpty() ? Collections.singletonList(xPaths.get(0)) : Collections.<String> emptyList();
	}

	/**
	 * Walks the pipeline in order and returns highlighting details for the first SIMPLE or DYNAMIC
	 * stage whose property equals the given one; a null pipeline or property, or no match, gives
	 * null, and stages of other types are skipped.
	 */
	private SimpleHighlightingConfig findHighlightConfig(String property, List<Scraper.PipelineStageConfig> pipeline) {

		if (pipeline == null || property == null)
			return null;

		for (Scraper.PipelineStageConfig stageConfig : pipeline) {
			switch (stageConfig.getType()) {
			case SIMPLE:
				// Each stage's generic configuration is converted through the JSON codec on every
				// call.
				SimpleScraperPipelineStageConfig simpleConfig = BrowserManager.getJsonCodec().convert(stageConfig.getConfiguration(), SimpleScraperPipelineStageConfig.class);
				if (property.equals(simpleConfig.getProperty())) {
					SimpleHighlightingConfig highlightingConfig = new SimpleHighlightingConfig();
					// The regexp is kept only for node-set XPaths or non-string data types;
					// otherwise it stays unset.
					if (simpleConfig.getXpathType() == XPathType.NODESET || simpleConfig.getType() != DataType.Type.STRING) {
						highlightingConfig.setRegexp(simpleConfig.getRegexp());
					}
					highlightingConfig.setXPaths(simpleConfig.getXpaths());
					return highlightingConfig;
				}
				break;
			case DYNAMIC:
				DynamicScraperPipelineStageConfig dynamicScraperConfig = BrowserManager.getJsonCodec().convert(stageConfig.getConfiguration(), DynamicScraperPipelineStageConfig.class);
				if (property.equals(dynamicScraperConfig.getProperty())) {
					SimpleHighlightingConfig highlightingConfig = new SimpleHighlightingConfig();
					if (dynamicScraperConfig.getXpathType() == XPathType.NODESET) {
						highlightingConfig.setRegexp(dynamicScraperConfig.getRegexp());
					}
					// A dynamic stage contributes only its first XPath, plus both dynamic XPath
					// lists that the highlightFields call takes.
					highlightingConfig.setXPaths(firstXPathOnly(dynamicScraperConfig.getXpaths()));
					highlightingConfig.setDynamicXPaths(dynamicScraperConfig.getDynamicXPaths());
					highlightingConfig.setCheckedDynamicXPaths(dynamicScraperConfig.getCheckedDynamicXPaths());
					return highlightingConfig;
				}
			}
		}

		return null;
	}

	/**
	 * Expects a compiled configuration; returns null when there is no extraction, no result
	 * XPaths, or the definition is ERROR or ZERO_RESULTS.
	 */
	private String buildResultsScript() {
		WebQueryConfiguration cfg = builderApi.getCompiledConfiguration();
		if (cfg.getExtraction() == null || cfg.getExtraction().getResultXPaths() == null || (highlightsDefinition != null && (highlightsDefinition.getType() == HighlightsDefinition.HighlightType.ERROR || highlightsDefinition.getType() == HighlightsDefinition.HighlightType.ZERO_RESULTS))) {
			return null;
		} else {
			// ignoreFirst is written as a bare literal, while the XPath list and regexp are
			// written as JSON; the leading return gives the evaluation the value later reported as
			// highlighted-rows.
			return "return " + resolveFunctionName("syvifen_highlightResults") + "(" + cfg.getExtraction().getIgnoreFirst() + "," +
					BrowserManager.getJsonCodec().toJson(firstXPathOnly(cfg.getExtraction().getResultXPaths())) + "," + BrowserManager.getJsonCodec().toJson(cfg.getExtraction().getResultRegexp()) + ");\n";
		}
	}

	private String buildUnhighlightResultsScript() {
		return resolveFunctionName("syvifen_unhighlightResults") + "(); \n";
	}

	/**
	 * Forgets the cached scripts without touching the page, so the next updateHighlighting resends
	 * whatever it builds.
	 */
	public void reset() {
		synchronized (lock) {
			resultsScript=null;
			highlightScript=null;
		}
	}

	/**
	 * Order matters: locking first makes updateHighlighting remove any applied highlighting, and
	 * reset then leaves the cache empty.
	 */
	public void onCapturingOff() {
		setLocked(true);
		updateHighlighting();
		reset();
	}

	/**
	 * Only the flag changes; the page changes on the next updateHighlighting call.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isLocked() {
		return locked;
	}

	@ConstructorProperties("builderApi")
	public HighlightingHelper(BuilderApi builderApi) {
		this.builderApi = builderApi;
	}

}
