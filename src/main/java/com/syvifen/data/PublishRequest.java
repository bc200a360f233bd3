/*
 * Holds a request to publish a connector version with its UI data, plus GUIDs of the request it is
 * based on and the connector it was forked from.
 */
package com.syvifen.data;

import app.codec.ByteSequence;

import java.util.UUID;

import lombok.Data;

@Data
public class PublishRequest {
    private transient UUID guid;

    private ConnectorVersion connectorVersion;

    private UIData uiData;

    private UUID basedOnPublishRequestGuid;

    private UUID forkedFromConnectorGuid;

    @Data
    public static class UIData {
        private UUID guid;
        private ByteSequence data;
    }
}
