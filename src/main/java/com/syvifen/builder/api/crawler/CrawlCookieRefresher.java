package com.syvifen.builder.api.crawler;

import api.ScriptInjector;

import app.ui.BrowserManager;

import com.syvifen.builder.api.crawler.data.MozCookie;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

// Copies the browser's AUTH cookie for the API host into the crawler's cookie store
final class CrawlCookieRefresher implements Runnable {
    final PageCrawlFutureFactory factory;

    CrawlCookieRefresher(PageCrawlFutureFactory factory) {
        this.factory = factory;
    }

    @Override
    public final void run() {
        (new Runnable() {
            @Override
            @SneakyThrows
            public final void run() {
                // Reads every cookie the browser holds for the host of apiBaseUrl. The URL goes
                // through toJson so it lands in the script as a quoted string literal.
                Object cookiesJson = ScriptInjector.evaluateInChrome("var cookieMgr = Components.classes[\"@mozilla.org/cookiemanager;1\"].getService(Components.interfaces.nsICookieManager2);var cookies = [];var ios = Components.classes[\"@mozilla.org/network/io-service;1\"].getService(Components.interfaces.nsIIOService);var uri = ios.newURI(" + factory.jsonCodec.toJson(BrowserManager.getInstance().apiBaseUrl) + ",null,null);" + "for(var e = cookieMgr.getCookiesFromHost(uri.host); e.hasMoreElements();) {" + "var cookie = e.getNext().QueryInterface(Components.interfaces.nsICookie2);" + "cookies.push({name: cookie.name, value: cookie.value});" + "}" + "return JSON.stringify(cookies);");
                // without XULRunner the chrome script has no Components and gives nothing: no cookie to copy
                if (cookiesJson == null) {
                    return;
                }
                Iterator iterator = ((List) factory.jsonCodec.parseCollection((String) cookiesJson, List.class, MozCookie.class)).iterator();

                MozCookie cookie;
                // Only the first cookie named AUTH is copied. If there is none, the store is left
                // unchanged.
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }
                } while (!(cookie = (MozCookie) iterator.next()).getName().equals("AUTH"));
                // Stored under the API base URI, so the cookie is sent only with requests the
                // store matches to that host.
                factory.cookieManager.getCookieStore().add(new URI(BrowserManager.getInstance().apiBaseUrl), cookie.toHttpCookie());
            }
        }).run();
    }
}
