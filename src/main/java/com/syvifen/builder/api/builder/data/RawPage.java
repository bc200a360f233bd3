/*
 * Immutable raw page holding a URL, its text content and a parsed W3C DOM document.
 */
package com.syvifen.builder.api.builder.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.w3c.dom.Document;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class RawPage {
    String url;
    String content;
    /**
     * Left out when Jackson serializes or deserializes this class.
     */
    @JsonIgnore
    Document dom;
}
