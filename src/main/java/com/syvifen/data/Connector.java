/*
 * Connector bean holding only its latest version's GUID.
 */
package com.syvifen.data;

import lombok.Data;

import java.util.UUID;

@Data
public class Connector {
    private UUID latestVersionGuid;
}
