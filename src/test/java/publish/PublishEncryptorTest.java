/*
 * Round-trips a publish request through PublishEncryptor. Encryption takes the request, a schema
 * of credential fields, the credential values and the connector GUID, and decryption with the same
 * values restores the request. A different password must make decryption throw.
 */
package publish;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.codec.ByteSequence;
import com.google.common.collect.ImmutableMap;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.EncryptedPublishRequest;
import com.syvifen.data.PublishRequest;
import com.syvifen.scraper.data.DataType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PublishEncryptorTest {

    @Test
    void roundTripsWithTheRightCredentialsOnly() {
        UUID connectorGuid = UUID.fromString("5b6f7c1e-2a3d-4e5f-8a9b-0c1d2e3f4a5b");
        PublishRequest request = new PublishRequest();
        request.setBasedOnPublishRequestGuid(UUID.fromString("11111111-2222-3333-4444-555555555555"));
        request.setUiData(new PublishRequest.UIData());
        request.getUiData().setData(new ByteSequence("{\"url\":\"http://shop.example.com/\"}".getBytes(StandardCharsets.UTF_8)));

        // Each credential field carries the same host string that keys the credential maps below.
        List<ConnectorVersion.IO> schema = Arrays.asList(
                new ConnectorVersion.IO("password", DataType.Type.STRING, null, "shop.example.com"),
                new ConnectorVersion.IO("username", DataType.Type.STRING, null, "shop.example.com"));
        Map<String, Map<String, String>> right = ImmutableMap.of("shop.example.com",
                ImmutableMap.of("username", "ann", "password", "s3cret"));
        // Differs from the right map only in the password.
        Map<String, Map<String, String>> wrong = ImmutableMap.of("shop.example.com",
                ImmutableMap.of("username", "ann", "password", "guess"));

        EncryptedPublishRequest encrypted = PublishEncryptor.encrypt(request, schema, right, connectorGuid);
        assertEquals(1, encrypted.getVersion());

        PublishRequest decrypted = PublishEncryptor.decrypt(encrypted, right, connectorGuid);
        assertEquals(request.getBasedOnPublishRequestGuid(), decrypted.getBasedOnPublishRequestGuid());
        // The base request GUID and the UI data bytes come back unchanged.
        assertArrayEquals(request.getUiData().getData().toByteArray(), decrypted.getUiData().getData().toByteArray());

        // Any exception counts; the test does not fix which type a wrong password raises.
        assertThrows(Exception.class, () -> PublishEncryptor.decrypt(encrypted, wrong, connectorGuid));
    }
}
