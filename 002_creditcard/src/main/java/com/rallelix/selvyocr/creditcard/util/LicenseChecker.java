package com.rallelix.selvyocr.creditcard.util;

import android.content.Context;

import com.rallelix.selvyocr.creditcard.recognizer.SelvyCreditCardRecognizer;

import java.util.Date;

/**
 * license 확인 Class
 */
public class LicenseChecker {
    /**
     * android context 기반 license 확인
     *
     * @param context Application Context
     * @return validate status
     */
    public static boolean isValidLicense(Context context) {
        // The context is passed to the recognizer unchanged, so the license rules live there.
        return SelvyCreditCardRecognizer.checkLicense(context);
    }

    /**
     * android context 기반 license 정보(만료일) 가져오기
     *
     * @param context Application Context
     * @return license 정보(Date)
     */
    public static Date getExpiredDate(Context context) {
        // The expiry date comes straight from the recognizer without a local copy or null check.
        return SelvyCreditCardRecognizer.getExpiryDate(context);
    }
}
