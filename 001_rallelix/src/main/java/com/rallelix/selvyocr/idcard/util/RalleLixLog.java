/*
 * Logging entry points whose bodies are empty, so their calls produce no output.
 */
package com.rallelix.selvyocr.idcard.util;

public class RalleLixLog {
    public static void i(String tag, String msg){
    }

    public static void d(String tag, String msg){
    }

    public static void e(String tag, String msg){
    }
}
