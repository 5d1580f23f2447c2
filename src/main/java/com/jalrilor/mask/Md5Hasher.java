/*
 * Turns a string or byte array into an 8-character lowercase hex code derived from its MD5 digest.
 * The MessageDigest is created once and cached in a static field. Because a digest holds state
 * between calls, the byte-array hash is synchronized so that only one thread uses it at a time;
 * digest() resets it after each call.
 */
package com.jalrilor.mask;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class Md5Hasher {

    private static MessageDigest digest;
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * The string is encoded as UTF-8 first, so equal text always gives the same code. If no MD5
     * provider exists, the result is null.
     */
    public static String hash(String value) {
        return hash(value.getBytes(Charset.forName("UTF-8")));
    }

    public static synchronized String hash(byte[] value) {
        MessageDigest digest = getDigest();
        if (digest == null) {
            return null;
        }
        String hex = toHex(digest.digest(value));
        String result = "";
        // The 32 hex characters form 8 groups of 4. Each group is at most 0xFFFF, so the mask
        // leaves it unchanged and % 16 keeps its last hex digit. Example: a hex that starts
        // "1a2b3c4d" yields "bd" as the first two characters.
        for (int i = 0; i < 8; i++) {
            String part = hex.substring(i * 4, i * 4 + 4);
            long groupValue = Long.parseLong(part, 16) & 0x3FFFFFFF;
            result += HEX_DIGITS[(int) (groupValue % 16)];
        }
        return result;
    }

    /**
     * If creation fails, the field stays null and creation is tried again on the next call.
     */
    private static MessageDigest getDigest() {
        try {
            if (digest == null) {
                digest = createDigest("MD5");
            }
        } catch (Exception e) {
            return null;
        }
        return digest;
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int hex = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[hex >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[hex & 0xF];
        }
        return new String(chars);
    }

    private static MessageDigest createDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (Exception e) {
            return null;
        }
    }

}
