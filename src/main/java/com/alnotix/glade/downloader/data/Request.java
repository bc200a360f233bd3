/*
 * A mutable download request with generated accessors. The method defaults to GET, and a URL
 * object is stored in its string form.
 */
package com.alnotix.glade.downloader.data;

import java.net.CookieManager;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import lombok.Data;

@Data
public class Request {
    private String url;
    private String method = "GET";
    private byte[] data;
    private String userAgent;
    private List<HeaderEntry> headers;
    private Pattern contentTypePattern;
    private CookieManager cookieManager;

    public Request(String url) {
        this.url = url;
    }

    public Request(URL url) {
        this(url.toString());
    }
}
