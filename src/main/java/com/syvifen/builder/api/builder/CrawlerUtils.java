/*
 * Holds a JavaScript replace suffix that rewrites "#!" URLs into "_escaped_fragment_" query form.
 */
package com.syvifen.builder.api.builder;

public class CrawlerUtils {

    public static final String HASH_BANG_REPLACE = ".replace(/^(.*?)((?:\\?.*)|)#!(.*)$/,"
            + "function(whole,href,qs,match){ return href+(qs?qs+'&':'?')+'_escaped_fragment_='"
            + "+match.replace(/&/g,'%26'); })";
}
