/*
 * Runs the library fallback in order: init and a load from a folder that does not exist both
 * report false, then a load from the native.dir folder succeeds, after which init returns true and
 * the version string is available.
 */
package com.rallelix.selvyocr.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallelix.selvyimageprocessing.SelvyImageProcessing;
import com.rallelix.selvyocr.idcard.util.BuildInfo;

import org.junit.Test;

/** Runs in a JVM of its own without java.library.path, so the default load fails. */
public class LoadLibraryFromFolderTest {

    @Test
    public void loadsTheLibrariesFromAFolderAfterTheDefaultLoadFailed() {
        assertFalse(SelvyImageProcessing.init());
        assertFalse(BuildInfo.loadLibrary("/nonexistent"));

        assertTrue(BuildInfo.loadLibrary(System.getProperty("native.dir")));
        assertTrue(SelvyImageProcessing.init());
        assertEquals("Selvy OCR For IDCard v11.0.0", BuildInfo.getVersion());
    }
}
