/*
 * Configures a pipeline stage whose xpaths contain {name} placeholders, which are filled from a
 * map of named DynamicXPath entries. The constructor marks compilation deferred, and
 * resolveDynamicXPaths later turns the placeholders into concrete xpath strings.
 */
package com.syvifen.scraper.stage.config.data;

import com.google.common.collect.ImmutableMap;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
public class DynamicScraperPipelineStageConfig extends SimpleScraperPipelineStageConfig {
    @Deprecated private Map<String, String> dynamicXPaths;
    private ImmutableMap<String, DynamicXPath> checkedDynamicXPaths;

    public DynamicScraperPipelineStageConfig(){
        setCompilationDeferred(true);
    }

    // Replaces every {name} placeholder in the xpaths with the replacement of the matching checked dynamic xpath.
    public List<String> resolveDynamicXPaths() {
        List<String> resolved = new ArrayList<>();

        for(String xpath : xpaths){
            for (Map.Entry<String, DynamicXPath> entry : checkedDynamicXPaths.entrySet()) {
                // For example, key "id" with replacement "5" turns "//a[@x='{id}']" into
                // "//a[@x='5']". The key is used inside a regex and the replacement as a regex
                // replacement, so '$' and '\' there are special. Entries apply in map order, so a
                // placeholder produced by an earlier replacement can be filled by a later one.
                xpath = xpath.replaceAll("\\{"+entry.getKey()+"\\}", entry.getValue().getReplacement());
            }
            resolved.add(xpath);
        }

        return resolved;
    }

    @Data
    @NoArgsConstructor
    public static class DynamicXPath {
        private String replacement;
        private String replacementRule;

        @ConstructorProperties({ "replacement", "replacementRule" })
        public DynamicXPath(final String replacement, final String replacementRule) {
            this.replacement = replacement;
            this.replacementRule = replacementRule;
        }
    }
}
