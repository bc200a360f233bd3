/*
 * Lombok @Data bean pairing a user GUID with an API key string.
 */
package com.syvifen.builder.commandline.data;

import lombok.Data;

import java.util.UUID;

@Data
public class AuthConfig {
    private UUID userGuid;
    private String apiKey;
}
