/*
 * Logging entry points for info, debug and error whose bodies are empty, so calls have no effect.
 */
package com.rallelix.selvyocr.creditcard.util;

public class RalleLixLog {
    public static void i(String tag, String str) {
    }

    public static void d(String tag, String str) {
    }

    public static void e(String tag, String str) {
    }

}
