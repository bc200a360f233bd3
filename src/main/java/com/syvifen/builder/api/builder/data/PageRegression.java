/*
 * Immutable record of one page with its sets of message strings and field strings.
 */
package com.syvifen.builder.api.builder.data;

import com.syvifen.data.Page;

import java.util.Set;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class PageRegression {
    Page page;
    Set<String> messages;
    Set<String> fields;
}
