/*
 * Writes the crawl's gzip-compressed pages file, decompressed, to the path chosen in
 * CrawlTooLargeDialog. The result is true on success, and null both for a null path and for any
 * logged failure.
 */
package com.syvifen.builder.api.crawler;

import com.google.common.base.Function;
import com.google.common.io.Files;
import com.google.common.io.ByteSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import lombok.SneakyThrows;

final class ExportJsonFunction implements Function<String, Boolean> {
    private CrawlTooLargeDialog dialog;

    ExportJsonFunction(CrawlTooLargeDialog dialog) {
        this.dialog = dialog;
    }

    private Boolean exportTo(String path) {
        if (path == null) {
            return null;
        }
        try {
            // copyTo opens this stream, copies it into the sink and closes both; SneakyThrows lets
            // the checked exceptions from opening the file escape openStream.
            new ByteSource() {
                @Override
                @SneakyThrows
                public final InputStream openStream() {
                    return new GZIPInputStream(new BufferedInputStream(new FileInputStream(dialog.api.pagesFile)));
                }
            }.copyTo(Files.asByteSink(new File(path)));
            return true;
        } catch (Exception e) {
            CrawlerApi.log.error("Error", e);
            // Null, not false, marks failure, the same as a cancelled dialog.
            return null;
        }
    }

    @Override
    public final Boolean apply(String path) {
        return this.exportTo(path);
    }
}
