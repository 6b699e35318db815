/*
 * Hashes a string with MD5 through the JDK MessageDigest and renders the 16-byte digest as hex
 * text.
 */
package in.gartatix.cryptography;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CHasher {
    /**
     * MD5 of the string's UTF-8 bytes as 32 lowercase hex digits
     */
    public static String GetMD5Hash(String input) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder(32);
        for (byte b : md.digest(input.getBytes(StandardCharsets.UTF_8))) {
            // %02x pads each byte to two digits and prints negative bytes as unsigned, so byte 10
            // gives "0a" and byte -1 gives "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
