package com.syvifen.scraper.data;

import java.util.List;

import lombok.Data;

/**
 * The class encapsulating a single action taken by a user in a browser.
 */
@Data
public class BrowserAction {

    /**
     * The type of user action
     */
    private Type type;

    /**
     * The value associated with this action, may be null.
     */
    private Object value;

    /**
     * The element that was acted upon by the user
     */
    private transient Element element;

    /**
     * A raw text representation of the user input (e.g. raw text for a text entry)
     */
    private String input;

    /**
     * The type of the user input
     */
    private DataType.Type inputType;

    /**
     * The format of the input if required, can be null.
     */
    private String format;

    /**
     * The domain on which the action was performed.
     */
    private String domain;

    /**
     * Kinds of recorded user action. Each constant's ordinal() follows its position, so inserting
     * or reordering constants changes the ordinals of the ones after it, while appending at the
     * end keeps existing values.
     */
    public static enum Type {
        CLICK,
        SET_CHECKBOX,
        SET_TEXTAREA,
        SET_INPUT_FIELD,
        SET_RADIO_BUTTON,
        SET_SELECT_FIELD,
        PAGE_CHANGE,
        ENTER_FRAME,
        PAGE_LOAD,
        FORM_SUBMIT,
        SCRIPT,
        SET_PASSWORD,
        SET_JAVASCRIPT_ENABLED;
    }

    /**
     * The element acted on by the user
     */
    @Data
    public static class Element {

        /**
         * The HTML id of an element
         */
        private String id;

        /**
         * The value of the name attribute for the HTML element
         */
        private String name;

        /**
         * The element's form name if it is inside a form
         */
        private String formName;

        /**
         * The HTML id of the form containing the element
         */
        private String formId;

        /**
         * The xpaths that can be used to reference the element
         */
        private List<String> xpaths;
    }
}
