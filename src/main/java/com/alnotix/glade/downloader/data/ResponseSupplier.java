/*
 * Gives repeated input streams over one byte array. Each get starts again at the first byte, and
 * close does nothing.
 */
package com.alnotix.glade.downloader.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ResponseSupplier implements AutoCloseable {
    private final byte[] content;

    public ResponseSupplier(byte[] content) {
        this.content = content;
    }

    public InputStream get() {
        return new ByteArrayInputStream(content);
    }

    @Override
    public void close() {
    }
}
