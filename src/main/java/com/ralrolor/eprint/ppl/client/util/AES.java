package com.ralrolor.eprint.ppl.client.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts such as stored credentials. The seed is the key: 16 bytes give
 * AES-128. The encrypted text is Base64 of a random 16-byte IV followed by the CBC cipher text,
 * so the same text encrypts differently each time.
 */
public class AES {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static String encrypt(byte[] seed, String cleartext) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seed, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(cleartext.getBytes(StandardCharsets.UTF_8));

        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return android.util.Base64.encodeToString(result, android.util.Base64.NO_WRAP);
    }

    /**
     * Throws when the text was not encrypted under this seed (bad padding) or is not Base64.
     */
    public static String decrypt(byte[] seed, String encrypted) throws Exception {
        byte[] data = android.util.Base64.decode(encrypted, android.util.Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(seed, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * For a seed of 16 characters, such as Util.getSeedWith16Chars; its UTF-8 bytes are the key.
     */
    public static String decrypt(String seed, String encrypted) throws Exception {
        return decrypt(seed.getBytes(StandardCharsets.UTF_8), encrypted);
    }
}
