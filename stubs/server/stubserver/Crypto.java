// Stand-in for the backend's parameter encryption (part of the stand-in backend server, see
// StubServer): RNCryptor values as the app's WebAPI sends them, Base64 text of an RNCryptor
// (version 2 or 3) message keyed by a password, decrypted and encrypted with jncryptor.
package stubserver;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Crypto {

    /** The key string WebAPI passes to the cryptor. */
    public static final String DEFAULT_KEY = "ENCRYPTION_KEY_PLACEHOLDER";

    private final AES256JNCryptor mCryptor = new AES256JNCryptor();
    private final String mKey;

    public Crypto(String key) {
        mKey = key;
    }

    /** Returns the plain text, or null when the value is absent or not a valid message. */
    public String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] data = Base64.getMimeDecoder().decode(value.trim());
            return new String(mCryptor.decryptData(data, mKey.toCharArray()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | CryptorException e) {
            return null;
        }
    }

    public String encrypt(String value) {
        try {
            byte[] data = mCryptor.encryptData(value.getBytes(StandardCharsets.UTF_8), mKey.toCharArray());
            return Base64.getEncoder().encodeToString(data);
        } catch (CryptorException e) {
            throw new IllegalStateException(e);
        }
    }
}
