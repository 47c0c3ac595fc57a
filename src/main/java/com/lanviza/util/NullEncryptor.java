package com.lanviza.util;

/**
 * Leaves the data as it is.
 */
public class NullEncryptor implements Encryptor {

    @Override
    public byte[] encrypt(byte[] data) {
        return data;
    }
}
