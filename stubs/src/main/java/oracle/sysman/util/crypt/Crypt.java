// Stand-in for the vendor's cipher class oracle.sysman.util.crypt.Crypt, with its own scheme:
// AES-GCM under the SHA-256 of the seed, a random 12-byte IV before the cipher text; text in hex.
package oracle.sysman.util.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts values with a key derived from a seed.
 */
public class Crypt
{
    private static final int IV_LENGTH = 12;

    /**
     * @return the text encrypted under the seed, in hex
     */
    public String encrypt(String text, String seed)
    {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = run(Cipher.ENCRYPT_MODE, seed.getBytes(StandardCharsets.UTF_8), iv,
                            text.getBytes(StandardCharsets.UTF_8), 0);
        return HexFormat.of().formatHex(iv) + HexFormat.of().formatHex(sealed);
    }

    /**
     * @param text hex made by encrypt with the same seed
     *
     * @throws IllegalArgumentException if the text is not that
     */
    public String decrypt(String text, String seed)
    {
        byte[] data = HexFormat.of().parseHex(text);
        return new String(decryptAsByteArray(data, seed.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /**
     * @param data the bytes that encrypt's hex stands for
     *
     * @throws IllegalArgumentException if the data was not encrypted under the seed
     */
    public byte[] decryptAsByteArray(byte[] data, byte[] seed)
    {
        if (data.length < IV_LENGTH)
        {
            throw new IllegalArgumentException("Not an encrypted value");
        }
        return run(Cipher.DECRYPT_MODE, seed, data, data, IV_LENGTH);
    }

    /** Runs AES-GCM over input from offset, with the IV at the start of iv. */
    private static byte[] run(int mode, byte[] seed, byte[] iv, byte[] input, int offset)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed), "AES");
            cipher.init(mode, key, new GCMParameterSpec(128, iv, 0, IV_LENGTH));
            return cipher.doFinal(input, offset, input.length - offset);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalArgumentException("Unable to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt")
                                               + ": " + e.getMessage(), e);
        }
    }
}
