/*
 * Query input values and the GUIDs of the connectors to run.
 */
package com.syvifen.data;

import lombok.Data;

import java.util.List;
import java.util.Map;
import java.util.UUID;

@Data
public class Query {
    private Map<String, Object> input;
    private List<UUID> connectorGuids;
}
