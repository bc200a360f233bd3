/*
 * Mutable name/value string pair with Lombok-generated accessors and equality.
 */
package com.syvifen.builder.data;

import lombok.Data;

@Data
public class WQHeaderPair {
    private String name;
    private String value;
}
