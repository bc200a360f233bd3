/*
 * Describes one published connector version as plain data: its identifiers, test queries, input
 * and output schema, and runtime web-query configuration. Each of these sits in its own nested
 * type with Lombok-generated accessors. IO entries describe a single schema property by name, data
 * type, default value and domain.
 */
package com.syvifen.data;

import com.syvifen.scraper.data.DataType;
import com.syvifen.scraper.data.WebQueryConfiguration;
import lombok.Data;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.UUID;

@Data
public class ConnectorVersion {
    private UUID guid;
    private UUID publishRequestGuid;
    private ConnectorVersionTests tests;
    private Schema schema;
    private ConnectorVersionRuntimeConfiguration runtimeConfiguration;

    @Data
    public static class IO {
        private String name;
        private DataType.Type type;
        private Object defaultValue;
        private String domain;

        public IO() { }
        /**
         * Defaults the type to STRING, while defaultValue and domain stay null.
         */
        public IO(String name) {
            setType(DataType.Type.STRING);
            setName(name);
        }

        @ConstructorProperties({"name", "type", "defaultValue", "domain"})
        public IO(String name, DataType.Type type, Object defaultValue, String domain) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
            this.domain = domain;
        }

        public static IO string(String name) {
            return new IO(name);
        }

    }

    @Data
    public static class Schema {
        private UUID guid;
        private List<IO> inputProperties;
        private List<IO> outputProperties;
    }

    @Data
    public static class ConnectorVersionTests {
        private UUID guid;
        private List<TestQuery> testQueries;
    }

    @Data
    public static class ConnectorVersionRuntimeConfiguration {
        public static final int MAX_SIZE = 1024 * 1024;

        private UUID guid;
        private WebQueryConfiguration configuration;
    }
}
