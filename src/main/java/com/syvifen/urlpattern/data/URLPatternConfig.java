/*
 * Lombok bean for URL pattern settings; declaring subs and consts as LinkedHashMap keeps their
 * entries in insertion order.
 */
package com.syvifen.urlpattern.data;

import lombok.Data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Data
public class URLPatternConfig {

    private LinkedHashMap<String,String>    subs;
    private LinkedHashMap<String,String>    consts;
    private List<Map<String,String>>        folds;

}
