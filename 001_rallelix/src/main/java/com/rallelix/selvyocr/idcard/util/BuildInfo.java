/*
 * Reports the SDK version string and passes native library loading to SelvyImageProcessing,
 * returning its success result.
 */
package com.rallelix.selvyocr.idcard.util;

import com.rallelix.selvyimageprocessing.SelvyImageProcessing;

public class BuildInfo {
    private static final String SDK_VERSION = "v11.0.0";
    static final boolean ENABLE_LOG = false;

    public static String getVersion() {
        return "Selvy OCR For IDCard " + SDK_VERSION;
    }

    public static boolean loadLibrary(String path) {
        return SelvyImageProcessing.loadLibrary(path);
    }
}
