/*
 * Builds, once per stage slot, the list of XPath expressions an extraction stage runs, then hands
 * off to the inherited extraction. Each dynamic field's own XPath is evaluated against the
 * document root, and the resulting string is substituted for "{field}" in every configured XPath
 * and lazy-image XPath. When checked dynamic XPaths are configured, only they are used, and an
 * entry is skipped when its rule XPath counts zero or fewer matches. The compiled lists are cached
 * in the pipeline data at the stage index, so later calls for that index skip the rebuild.
 */
package scraper.dynamic;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.syvifen.scraper.data.PipelineStageData;
import com.syvifen.scraper.data.ScraperPipelineData;
import com.syvifen.scraper.stage.config.data.DynamicScraperPipelineStageConfig;

import request.RequestContext;

import xpath.XPathCompiler;

import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.xpath.XPathExpression;

public final class DynamicXPathStage extends ValueExtractStage
{
    private static final XPathCompiler xpathCompiler = new XPathCompiler();
    private final DynamicScraperPipelineStageConfig config;
    private final Map<String, String> namespaces;

    public DynamicXPathStage(final DynamicScraperPipelineStageConfig config, final Map<String, String> namespaces) {
        super(config, namespaces);
        this.config = config;
        this.namespaces = namespaces;
    }

    @Override
    public final ScraperPipelineData extract(final int stageNo, final ScraperPipelineData data, final RequestContext ctx) {
        // A filled slot means the expressions were already built for this document, so building
        // runs only on the first call for a stage index.
        if (data.getPipelineStageDataList().get(stageNo) == null) {
            final ImmutableList.Builder<XPathExpression> xpaths = ImmutableList.builder();
            final ImmutableList.Builder<XPathExpression> lazyImageXPaths = ImmutableList.builder();
            final Map<String, String> dataMap = Maps.newHashMap();
            if (this.config.getCheckedDynamicXPaths() != null) {
                for (final Map.Entry<String, DynamicScraperPipelineStageConfig.DynamicXPath> entry : this.config.getCheckedDynamicXPaths().entrySet()) {
                    final String existingValue = dataMap.get(entry.getValue());
                    if (entry.getValue().getReplacementRule() != null) {
                        final String dynamicXPath = entry.getValue().getReplacementRule();
                        final XPathExpression xpath = xpathCompiler.compile(dynamicXPath, this.namespaces);
                        final String result = XPathCompiler.evaluateString(xpath, data.getDocument().getDocumentElement());
                        // The rule XPath must evaluate to an integer string; any other result
                        // makes parseInt throw NumberFormatException.
                        final int count = Integer.parseInt(result);
                        if (count <= 0) {
                            continue;
                        }
                    }
                    this.addReplacedXPaths(data, xpaths, lazyImageXPaths, dataMap, entry.getKey(), entry.getValue().getReplacement(), existingValue);
                }
            }
            else {
                // The plain dynamic map is used only when no checked map is configured.
                for (final Map.Entry<String, String> entry : this.config.getDynamicXPaths().entrySet()) {
                    // The dataMap is keyed by the dynamic XPath text, so a second field with the
                    // same XPath reuses the string evaluated before.
                    final String existingValue = dataMap.get(entry.getValue());
                    this.addReplacedXPaths(data, xpaths, lazyImageXPaths, dataMap, entry.getKey(), entry.getValue(), existingValue);
                }
            }
            // The stored lists are immutable. With N dynamic entries and M configured XPaths, the
            // list holds N×M expressions, one full set per entry.
            data.getPipelineStageDataList().set(stageNo, new PipelineStageData(xpaths.build(), lazyImageXPaths.build()));
        }
        return super.extract(stageNo, data, ctx);
    }

    /**
     * Resolves one dynamic field's value, evaluating and caching it only when the caller passed no
     * cached value. It then appends one compiled copy of every configured XPath and lazy-image
     * XPath, with the placeholder filled in.
     */
    private void addReplacedXPaths(final ScraperPipelineData data, final ImmutableList.Builder<XPathExpression> xpaths, final ImmutableList.Builder<XPathExpression> lazyImageXPaths, final Map<String, String> dataMap, final String dynamicField, final String dynamicXPath, final String existingValue) {
        String value = existingValue;
        if (value == null) {
            final XPathExpression xpath = xpathCompiler.compile(dynamicXPath, this.namespaces);
            value = XPathCompiler.evaluateString(xpath, data.getDocument().getDocumentElement());
            dataMap.put(dynamicXPath, value);
        }
        for (final String configuredXPath : this.config.getXpaths()) {
            // For field "id" with value "main", "//div[@id='{id}']" becomes "//div[@id='main']".
            // quoteReplacement keeps any '$' or '\' in the value literal.
            final String prepared = configuredXPath.replaceAll("\\{" + dynamicField + "\\}", Matcher.quoteReplacement(value));
            xpaths.add(xpathCompiler.compile(prepared, this.namespaces));
        }
        // Without configured lazy-image XPaths, this entry contributes nothing to that list, and
        // it stays empty.
        if (this.config.getLazyImageXPaths() != null) {
            for (final String configuredXPath : this.config.getLazyImageXPaths()) {
                final String prepared = configuredXPath.replaceAll("\\{" + dynamicField + "\\}", Matcher.quoteReplacement(value));
                lazyImageXPaths.add(xpathCompiler.compile(prepared, this.namespaces));
            }
        }
    }
}
