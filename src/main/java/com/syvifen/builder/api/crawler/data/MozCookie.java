/*
 * Holds a cookie name and value, converting them into an HttpCookie whose path is the root.
 */
package com.syvifen.builder.api.crawler.data;

import java.net.HttpCookie;

import lombok.Data;

@Data
public class MozCookie {
    private String name;
    private String value;

    public HttpCookie toHttpCookie() {
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setPath("/");
        return cookie;
    }
}
