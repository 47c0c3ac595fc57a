package com.lanviza.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding, with the key and IV the service received in the key
 * exchange event.
 */
public class AesEncryptor implements Encryptor {

    private final SecretKeySpec key;
    private final IvParameterSpec iv;
    private final boolean prependIv;

    /**
     * @param prependIv when true the IV is written in front of each ciphertext
     */
    public AesEncryptor(byte[] key, byte[] iv, boolean prependIv) {
        this.key = new SecretKeySpec(key, "AES");
        this.iv = new IvParameterSpec(iv);
        this.prependIv = prependIv;
    }

    @Override
    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] encrypted = cipher.doFinal(data);
        if (!prependIv) {
            return encrypted;
        }
        byte[] ivBytes = iv.getIV();
        byte[] result = new byte[ivBytes.length + encrypted.length];
        System.arraycopy(ivBytes, 0, result, 0, ivBytes.length);
        System.arraycopy(encrypted, 0, result, ivBytes.length, encrypted.length);
        return result;
    }
}
