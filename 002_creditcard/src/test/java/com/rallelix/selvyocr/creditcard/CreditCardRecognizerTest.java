/*
 * Tests the credit card ImageRecognizer and the SelvyCreditCardRecognizer under it on synthetic
 * 320x240 NV21 frames from frame(). Every recognition start must end in the licence refusal once
 * the main looper is idled, with onFinish throwing to catch any other outcome. Blur scores, the
 * preview-to-ARGB conversion, the licence expiry and the card number cipher are called directly
 * and checked against numbers derived from the drawn frames.
 */
package com.rallelix.selvyocr.creditcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Looper;

import com.rallelix.selvyocr.creditcard.nativelib.NativeLibLoader;
import com.rallelix.selvyocr.creditcard.recognizer.SelvyCreditCardRecognizer;
import com.rallelix.selvyocr.creditcard.util.LicenseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CreditCardRecognizerTest {

    private static final int W = 320, H = 240;
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    private final Context context = RuntimeEnvironment.getApplication();

    static class Listener implements ImageRecognizer.RecognitionListener {
        Integer error;

        @Override
        public void onFinish(ImageRecognizer.Result result) {
            throw new AssertionError("no recognition passes the licence check");
        }

        @Override
        public void onError(int errorCode) {
            error = errorCode;
        }
    }

    /**
     * An NV21 frame with the given V and U: a checkerboard of cells in Y, its smooth (sine) form for
     * a negative cell, or a flat grey for cell 0.
     */
    private static byte[] frame(int cell, int v, int u) {
        // NV21 is a full Y plane followed by interleaved V,U pairs at quarter resolution, 1.5
        // bytes per pixel: 320x240 gives 115200 bytes.
        byte[] frame = new byte[W * H * 3 / 2];
        for (int i = 0; i < W * H; i++) {
            int x = i % W, y = i / W;
            // A positive cell gives squares of 30 and 230; a negative one a sine pattern from 28
            // to 228 with a period of twice the cell and no sharp edges; cell 0 a flat 128.
            frame[i] = (byte) (cell == 0 ? 128 : cell < 0
                    ? 128 + 100 * Math.sin(Math.PI * x / -cell) * Math.sin(Math.PI * y / -cell)
                    : ((x / cell + y / cell) % 2) * 200 + 30);
        }
        // V comes first in each pair, as NV21 orders chroma.
        for (int i = W * H; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }

    private static void runMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void librariesLoadFromJavaLibraryPath() {
        assertTrue(NativeLibLoader.isLoaded());
    }

    @Test
    public void recognitionOfRgbPixelsEndsInTheLicenceRefusal() {
        Listener listener = new Listener();
        // All-zero pixels still reach the licence check rather than failing on their content.
        new ImageRecognizer(context).startRecognition(new int[W * H], W, H, 0.5f, listener);
        assertNull(listener.error);

        runMainLooper();
        assertEquals(Integer.valueOf(ImageRecognizer.ERROR_CODE_LICENSE_CHECK_FAILED), listener.error);
    }

    @Test
    public void aQueuedResultReachesTheListenerOfItsOwnCall() {
        ImageRecognizer recognizer = new ImageRecognizer(context);
        Listener first = new Listener(), second = new Listener();
        recognizer.startRecognition(new int[W * H], W, H, 0.5f, first);
        // A null pixel array also ends in the licence refusal, not a generic failure; both results
        // wait for the looper and each reaches the listener passed with its own call.
        recognizer.startRecognition(null, W, H, 0.5f, second);

        runMainLooper();
        assertEquals(Integer.valueOf(ImageRecognizer.ERROR_CODE_LICENSE_CHECK_FAILED), first.error);
        assertEquals(Integer.valueOf(ImageRecognizer.ERROR_CODE_LICENSE_CHECK_FAILED), second.error);
    }

    @Test
    public void recognitionOfAPreviewFrameEndsInTheLicenceRefusal() {
        Listener listener = new Listener();
        new ImageRecognizer(context, KEY, IV).startRecognitionPreview(frame(8, 128, 128), W, H,
                new Rect(10, 20, 300, 200), ImageFormat.NV21, 0.5f, listener);

        runMainLooper();
        assertEquals(Integer.valueOf(ImageRecognizer.ERROR_CODE_LICENSE_CHECK_FAILED), listener.error);
    }

    @Test
    public void releaseLeavesRecognitionBehindTheLicence() {
        ImageRecognizer recognizer = new ImageRecognizer(context);
        // Release before a start still leaves recognition reaching the licence check.
        recognizer.release();

        Listener listener = new Listener();
        recognizer.startRecognition(new int[W * H], W, H, 0.5f, listener);
        runMainLooper();
        assertEquals(Integer.valueOf(ImageRecognizer.ERROR_CODE_LICENSE_CHECK_FAILED), listener.error);
    }

    @Test
    public void blurValueIsLowerForASharpFrameThanForASmoothedOne() {
        ImageRecognizer recognizer = new ImageRecognizer(context);
        float sharp = recognizer.getBlurValue(frame(8, 128, 128), W, H);
        float smooth = recognizer.getBlurValue(frame(-8, 128, 128), W, H);

        // Scores rise with blur: checkerboard below the sine pattern, and that below the flat grey
        // frame with no detail; a null frame scores 1.0.
        assertTrue(sharp >= 0 && sharp < smooth);
        assertTrue(smooth < recognizer.getBlurValue(frame(0, 128, 128), W, H));
        assertEquals(1.0f, recognizer.getBlurValue(null, W, H), 0);
    }

    @Test
    public void previewConversionCropsInclusiveEndsToArgb() {
        SelvyCreditCardRecognizer recognizer = SelvyCreditCardRecognizer.getInstance();
        int[] argb = new int[3 * 2];
        // A flat grey frame with strong red (V) and no blue difference (U).
        recognizer.nCvtPreview2RGB(frame(0, 228, 128), W, H, ImageFormat.NV21, 5, 5, 7, 6, argb);

        for (int pixel : argb) {
            assertEquals(0xFF, pixel >>> 24);
            // Y at 128 with V 100 above its 128 centre drives red past the top, held at 255; U at
            // 128 leaves blue at 128, and the red difference pulls green below it.
            assertEquals(255, (pixel >> 16) & 0xFF);
            assertEquals(128, pixel & 0xFF);
            assertTrue(((pixel >> 8) & 0xFF) < 128);
        }
        // The RGB blur score agrees with the one of the Y plane.
        int[] rgb = new int[W * H];
        // Converting the whole frame, 0..W-1 by 0..H-1, lets the RGB blur score be compared with
        // the one taken straight from the NV21 frame; they agree within 0.01.
        recognizer.nCvtPreview2RGB(frame(4, 128, 128), W, H, ImageFormat.NV21, 0, 0, W - 1, H - 1, rgb);
        assertEquals(recognizer.nGetBlurValue2(frame(4, 128, 128), W, H), recognizer.nGetBlurValue(rgb, W, H), 0.01f);
    }

    @Test
    public void licenceIsInvalidWithThePlaceholderExpiryDate() {
        assertFalse(LicenseChecker.isValidLicense(context));

        Calendar placeholder = Calendar.getInstance();
        placeholder.set(0, 0, 1, 0, 0, 0);
        // set() keeps the current MILLISECOND field, hence the 1000 ms tolerance.
        assertEquals(placeholder.getTimeInMillis(), LicenseChecker.getExpiredDate(context).getTime(), 1000);
    }

    @Test
    public void cardNumberEncryptsAndDecryptsBack() {
        String cipher = SelvyCreditCardRecognizer.encrypt("9410-1234-5678-9012", KEY, IV);
        assertNotEquals("9410-1234-5678-9012", cipher);
        assertEquals("9410-1234-5678-9012", ImageRecognizer.decrypt(cipher, KEY, IV));

        // With a 16-byte key decrypt returns its input unchanged, while encrypt returns an empty
        // string, unlike the ID card encrypt, which returns its input; an empty cipher decrypts to
        // an empty string.
        assertEquals(cipher, ImageRecognizer.decrypt(cipher, new byte[16], IV));
        assertEquals("", ImageRecognizer.decrypt("", KEY, IV));
        assertEquals("", SelvyCreditCardRecognizer.encrypt("9410", new byte[16], IV));
    }
}
