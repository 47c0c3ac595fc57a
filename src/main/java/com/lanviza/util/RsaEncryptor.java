package com.lanviza.util;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts small values (the AES key and IV) with the app's RSA public key, given as Base64 text
 * of its X.509 encoding. A key that cannot be read fails in the constructor.
 */
public class RsaEncryptor {

    private final PublicKey publicKey;

    public RsaEncryptor(String publicKey) throws GeneralSecurityException {
        byte[] encoded = Base64.decode(publicKey, Base64.DEFAULT);
        this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * @return the ciphertext as Base64 text
     */
    public String encrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
