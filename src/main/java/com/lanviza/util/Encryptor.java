package com.lanviza.util;

import java.security.GeneralSecurityException;

public interface Encryptor {

    byte[] encrypt(byte[] data) throws GeneralSecurityException;
}
