/*
 * Runs each public job of both SDKs once on the picture named by the image property and prints one
 * tagged line per job. The decoded photo is cut to even width and height, copied to ARGB pixels
 * and turned by toNv21 into a frame, and these three forms feed the Bitmap, pixel and preview
 * entry points. Recognition results come back through IdCardListener and CreditCardListener, which
 * print them, and runMainLooper follows every start so each callback lands before the next start.
 * Rotated and cropped results are written by save; BitmapEdit is driven as save, find, straighten,
 * release.
 */
package com.rallelix.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Looper;

import com.rallelix.selvyimageprocessing.BitmapEdit;
import com.rallelix.selvyimageprocessing.DocumentArea;
import com.rallelix.selvyocr.creditcard.recognizer.SelvyCreditCardRecognizer;
import com.rallelix.selvyocr.idcard.ImageProcessor;
import com.rallelix.selvyocr.idcard.ImageRecognizer;
import com.rallelix.selvyocr.idcard.util.BuildInfo;
import com.rallelix.selvyocr.idcard.util.LicenseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * One short example app for both SDKs, run under Robolectric, the Android host here:
 * {@code mvn -q -pl example -am test -Dimage=card.jpg}. It reads the picture, makes an NV21 camera
 * frame of it, calls each job of the ID card and credit card SDKs once and prints what each returns.
 * The rotated and cropped pictures are written beside the input as PNG. With the replacement native
 * libraries (stubs/), every recognition ends in the licence refusal, error 3.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a file that is no picture gives null
public class CardExample {

    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void run() throws IOException {
        // Without an image property the run prints a hint and returns, so the test passes with no
        // picture.
        String name = System.getProperty("image", "");
        if (name.isEmpty()) {
            System.out.println("No image given: run it with -Dimage=path/to/card.jpg");
            return;
        }
        File input = new File(name);
        // A relative path is resolved against invocation.dir, or the working directory when that
        // property is unset.
        if (!input.isAbsolute()) {
            input = new File(System.getProperty("invocation.dir", "."), name);
        }
        // A missing file becomes an empty array, which decodes to null and takes the same exit as
        // a file that is no picture.
        byte[] encoded = input.isFile() ? Files.readAllBytes(input.toPath()) : new byte[0];
        Bitmap photo = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
        if (photo == null) {
            System.out.println("Cannot read an image from " + input);
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the lowest bit rounds each side down to even, as NV21 shares one V,U pair per
        // 2x2 block: a 101x75 photo becomes 100x74 and loses its last column and row.
        int width = photo.getWidth() & ~1, height = photo.getHeight() & ~1;
        int[] pixels = new int[width * height];
        // Reads only the even-sized top-left region, with a stride equal to the new width.
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] frame = toNv21(pixels, width, height);
        // The middle three quarters of each side: for 800x600 that is (100,75) to (700,525).
        Rect centre = new Rect(width / 8, height / 8, width * 7 / 8, height * 7 / 8);
        System.out.println("Picture " + input + ": " + photo.getWidth() + "x" + photo.getHeight());

        // The native libraries come from the folder that stubs/ was built into.
        String libraries = System.getProperty("native.dir");
        // The version is read before loadLibrary runs, in the left-to-right order of the
        // concatenation; the boolean is whether the folder load succeeded.
        print("I10 ID card version, load from folder", BuildInfo.getVersion() + ", " + BuildInfo.loadLibrary(libraries));
        print("C6 credit card version, load from folder",
                com.rallelix.selvyocr.creditcard.util.BuildInfo.getVersion() + ", "
                        + com.rallelix.selvyocr.creditcard.util.BuildInfo.loadLibrary(libraries));

        // ID card SDK
        print("I9 licence valid, expires", LicenseChecker.isValidLicense(context) + ", " + LicenseChecker.getExpiredDate(context));
        ImageRecognizer idCard = new ImageRecognizer(context, KEY, IV);
        idCard.maskInputImage(true);
        idCard.recognizeAddress(true);
        // Each result reaches the listener of the latest start call, once the main looper runs.
        idCard.startRecognition(photo, new IdCardListener("I1 recognise a Bitmap"));
        // Idling here delivers the I1 callback before the next start replaces the listener.
        runMainLooper();
        // The guideline takes height/2 by width/2, sides swapped to match the frame turned by the
        // orientation of 90.
        idCard.startRTRRecognition(frame, width, height, new Rect(0, 0, height / 2, width / 2), 90,
                new IdCardListener("I2 recognise a preview frame"));
        runMainLooper();

        String cipher = ImageRecognizer.encrypt("홍길동 900101-1234567", KEY, IV);
        print("I3 encrypt, decrypt text", cipher.trim() + " -> " + ImageRecognizer.decrypt(cipher, KEY, IV));
        byte[] bytes = ImageRecognizer.decrypt(ImageRecognizer.encrypt(new byte[] {1, 2, 3}, KEY, IV), KEY, IV);
        print("I3 encrypt, decrypt bytes", Arrays.toString(bytes));
        // Decryption gives back JPEG bytes; decoding them gives the size printed below.
        byte[] jpeg = ImageRecognizer.decrypt(ImageRecognizer.getEncryptedImage(photo, KEY, IV), KEY, IV);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        print("I4 encrypted photo, decrypted", jpeg.length + " bytes of JPEG, " + decoded.getWidth() + "x" + decoded.getHeight());

        ImageProcessor processor = new ImageProcessor(context);
        Bitmap rotated = processor.rotateImage(photo, 90, false);
        print("I5 rotated by 90", rotated.getWidth() + "x" + rotated.getHeight() + ", " + save(rotated, input, "rotated"));
        // Crops the centre area and scales it to 856x540.
        Bitmap cropped = processor.cropImage(photo, centre, 856, 540, false);
        print("I6 cropped centre, 856x540", cropped.getWidth() + "x" + cropped.getHeight() + ", " + save(cropped, input, "cropped"));
        print("I7 blur of Bitmap, area, frame, area of frame", processor.getBlurValue(photo) + ", "
                + processor.getBlurValue(photo, centre) + ", " + processor.getBlurValue(frame, width, height) + ", "
                + processor.getBlurValue(frame, width, height, centre, 0));
        int[] lastArea = new int[ImageProcessor.SIZE_ID_CARD_AREA_ARRAY];
        // The first call fills the zeroed lastArea; the second compares the same frame against it,
        // so a found card prints 2 then 1.
        int first = processor.checkAreaSimilar(ImageProcessor.TYPE_IDCARD, frame, width, height, lastArea, null, 0);
        int second = processor.checkAreaSimilar(ImageProcessor.TYPE_IDCARD, frame, width, height, lastArea, null, 0);
        print("I8 card area, twice (0 fail, 1 similar, 2 different)", first + ", " + second + ", " + Arrays.toString(lastArea));

        BitmapEdit edit = new BitmapEdit();
        // Saves the Bitmap itself, where the ID card tests saved an NV21 preview.
        edit.saveBitmapToNative(photo);
        int[] area = new int[ImageProcessor.SIZE_ID_CARD_AREA_ARRAY];
        int found = edit.findCompareNativeImage(DocumentArea.FIND_IDCARD | DocumentArea.FIND_ORIENTATION_HORIZONTAL, area, true);
        String straightened = "";
        // Only a found card is straightened; otherwise just the search result and corners are
        // printed.
        if (found == DocumentArea.FIND_SUCCESS) {
            edit.perspectiveNativeImage(area, 856, 540);
            Bitmap card = edit.getBitmapFromNativeImage();
            straightened = ", straightened to " + card.getWidth() + "x" + card.getHeight();
        }
        // Released whether or not a card was found.
        edit.releaseNativeImage();
        print("I12 find in image (1 found, 2 not), corners, aspect", found + ", " + Arrays.toString(area)
                + ", " + DocumentArea.getAspectRatio(area, width, height) + straightened);
        idCard.release();
        print("I11 release", "done");

        // Credit card SDK
        print("C5 licence valid, expires", com.rallelix.selvyocr.creditcard.util.LicenseChecker.isValidLicense(context)
                + ", " + com.rallelix.selvyocr.creditcard.util.LicenseChecker.getExpiredDate(context));
        com.rallelix.selvyocr.creditcard.ImageRecognizer creditCard =
                new com.rallelix.selvyocr.creditcard.ImageRecognizer(context, KEY, IV);
        // Idling after each start delivers that start's callback before the next one.
        creditCard.startRecognition(pixels, width, height, 0.5f, new CreditCardListener("C1 recognise RGB pixels"));
        runMainLooper();
        creditCard.startRecognitionPreview(frame, width, height, centre, ImageFormat.NV21, 0.5f,
                new CreditCardListener("C2 recognise a preview frame"));
        runMainLooper();
        print("C3 blur of frame", String.valueOf(creditCard.getBlurValue(frame, width, height)));
        // Encrypted by SelvyCreditCardRecognizer and decrypted by the ImageRecognizer of the same
        // SDK.
        String number = SelvyCreditCardRecognizer.encrypt("9410-1234-5678-9012", KEY, IV);
        print("C4 encrypt, decrypt card number", number.trim() + " -> "
                + com.rallelix.selvyocr.creditcard.ImageRecognizer.decrypt(number, KEY, IV));
        creditCard.release();
        print("C7 release", "done");
    }

    private static void runMainLooper() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String job, String result) {
        System.out.println(job + ": " + result);
    }

    private static String save(Bitmap bitmap, File input, String suffix) throws IOException {
        // Drops the last extension and appends the suffix: card.jpg becomes card-rotated.png in
        // the same folder.
        File output = new File(input.getParentFile(), input.getName().replaceFirst("\\.[^.]*$", "") + "-" + suffix + ".png");
        try (FileOutputStream stream = new FileOutputStream(output)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return "written to " + output;
    }

    /** A camera's NV21 frame of the pixels (full-range BT.601, as camera preview frames are). */
    private static byte[] toNv21(int[] argb, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x], r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                // Full-range BT.601 luma with weights scaled by 1000; they sum to 1000, so white
                // gives 255 and no clamp is needed.
                frame[y * width + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
                // One chroma pair per 2x2 block, taken from its top-left pixel rather than
                // averaged.
                if (y % 2 == 0 && x % 2 == 0) {
                    // Chroma rows follow the Y plane and each holds width bytes, width/2 V,U
                    // pairs, so even x is the pair's offset: in a 4x4 frame, pixel (2,2) maps to
                    // 16 + 4 + 2 = 22.
                    int uv = width * height + y / 2 * width + x;
                    // V is the red difference; pure red gives 127 + 128 = 255, the top of the
                    // clamp range.
                    frame[uv] = (byte) Math.max(0, Math.min(255, (500 * r - 419 * g - 81 * b) / 1000 + 128));
                    // U is the blue difference, clamped to 0..255 before the cast to byte.
                    frame[uv + 1] = (byte) Math.max(0, Math.min(255, (-169 * r - 331 * g + 500 * b) / 1000 + 128));
                }
            }
        }
        return frame;
    }

    /**
     * Prints the recognised strings on success and marks the licence error code.
     */
    private static class IdCardListener implements ImageRecognizer.RecognitionListener {
        private final String job;

        IdCardListener(String job) {
            this.job = job;
        }

        @Override
        public void onFinish(java.util.ArrayList<String> resultString, Rect rrnRect, Rect licenseNumberRect, Rect photoRect,
                             Bitmap photoImage, boolean isValidCard, boolean isValidRRN, boolean resultAfterTransform) {
            print(job, "finished, " + resultString);
        }

        @Override
        public void onError(int errorCode) {
            print(job, "error " + errorCode + (errorCode == ImageRecognizer.ERROR_CODE_LICENSE_CHECK_FAILED ? " (licence)" : ""));
        }
    }

    /**
     * Prints the card number on success and marks the licence error code.
     */
    private static class CreditCardListener implements com.rallelix.selvyocr.creditcard.ImageRecognizer.RecognitionListener {
        private final String job;

        CreditCardListener(String job) {
            this.job = job;
        }

        @Override
        public void onFinish(com.rallelix.selvyocr.creditcard.ImageRecognizer.Result result) {
            print(job, "finished, " + result.cardNumber);
        }

        @Override
        public void onError(int errorCode) {
            print(job, "error " + errorCode + (errorCode == com.rallelix.selvyocr.creditcard.ImageRecognizer.ERROR_CODE_LICENSE_CHECK_FAILED
                    ? " (licence)" : ""));
        }
    }
}
