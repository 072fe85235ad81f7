/*
 * Drives the ID card ImageRecognizer through each entry point and expects every recognition to end
 * in an error callback, as the licence check fails. Results arrive only once the main looper runs,
 * so each test starts a job, idles the looper and then reads the code the Listener stored. The
 * static encrypt, decrypt and getEncryptedImage helpers are checked directly with a fixed 32-byte
 * key and 16-byte IV, as are the licence checker's validity and expiry.
 */
package com.rallelix.selvyocr.idcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;

import com.rallelix.selvyocr.idcard.util.LicenseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ImageRecognizerTest {

    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Records the error code; onFinish throws, so any recognition that got past the licence check
     * fails the test.
     */
    static class Listener implements ImageRecognizer.RecognitionListener {
        Integer error;

        @Override
        public void onFinish(ArrayList<String> resultString, Rect rrnRect, Rect licenseNumberRect, Rect photoRect,
                             Bitmap photoImage, boolean isValidCard, boolean isValidRRN, boolean resultAfterTransform) {
            throw new AssertionError("no recognition passes the licence check");
        }

        @Override
        public void onError(int errorCode) {
            error = errorCode;
        }
    }

    private static Bitmap card() {
        return Pictures.bitmap(Pictures.card(320, 200, 40, 30, 280, 170), 320, 200);
    }

    @Test
    public void recognitionOfABitmapEndsInTheLicenceRefusal() {
        Listener listener = new Listener();
        new ImageRecognizer(context).startRecognition(card(), listener);
        // No callback is made during startRecognition itself; it waits for the main looper.
        assertNull(listener.error);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(ImageRecognizer.ERROR_CODE_LICENSE_CHECK_FAILED), listener.error);
        // The refusal also shows a Toast with this text.
        assertEquals("IDCardRecognizer License expired.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingBitmapEndsInTheGenericFailure() {
        Listener listener = new Listener();
        new ImageRecognizer(context).startRecognition(null, listener);

        shadowOf(Looper.getMainLooper()).idle();
        // A null Bitmap is reported as the generic failure code, not the licence one.
        assertEquals(Integer.valueOf(ImageRecognizer.ERROR_CODE_FAIL), listener.error);
    }

    @Test
    public void recognitionOfAPreviewFrameEndsInTheLicenceRefusal() {
        Listener listener = new Listener();
        byte[] frame = Pictures.nv21(Pictures.card(640, 480, 160, 120, 480, 320), 640, 480);
        // The 400x600 guideline fits the 480x640 picture that the 640x480 frame becomes when
        // turned by 90.
        new ImageRecognizer(context).startRTRRecognition(frame, 640, 480, new Rect(0, 0, 400, 600), 90, listener);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(ImageRecognizer.ERROR_CODE_LICENSE_CHECK_FAILED), listener.error);
    }

    @Test
    public void releaseAndTheOptionsLeaveRecognitionBehindTheLicence() {
        ImageRecognizer recognizer = new ImageRecognizer(context, KEY, IV);
        recognizer.maskInputImage(true);
        recognizer.recognizeAddress(true);
        // Options set and release called before a start still leave startRecognition working up to
        // the licence check.
        recognizer.release();

        Listener listener = new Listener();
        recognizer.startRecognition(card(), listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(ImageRecognizer.ERROR_CODE_LICENSE_CHECK_FAILED), listener.error);
    }

    @Test
    public void licenceIsInvalidWithThePlaceholderExpiryDate() {
        assertFalse(LicenseChecker.isValidLicense(context));

        Calendar placeholder = Calendar.getInstance();
        // set() leaves the MILLISECOND field of the current time in place, so the comparison below
        // allows 1000 ms.
        placeholder.set(0, 0, 1, 0, 0, 0);
        Date expiry = LicenseChecker.getExpiredDate(context);
        assertEquals(placeholder.getTimeInMillis(), expiry.getTime(), 1000);
    }

    @Test
    public void encryptAndDecryptGiveTheInputBack() {
        String text = "홍길동 900101-1234567";
        String cipher = ImageRecognizer.encrypt(text, KEY, IV);
        assertNotEquals(text, cipher);
        assertEquals(text, ImageRecognizer.decrypt(cipher, KEY, IV));

        byte[] bytes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
        byte[] encrypted = ImageRecognizer.encrypt(bytes, KEY, IV);
        // 17 bytes fill one 16-byte block and spill into a second, so the ciphertext is 32 bytes.
        assertEquals(32, encrypted.length);
        assertArrayEquals(bytes, ImageRecognizer.decrypt(encrypted, KEY, IV));
    }

    @Test
    public void cipherRefusesOtherKeysAndIVs() {
        byte[] shortKey = new byte[16];
        // A 16-byte key makes encrypt return its input unchanged, and an 8-byte IV does the same
        // for decrypt.
        assertEquals("text", ImageRecognizer.encrypt("text", shortKey, IV));
        assertEquals("text", ImageRecognizer.decrypt("text", KEY, new byte[8]));
        byte[] bytes = {1, 2, 3};
        assertArrayEquals(bytes, ImageRecognizer.encrypt(bytes, shortKey, IV));
        // A ciphertext under another key fails its padding check: the Java turns null into "".
        String cipher = ImageRecognizer.encrypt("홍길동", KEY, IV);
        byte[] otherKey = KEY.clone();
        // A key that differs from KEY in one bit only.
        otherKey[0] ^= 1;
        assertEquals("", ImageRecognizer.decrypt(cipher, otherKey, IV));
    }

    @Test
    public void encryptedImageDecryptsToAJpegOfHalfTheSize() {
        byte[] encrypted = ImageRecognizer.getEncryptedImage(card(), KEY, IV);
        byte[] jpeg = ImageRecognizer.decrypt(encrypted, KEY, IV);

        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 320x200 card comes back as 160x100, half of each side.
        assertEquals(160, decoded.getWidth());
        assertEquals(100, decoded.getHeight());
    }
}
