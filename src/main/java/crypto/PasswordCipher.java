/*
 * Encrypts and decrypts with AES in CBC mode, using a key derived from a passphrase. Decryption
 * needs the same passphrase, salt and IV.
 */
package crypto;

import lombok.SneakyThrows;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCipher {
    private static final int ITERATIONS = 65536;
    private static final int KEY_BITS = 256;

    public byte[] encrypt(byte[] data, char[] passphrase, byte[] salt, byte[] iv) {
        return run(Cipher.ENCRYPT_MODE, data, passphrase, salt, iv);
    }

    public byte[] decrypt(byte[] data, char[] passphrase, byte[] salt, byte[] iv) {
        return run(Cipher.DECRYPT_MODE, data, passphrase, salt, iv);
    }

    @SneakyThrows
    private static byte[] run(int mode, byte[] data, char[] passphrase, byte[] salt, byte[] iv) {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(passphrase, salt, ITERATIONS, KEY_BITS)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
