/*
 * Exposes static encrypt and decrypt calls that hand their three byte arrays straight to native
 * methods with no checks in Java, after the static block has asked SelvyImageProcessing to load
 * the native libraries.
 */
package com.rallelix.selvycipher;

import com.rallelix.selvyimageprocessing.SelvyImageProcessing;

public class CipherAES {

    static {
        SelvyImageProcessing.init();
    }

    private static native byte[] nEncrypt(byte[] byte_pwd, byte[] byte_key, byte[] byte_iv);

    private static native byte[] nDecrypt(byte[] byte_pwd, byte[] byte_key, byte[] byte_iv);

    public static byte[] encrypt(byte[] byte_pwd, byte[] byte_key, byte[] byte_iv) {
        return nEncrypt(byte_pwd, byte_key, byte_iv);
    }

    public static byte[] decrypt(byte[] byte_pwd, byte[] byte_key, byte[] byte_iv) {
        return nDecrypt(byte_pwd, byte_key, byte_iv);
    }
}
