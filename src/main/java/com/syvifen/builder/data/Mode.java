/*
 * The builder's modes of work, five in all.
 */
package com.syvifen.builder.data;

public enum Mode {
    SIMPLE,
    MULTI_SIMPLE,
    CONNECTOR,
    CRAWLER,
    EXTRACTOR
}
