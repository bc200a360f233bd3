package com.alnotix.glade.downloader.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ResponseSupplier implements AutoCloseable {
    private final byte[] content;
    private final List<InputStream> opened = new ArrayList<>();

    public ResponseSupplier(byte[] content) {
        this.content = content == null ? new byte[0] : content;
    }

    public synchronized InputStream get() {
        InputStream in = new ByteArrayInputStream(content);
        opened.add(in);
        return in;
    }

    @Override
    public synchronized void close() throws IOException {
        for (InputStream in : opened) {
            in.close();
        }
        opened.clear();
    }
}
