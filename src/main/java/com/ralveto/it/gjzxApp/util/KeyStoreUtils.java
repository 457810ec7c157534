/*
 * Holds two independent encryptions. The static encrypt(String) seals a secret for the server with
 * RSA under the embedded public key and returns Base64. The instance encrypt and decrypt pair
 * protects bytes kept on the device with AES-GCM, using a keystore key that secretKey fetches or
 * creates. encrypt(byte[]) returns the IV followed by the ciphertext and tag, and decrypt expects
 * exactly that layout, so stored data must be kept as one block. If the alias is ever removed, a
 * new key is made and data encrypted earlier no longer decrypts.
 */
package com.ralveto.it.gjzxApp.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encryption for the fingerprint login: RSA towards the server, and AES-GCM with a key held in
 * the Android keystore for the copy of the secret kept on the device.
 */
public class KeyStoreUtils {

    // The server's RSA public key (X.509 SubjectPublicKeyInfo, Base64).
    private static final String SERVER_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjT0ocW5dgUHgq16tHbJuztePZIkN4idWXTbTkdWrLBl9qcf7todymYEPefo286uTFIVkBzeAO/dzPtW2Cy1sEw02/3gxSStDwcI5RV3Nx3azb75LSRd75mbIIFZB8qLDL3XxeRPMmSVqDJX12EkHOjznuN/7ZB509WKnrcDk/6jw7S5CNLAdGhLowIfImVfNKfxqF18b0p3ZT76aFDKrN9atAU5rnuCOGK0kITl6z60EyzyjmgWtw6iYOJuYw7jGC0hmOV3kNNrD6+FaSCx56ocQuRdVo6oNDcm7pkqUmP5bexCCt21fJorOWhbiAT2HdhIUCmlnji58cNIVtsHonQIDAQAB";

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "gjzxApp_fingerprint_key";
    private static final String AES_MODE = "AES/GCM/NoPadding";
    /**
     * decrypt assumes the IV that encrypt writes at the front is this many bytes long.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a 128-bit authentication tag to the ciphertext. Altered data fails the tag
     * check in decrypt.
     */
    private static final int TAG_LENGTH_BITS = 128;

    public KeyStoreUtils() {
        // The keystore key is looked up (and created if missing) on first use, since the
        // keystore API needed for it exists only from API 23 on.
    }

    /** RSA/ECB/PKCS1Padding encryption of the UTF-8 secret with the server's key, as Base64. */
    public static String encrypt(String secret) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(SERVER_PUBLIC_KEY, Base64.DEFAULT)));
            // PKCS#1 v1.5 padding limits the plaintext to the key's modulus length minus 11 bytes.
            // A longer secret makes doFinal throw, which is reported as IllegalStateException.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // NO_WRAP keeps the Base64 on a single line with no line breaks.
            return Base64.encodeToString(cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("RSA encryption failed", e);
        }
    }

    /** AES-GCM with the keystore key; the result is the 12-byte IV followed by the ciphertext. */
    public byte[] encrypt(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_MODE);
        // The keystore picks the IV itself (callers may not supply one), so it is read back.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plain);
        // Example: a 5-byte plaintext gives 12 IV bytes plus 5 ciphertext bytes plus a 16-byte
        // tag, 33 bytes in all.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return out;
    }

    /** Reverses {@link #encrypt(byte[])}; failures become an IllegalStateException. */
    public byte[] decrypt(byte[] data) {
        try {
            // Data no longer than the IV cannot hold a ciphertext. Like every other failure here,
            // it ends as IllegalStateException via the catch.
            if (data == null || data.length <= IV_LENGTH) {
                throw new IllegalArgumentException("data too short");
            }
            Cipher cipher = Cipher.getInstance(AES_MODE);
            // The IV is taken from the first IV_LENGTH bytes of data. doFinal decrypts the
            // remaining bytes and checks the tag.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            throw new IllegalStateException("keystore decryption failed", e);
        }
    }

    /** The AES key under KEY_ALIAS, created in the Android keystore when it is missing. */
    private static Key secretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android keystore must be loaded, with a null parameter, before it can be queried.
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            // The key is limited to GCM with no padding, matching AES_MODE. The keystore refuses
            // to use it with any other mode.
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return keyStore.getKey(KEY_ALIAS, null);
    }
}
