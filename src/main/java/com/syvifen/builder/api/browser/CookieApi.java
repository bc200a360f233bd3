/*
 * Keeps an in-memory cookie store that scripts can use. set parses header-style lines as
 * Set-Cookie entries for a URL. get builds a Cookie-style "name=value; ..." string for a URL and
 * can leave out HttpOnly cookies. clear empties the store.
 */
package com.syvifen.builder.api.browser;

import cookies.CookieConverter;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CookieApi {
    private static final Logger logger = LoggerFactory
            .getLogger(CookieApi.class);
    /**
     * A null store makes CookieManager use its default in-memory store, and ACCEPT_ALL keeps every
     * cookie regardless of its domain.
     */
    private CookieManager cookieManager = new CookieManager(null,
            CookiePolicy.ACCEPT_ALL);

    @SneakyThrows
    public boolean set(String url, String headers) {
        // The split uses runs of CR or LF, so blank lines and "\r\n" pairs add no empty rows; each
        // line is stored as its own Set-Cookie header.
        for (String row : headers.split("[\r\n]+"))
            cookieManager.put(new URI(url),
                    CookieConverter.convert(Collections
                            .singletonMap("Set-Cookie",
                                    Collections.singletonList(row))));
        // Whenever no exception is thrown, this returns true.
        return true;
    }

    public String get(String url, boolean notHttpOnly) {
        List<HttpCookie> cookies = Collections.emptyList();
        try {
            cookies = cookieManager.getCookieStore().get(
                    new URI(url.split("\\?")[0]));
        } catch (URISyntaxException e) {
            // An unparsable URL is only logged; cookies stays empty and the result is "".
            logger.warn("could not retireve cookies for URL", e);
        }
        if (notHttpOnly) {
            cookies = Lists.newArrayList(Iterables.filter(cookies,
                    new Predicate<HttpCookie>() {
                        public boolean apply(HttpCookie input) {
                            return !input.isHttpOnly();
                        }
                    }));
        }

        // Two cookies a=1 and b=2 yield "a=1; b=2", and an empty list yields "".
        return Joiner.on("; ").join(
                Lists.transform(cookies, new Function<HttpCookie, String>() {
                    public String apply(HttpCookie input) {
                        return input.getName() + "=" + input.getValue();
                    }
                }));
    }

    public boolean clear() {
        // CookieStore.removeAll reports true only if the store held anything to remove.
        return cookieManager.getCookieStore().removeAll();
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }
}
