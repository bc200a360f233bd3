/*
 * Unchecked error whose message includes the os.name that matched no system.
 */
package com.syvifen.builder.bootstrap.utils;

public class UnknownOSException extends RuntimeException {

    public UnknownOSException(String osName) {
        super("Unknown operating system: " + osName);
    }
}
