/*
 * Checks that CookieApi stores cookies from Set-Cookie style lines by URL. Cookies scoped to a
 * parent domain reach other hosts under it, the second get argument narrows what is returned, and
 * clear empties the store.
 */
package com.syvifen.builder.api.browser;

import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CookieApiTest {

    private static Set<String> cookies(String header) {
        // Splits a Cookie header on "; " into a set, so the order of cookies doesn't matter; an
        // empty header gives an empty set.
        return header.isEmpty() ? Set.of() : Set.of(header.split("; "));
    }

    @Test
    void keepsReturnsAndClearsCookiesByUrl() {
        CookieApi api = new CookieApi();
        // Two cookies in one call, one per line, both for the example.com domain.
        api.set("http://www.example.com/login", "sid=42; Domain=example.com; Max-Age=3600; HttpOnly\n"
                + "lang=en; Domain=example.com; Max-Age=3600; Path=/");
        api.set("http://other.example.org/", "theme=dark; Path=/");

        // Domain=example.com lets cookies set from www reach shop.example.com.
        assertEquals(Set.of("sid=42", "lang=en"), cookies(api.get("http://shop.example.com/cart?id=1", false)));
        // With true, sid, the cookie set with HttpOnly, is left out.
        assertEquals(Set.of("lang=en"), cookies(api.get("http://shop.example.com/cart", true)));
        assertEquals(Set.of("theme=dark"), cookies(api.get("http://other.example.org/page", false)));

        api.clear();
        assertEquals("", api.get("http://www.example.com/", false));
    }
}
