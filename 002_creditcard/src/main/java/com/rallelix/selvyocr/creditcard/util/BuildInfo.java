package com.rallelix.selvyocr.creditcard.util;

import com.rallelix.selvyocr.creditcard.nativelib.NativeLibLoader;

/**
 * library version 정보 및 DEBUG 확인 Class
 */
public class BuildInfo {
    static final boolean DEBUG = false;
    private static final String VERSION = "v10.0.0";

    /**
     * library version info
     *
     * @return library version info
     */
    public static String getVersion() {
        // This yields, for example, "Selvy OCR For CreditCard v10.0.0". Changing VERSION changes
        // this string.
        return "Selvy OCR For CreditCard " + VERSION;
    }

    /**
     * native library loader
     *
     * @param libPath folder that holds the native libraries
     * @return load status
     */
    public static boolean loadLibrary(String libPath) {
        // The result is whatever the loader reports for libPath.
        return NativeLibLoader.loadLibraries(libPath);
    }
}
