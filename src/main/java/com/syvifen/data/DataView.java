/*
 * Lombok's @Data generates accessors, equals, hashCode and toString for a nested data holder. A
 * view is a list of tiles. Each tile carries its kind, a lock flag, schemas keyed by UUID, query
 * results split into pages, and free-form settings.
 */
package com.syvifen.data;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

@Data
public class DataView {
    private List<DataTile> tiles;

    @Data
    public static class DataTile {
        private String name;
        private DataTileType type;
        private boolean unlocked;
        private Map<UUID, ConnectorVersion.Schema> schemas;
        private List<QueryResult> results;
        private Map<String, Object> settings;
    }

    /**
     * Basic result of a query.
     */
    @Data
    public static class QueryResult {
        private Query query;
        private boolean enabled;
        private String name;
        private List<Page> pages;
    }

    public static enum DataTileType {
        EXTRACTOR,
        CONNECTOR,
        CRAWLER,
        MIX,
        STATIC,
        DATASET,
        API
    }
}
