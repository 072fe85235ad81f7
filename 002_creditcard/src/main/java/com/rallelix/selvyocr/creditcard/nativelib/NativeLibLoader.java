/*
 * Loads the card module's two native libraries and records the outcome in one static flag. The
 * "ml" library is always loaded before the main one. isLoaded tries the default system library
 * path on first use. loadLibraries loads the two libraries from an explicit directory instead.
 * Once the flag is true, neither method loads anything again. After a failure the flag stays
 * false, so a later call tries again.
 */
package com.rallelix.selvyocr.creditcard.nativelib;

import android.annotation.SuppressLint;

/**
 * 크레디트카드 모듈에서 사용하는 네이티브 라이브러리들을 로딩하는 클라스
 */
@SuppressWarnings("unused")
public class NativeLibLoader {

    private static final String LIBRARY_NAME                    = "SelvyOCRCreditCard";
    private static final String LIBRARY_ML_NAME                 = "SelvyOCRCreditCardml";

    /**
     * Shared by both load paths. It becomes true only after both libraries have loaded, and any
     * error or exception sets it back to false.
     */
    private static boolean loaded = false;

    /**
     * 네이티브 라이브러리의 로딩상태를 반환
     * @return 로딩상태
     */
    public static boolean isLoaded() {
        if(!loaded) {
            loadLibrariesDefault();
        }
        return loaded;
    }

    /**
     * 주어진 경로로부터 네이티브 라이브러리를 로드
     * @param libPath 라이브러리가 있는 파일경로(맨끝에 '/'가 붙지 않도록 한다.)
     * @return 로딩상태(true = success, false = error)
     */
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static boolean loadLibraries(String libPath) {
        if (!loaded) {
            try {
                StringBuilder libMlSb = new StringBuilder();
                // For libPath "/data/app/lib" this builds
                // "/data/app/lib/libSelvyOCRCreditCardml.so". The main library's path is built the
                // same way.
                libMlSb.append(libPath).append("/lib").append(LIBRARY_ML_NAME).append(".so");
                String libSrcFileMl = libMlSb.toString();
                // If this load fails, the catch blocks skip the main library and loaded stays
                // false.
                System.load(libSrcFileMl);

                StringBuilder libSb = new StringBuilder();
                libSb.append(libPath).append("/lib").append(LIBRARY_NAME).append(".so");
                String libSrcFile = libSb.toString();
                System.load(libSrcFile);

                loaded = true;

            } catch (UnsatisfiedLinkError error) {
                error.printStackTrace();
                loaded = false;
            } catch (Exception e) {
                e.printStackTrace();
                loaded = false;
            }
        }
        return loaded;
    }

    /**
     * 시스템 기본 라이브러리 경로로부터 네이티브 라이브러리들을 로딩한다.
     */
    private static void loadLibrariesDefault() {
        if (!loaded) {
            try {
                // System.loadLibrary expands the bare name into the platform file name
                // (lib<name>.so on Android) and searches the app's native library directories.
                System.loadLibrary(LIBRARY_ML_NAME);
                System.loadLibrary(LIBRARY_NAME);
                loaded = true;
            } catch (UnsatisfiedLinkError error) {
                error.printStackTrace();
                loaded = false;
            } catch (Exception e) {
                e.printStackTrace();
                loaded = false;
            }
        }
    }

}
