/*
 * Pairs an encrypted payload with the schema list used to read it back, tagged with a format
 * version number.
 */
package com.syvifen.data;

import app.codec.ByteSequence;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class EncryptedPublishRequest {
    public static final int VERSION_1 = 1;

    private ByteSequence payload;
    /**
     * Both constructors leave this at VERSION_1; only the Lombok-generated setter can change it.
     */
    private int version = VERSION_1;
    private List<ConnectorVersion.IO> decryptionSchema;

    public EncryptedPublishRequest(ByteSequence payload, List<ConnectorVersion.IO> decryptionSchema) {
        this.payload = payload;
        this.decryptionSchema = decryptionSchema;
    }
}
