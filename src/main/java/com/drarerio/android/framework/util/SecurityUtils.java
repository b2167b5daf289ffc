package com.drarerio.android.framework.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helpers.
 */
public class SecurityUtils {

    /**
     * Returns the SHA-1 digest of the text's UTF-8 bytes as 40 lowercase hex digits.
     */
    public static String generateSHA1Hash(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // The mask turns the signed byte into 0..255, so -1 prints as ff and not as a
            // sign-extended value. %02x pads 10 to 0a.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
