/*
 * Immutable message with an id and untyped data; @NonFinal leaves the class subclassable.
 */
package com.syvifen.builder.api.builder.data;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class Message {
    String id;
    Object data;
}
