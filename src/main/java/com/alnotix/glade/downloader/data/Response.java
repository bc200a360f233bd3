/*
 * A download result holding the status, headers, a content-type flag and the body. It also defines
 * the exception for an oversized body.
 */
package com.alnotix.glade.downloader.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Response {
    private int status;
    private List<HeaderEntry> header;
    private Boolean wrongContentType;
    private byte[] content;

    /**
     * Wraps the current content, so call it before clearContent.
     */
    public ResponseSupplier supplier() {
        return new ResponseSupplier(content);
    }

    public void clearContent() {
        content = null;
    }

    public static class ResponseTooBigException extends Exception {
        public ResponseTooBigException() {
            super("Response body exceeds the size limit");
        }
    }
}
