/*
 * Signals a 401 or 403 reply from the store, so the crawl pauses.
 */
package com.syvifen.builder.api.crawler;

public class RemotePageAuthException extends Exception {
}
