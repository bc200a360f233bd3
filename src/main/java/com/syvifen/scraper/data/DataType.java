/*
 * Groups the Type enum of value kinds, used for BrowserAction input types; the private constructor
 * blocks instances.
 */
package com.syvifen.scraper.data;

/**
 * Model of the data type system.
 */
public class DataType {

    private DataType() {}

    public static enum Type {
        STRING,
        DATE,
        INT,
        DOUBLE,
        FLOAT,
        LANG,
        COUNTRY,
        BOOLEAN,
        URL,
        IMAGE,
        HTML,
        CURRENCY,
        MAP
    }

}
