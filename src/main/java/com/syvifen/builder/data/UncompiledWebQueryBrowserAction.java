/*
 * Mutable description of one browser action before compilation: its type, value, input details and
 * the target element's identifying attributes.
 */
package com.syvifen.builder.data;

import com.syvifen.scraper.data.BrowserAction;
import lombok.Data;

import java.util.List;

@Data
public class UncompiledWebQueryBrowserAction {
    private BrowserAction.Type type;
    private Object value;
    private String description;

    private UncompiledElement element;
    private String inputType;
    private String input;
    private String format;
    private String domain;

    /**
     * Nested element data offers several alternative locators, such as id, name, form, xpath,
     * text, label and ancestors.
     */
    @Data
    public static class UncompiledElement {
        private String htmlId;
        private String name;
        private String formName;
        private String formHtmlId;
        private String xpath;
        private String text;
        private String url;
        private String formLabel;
        private String html;
        private List<String> ancestors;
    }
}
