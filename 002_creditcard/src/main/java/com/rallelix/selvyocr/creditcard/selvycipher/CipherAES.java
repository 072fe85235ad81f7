package com.rallelix.selvyocr.creditcard.selvycipher;

import com.rallelix.selvyocr.creditcard.nativelib.NativeLibLoader;

/**
 * AES 암복호화 Class
 */
public class CipherAES {
    static {
        // Calling a static method of NativeLibLoader here makes that class initialize before any
        // native method of this class can run. The returned flag is ignored.
        NativeLibLoader.isLoaded();
    }

    /* native functions */

    /**
     * Native AES Encrypt function
     *
     * @param stringToEncrypt 암호화할 데이터(byte[])
     * @param keyBuf          암호화 key(byte[])
     * @param ivBuf           cbc 모드 iv, 16byte(byte[])
     * @return 암호화된 데이터(byte[])
     */
    private static native byte[] nEncrypt(byte[] stringToEncrypt, byte[] keyBuf, byte[] ivBuf);

    /**
     * Native AES Decrypt function
     *
     * @param encData 복호화할 데이터(byte[])
     * @param keyBuf  암호화 key(byte[])
     * @param ivBuf   cbc 모드 iv, 16byte(byte[])
     * @return 복호화된 데이터(byte[])
     */
    private static native byte[] nDecrypt(byte[] encData, byte[] keyBuf, byte[] ivBuf);

    /**
     * AES 암호화 API
     *
     * @param original 암호화 할 데이터(byte[])
     * @param key      암호화 key(byte[])
     * @param iv       cbc 모드 IV, 16byte(byte[])
     * @return 암호화된 데이터(byte[])
     */
    public static byte[] encrypt(byte[] original, byte[] key, byte[] iv) {
        // This is a direct pass-through. Null, empty or wrongly sized arguments reach the native
        // code unchecked.
        return nEncrypt(original, key, iv);
    }

    /**
     * AES 복호화 API
     *
     * @param encData 복호화 할 데이터(byte[])
     * @param key     복호화 key(byte[])
     * @param iv      cbc 모드 IV, 16byte(byte[])
     * @return 복호화된 데이터(byte[])
     */
    public static byte[] decrypt(byte[] encData, byte[] key, byte[] iv) {
        // This has the same direct pass-through as encrypt, so decryption needs the same key and
        // IV that produced encData.
        return nDecrypt(encData, key, iv);
    }
}
