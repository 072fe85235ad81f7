/*
 * Loads the two native libraries the image-processing and cipher classes depend on, tracking
 * success in one static flag that each of their static initializers reaches through init. Both
 * loaders load the machine-learning library before the ID-card library. The flag turns true only
 * after both loads return; any error is printed and leaves it false, so a later init or
 * loadLibrary(path) call tries again.
 */
package com.rallelix.selvyimageprocessing;

import android.annotation.SuppressLint;

public class SelvyImageProcessing {

    private static final String LIBRARY_NAME_MACHINE_LEARNING = "SelvyOCRforIdCardml";
    private static final String LIBRARY_NAME_SELVY_IDCARD = "SelvyOCRforIdCard";

    /**
     * Once true, both loaders return at once without loading anything.
     */
    private static boolean mIsLibraryLoadSuccess = false;

    /**
     * java.lang.UnsatisfiedLinkError 대비
     */
    public static boolean init() {

        if(!mIsLibraryLoadSuccess) {
            loadLibrary();
        }
        return mIsLibraryLoadSuccess;
    }

    // 디폴트 경로 외 지정 경로 사용
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static boolean loadLibrary(final String path) {

        if(!mIsLibraryLoadSuccess) {
            try {
                // path must be the directory that holds both shared objects, since each file name
                // is built by appending to it.
                System.load(path + "/lib" + LIBRARY_NAME_MACHINE_LEARNING + ".so"); // Specific path specify
                System.load(path + "/lib" + LIBRARY_NAME_SELVY_IDCARD + ".so"); // Specific path specify
                mIsLibraryLoadSuccess = true;
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                mIsLibraryLoadSuccess = false;
            } catch (Exception e) {
                e.printStackTrace();
                mIsLibraryLoadSuccess = false;
            }
        }

        return mIsLibraryLoadSuccess;
    }

    private static void loadLibrary() {

        if(!mIsLibraryLoadSuccess) {
            try {
                // Uses the platform's default library search, so only the bare names are given,
                // without the lib prefix or .so suffix.
                System.loadLibrary(LIBRARY_NAME_MACHINE_LEARNING);
                System.loadLibrary(LIBRARY_NAME_SELVY_IDCARD);
                mIsLibraryLoadSuccess = true;
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                mIsLibraryLoadSuccess = false;
            } catch (Exception e) {
                e.printStackTrace();
                mIsLibraryLoadSuccess = false;
            }
        }
    }
}
