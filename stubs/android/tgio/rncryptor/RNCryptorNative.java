// Stand-in for tgio.rncryptor.RNCryptorNative (rncryptor-native loads Android-only native
// libraries): the same RNCryptor data format, done by JNCryptor (AES256JNCryptor) with the
// password the caller gives. encrypt returns the Base64 text of the RNCryptor message as ASCII
// bytes; decrypt takes that Base64 text.
package tgio.rncryptor;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.InvalidHMACException;
import org.cryptonode.jncryptor.JNCryptor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class RNCryptorNative {
    private final JNCryptor cryptor = new AES256JNCryptor();

    public RNCryptorNative() {
    }

    public byte[] encrypt(String raw, String password) {
        try {
            byte[] message = cryptor.encryptData(raw.getBytes(StandardCharsets.UTF_8), password.toCharArray());
            return Base64.getEncoder().encode(message);
        } catch (CryptorException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The UTF-8 text of the message; "" when its HMAC does not match, "error decrypting" when it
     * can't be read.
     */
    public String decrypt(String encrypted, String password) {
        try {
            byte[] message = Base64.getDecoder().decode(encrypted);
            return new String(cryptor.decryptData(message, password.toCharArray()), StandardCharsets.UTF_8);
        } catch (InvalidHMACException e) {
            return "";
        } catch (CryptorException | IllegalArgumentException e) {
            return "error decrypting";
        }
    }
}
