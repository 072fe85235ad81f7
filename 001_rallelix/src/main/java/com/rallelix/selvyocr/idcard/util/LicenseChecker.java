/*
 * Looks up license validity and expiry date by passing the Context directly to
 * SelvyIDCardRecognizer's static methods.
 */
package com.rallelix.selvyocr.idcard.util;

import android.content.Context;

import com.rallelix.selvyocr.idcard.recognizer.SelvyIDCardRecognizer;

import java.util.Date;

public class LicenseChecker {
    public static boolean isValidLicense(Context context) {
        return SelvyIDCardRecognizer.isValidLicense(context);
    }

    public static Date getExpiredDate(Context context) {
        return SelvyIDCardRecognizer.getExpiredDate(context);
    }
}
