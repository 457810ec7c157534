/*
 * Converts between bytes and hex text, and decodes UTF-8 bytes to a String. For even-length input,
 * hexTobytes reverses bytesToHexString.
 */
package com.ralveto.it.gjzxApp.util;

import java.nio.charset.StandardCharsets;

/** Byte conversions used when storing the fingerprint secret. */
public class Helper {

    /** Lower-case hex of the bytes; an empty array gives "". */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble comes first, and masking with 0xF drops sign extension. For example,
            // byte -1 (0xFF) gives "ff" and 10 gives "0a".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** The bytes of a hex string (either case); the string must have an even length. */
    public static byte[] hexTobytes(String hex) {
        // Each byte takes two digits, so an odd length is rejected rather than losing the last
        // digit.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for a non-hex character. The message gives the offset of
            // the failing pair.
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex digit at " + (2 * i));
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** The bytes decoded as UTF-8. */
    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
