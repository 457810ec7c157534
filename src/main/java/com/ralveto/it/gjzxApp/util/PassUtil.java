/*
 * Hashes a password with MD5 and hex-encodes the 16 digest bytes with Helper, giving 32 lower-case
 * hex characters.
 */
package com.ralveto.it.gjzxApp.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodes a password the way the server expects it: the lower-case hex MD5 of its UTF-8 bytes.
 */
public class PassUtil {
    public static String encodePwd(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            return Helper.bytesToHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
