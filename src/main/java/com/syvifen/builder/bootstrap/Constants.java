/*
 * Holds the OS enum with the three systems that SWTUtils.getOs reports.
 */
package com.syvifen.builder.bootstrap;

public final class Constants {

    public enum OS {
        WINDOWS, OSX, LINUX
    }

    private Constants() {
    }
}
