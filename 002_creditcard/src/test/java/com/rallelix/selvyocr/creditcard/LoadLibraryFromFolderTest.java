/*
 * Runs the library fallback in order: isLoaded and a load from a folder that does not exist both
 * report false, then a load from the native.dir folder succeeds, after which isLoaded is true and
 * the version string is available.
 */
package com.rallelix.selvyocr.creditcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallelix.selvyocr.creditcard.nativelib.NativeLibLoader;
import com.rallelix.selvyocr.creditcard.util.BuildInfo;

import org.junit.Test;

/** Runs in a JVM of its own without java.library.path, so the default load fails. */
public class LoadLibraryFromFolderTest {

    @Test
    public void loadsTheLibrariesFromAFolderAfterTheDefaultLoadFailed() {
        assertFalse(NativeLibLoader.isLoaded());
        assertFalse(BuildInfo.loadLibrary("/nonexistent"));

        assertTrue(BuildInfo.loadLibrary(System.getProperty("native.dir")));
        assertTrue(NativeLibLoader.isLoaded());
        assertEquals("Selvy OCR For CreditCard v10.0.0", BuildInfo.getVersion());
    }
}
