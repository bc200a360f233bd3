/*
 * Serializes a publish request to JSON bytes and encrypts them with a password-based cipher, and
 * decrypt reverses both steps. The passphrase is built from credential values looked up in a
 * context map by each schema entry's domain and name. Entries are first sorted by domain and then
 * by name, so both directions build the same string from the same schema. Encrypt stores the
 * schema in its result, so decrypt needs only the context and the same UUID.
 */
package publish;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.EncryptedPublishRequest;
import com.syvifen.data.PublishRequest;

import app.json.JsonCodec;
import app.codec.ByteSequence;
import crypto.PasswordCipher;
import app.codec.KsonIo;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PublishEncryptor {
  private static final JsonCodec mapper = new JsonCodec().ignoreUnknownProperties();
  private static final PasswordCipher cipher = new PasswordCipher();

  /**
   * Only schema entries named username or password may feed the passphrase; any other name aborts
   * with IllegalArgumentException.
   */
  private static final List<String> allowedProperties = ImmutableList.of("username", "password");

  public static EncryptedPublishRequest encrypt(PublishRequest toEncrypt,
                                                List<ConnectorVersion.IO> decryptionSchema,
                                                Map<String, ? extends Map<String, String>> decryptionContext,
                                                UUID salt) {
    byte[] toEncryptBytes = mapper.toBytes(toEncrypt);
    String passphrase = buildPassphrase(decryptionSchema, decryptionContext);
    // The salt UUID's bytes fill both trailing cipher arguments, so decrypt must be given the same
    // UUID to recover the payload.
    byte[] encryptedPayload = cipher.encrypt(toEncryptBytes,
            passphrase.toCharArray(),
            KsonIo.uuidToBytes(salt),
            KsonIo.uuidToBytes(salt));
    return new EncryptedPublishRequest(new ByteSequence(encryptedPayload), decryptionSchema);
  }

  public static PublishRequest decrypt(EncryptedPublishRequest encrypted,
                                       Map<String, ? extends Map<String, String>> decryptionContext,
                                       UUID salt) {
    String passphrase = buildPassphrase(encrypted.getDecryptionSchema(), decryptionContext);
    byte[] decrypted = cipher.decrypt(encrypted.getPayload().toByteArray(),
            passphrase.toCharArray(),
            KsonIo.uuidToBytes(salt),
            KsonIo.uuidToBytes(salt));
    return mapper.fromStream(new ByteArrayInputStream(decrypted), PublishRequest.class);
  }

  private static String buildPassphrase(List<ConnectorVersion.IO> decryptionSchema,
                                        Map<String, ? extends Map<String, String>> decryptionContext) {
    List<String> credentials = Lists.newArrayList();
    // Sorting a copy leaves the caller's list untouched and makes the join order independent of
    // the input order. For example, entries (b, password) and (a, username) yield domain a's
    // username and then domain b's password.
    List<ConnectorVersion.IO> sortedSchema = Lists.newArrayList(decryptionSchema);
    Collections.sort(sortedSchema, new IoComparator());
    for (ConnectorVersion.IO input : sortedSchema) {
      if (!allowedProperties.contains(input.getName())) {
        throw new IllegalArgumentException("unsupported property " + input.getName() + " used");
      }
      // A domain absent from the context gives a null inner map and a NullPointerException. A name
      // absent from its domain gives null, which the joiner then skips.
      credentials.add(decryptionContext.get(input.getDomain()).get(input.getName()));
    }
    // Values are joined with colons, so "u" and "p" become "u:p" and a lone value has no colon.
    return Joiner.on(":").skipNulls().join(credentials);
  }

  static final class IoComparator implements Comparator<ConnectorVersion.IO> {
    private IoComparator(){}
    @Override
    public final int compare(final ConnectorVersion.IO first, final ConnectorVersion.IO second) {
      // A null domain, or a null name when the domains are equal, rejects the whole schema during
      // sorting.
      if (first.getDomain() == null || second.getDomain() == null)
        throw new IllegalArgumentException("domain missing from decryption schema property");
      int compare = first.getDomain().compareTo(second.getDomain());
      if (compare == 0) {
        if (first.getName() != null && second.getName() != null)
          return first.getName().compareTo(second.getName());
        else throw new IllegalArgumentException("name missing from decryption schema property");
      } else {
        return compare;
      }
    }
  }
}
