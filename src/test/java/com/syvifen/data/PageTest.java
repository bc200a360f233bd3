/*
 * Checks that Page.MapAdapter.marshal turns a result row into a PropertyList with one entry per
 * key, in the map's order, each holding its values as a list. A single value becomes a one-element
 * list, and a list value keeps its elements.
 */
package com.syvifen.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PageTest {
    @Test
    void marshalledMapKeepsEachPropertyNameWithItsValues() {
        // LinkedHashMap fixes the key order that the index checks below rely on.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", "Apple");
        row.put("tags", List.of("fruit", "red"));
        Page.PropertyList props = (Page.PropertyList) new Page.MapAdapter().marshal(row);

        assertEquals(2, props.properties.size());
        assertEquals("name", props.properties.get(0).name);
        assertEquals(List.of("Apple"), props.properties.get(0).values);
        assertEquals("tags", props.properties.get(1).name);
        assertEquals(List.of("fruit", "red"), props.properties.get(1).values);
    }
}
