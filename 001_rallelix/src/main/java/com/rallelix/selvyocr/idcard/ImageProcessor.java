/*
 * Wraps the native helpers for ID-card capture. Image-producing methods work through a fresh
 * BitmapEdit on each call: they copy the input into native memory, optionally recycle the input at
 * once, apply rotate, crop, resize or perspective steps, copy a new Bitmap out and release the
 * native copy. The blur methods return 1.0 without calling native code when their input is missing
 * or out of range. checkAreaSimilar finds a card outline in a preview frame, moves its corners
 * into full-frame coordinates, compares them with the caller's lastArea and then overwrites it, so
 * the same array must be passed on every frame.
 */
package com.rallelix.selvyocr.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.rallelix.selvyimageprocessing.BitmapEdit;
import com.rallelix.selvyimageprocessing.BlurDetection;
import com.rallelix.selvyimageprocessing.DocumentArea;
import com.rallelix.selvyocr.idcard.util.AreaCheck;
import com.rallelix.selvyocr.idcard.util.LicenseChecker;

public class ImageProcessor {

    /**
     * Type codes for checkAreaSimilar; TYPE_DOCUMENT_A4 makes it return FIND_AREA_FAIL straight
     * away.
     */
    public static int TYPE_DOCUMENT_A4 = 0;
    public static int TYPE_IDCARD = 1;

    /**
     * Height-to-width ratio of the card output: with ID_CARD_WIDTH 2000 the height is (int)(2000 *
     * 0.6353) = 1270.
     */
    private static final float ID_CARD_ASPECT_RATIO = 0.6353f;
    private static final int ID_CARD_WIDTH = 2000;

    public static final int FIND_AREA_FAIL = 0;                // 분석 실패
    public static final int FIND_AREA_SIMILAR = 1;             // 분석 성공 (이전 프레임과 유사)
    public static final int FIND_AREA_DIFFERENT = 2;           // 분석 성공 (획득한 화면 영역이 이전 프레임과 다름)

    public static final int SIZE_ID_CARD_AREA_ARRAY = 8;	// 4 points (x, y)


    public ImageProcessor(Context context) {
        LicenseChecker.isValidLicense(context);

    }

    public Bitmap rotateImage(Bitmap bitmap, int degree, boolean removeInputImage) {

        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        // Negative angles are shifted into range before the modulo, e.g. -90 becomes 270 and 450
        // becomes 90; a result of 0 skips the native rotate.
        if(degree < 0) {
            degree = 360 + degree;
        }

        degree = degree % 360;

        BitmapEdit bitmapEdit = new BitmapEdit();
        bitmapEdit.saveBitmapToNative(bitmap);
        // The pixels are already in native memory, so recycling the caller's bitmap here does not
        // affect the result.
        if (removeInputImage) {
            recycleBitmap(bitmap);
        }

        if (degree != 0)
            bitmapEdit.rotateNativeImage(degree);

        Bitmap rotatedBitmap = bitmapEdit.getBitmapFromNativeImage();
        bitmapEdit.releaseNativeImage();
        return rotatedBitmap;
    }

    protected static Bitmap getResizeImage(Bitmap originalImage, boolean removeInputImage) {

        if (originalImage == null || originalImage.isRecycled()) {
            return null;
        }

        BitmapEdit bitmapEdit = new BitmapEdit();
        bitmapEdit.saveBitmapToNative(originalImage);
        if (removeInputImage) {
            originalImage.recycle();
        }

        int resizeHeight = (int)(ID_CARD_WIDTH * ID_CARD_ASPECT_RATIO);
        bitmapEdit.resizeNativeImage(ID_CARD_WIDTH, resizeHeight);
        Bitmap resizeBitmap = bitmapEdit.getBitmapFromNativeImage();
        bitmapEdit.releaseNativeImage();
        return resizeBitmap;
    }

    protected static Bitmap getPerspectiveImage(Bitmap originalImage, int[] area, boolean removeInputImage) {

        Bitmap bitmap = null;

        // area holds the corners for the perspective warp onto a 2000 x 1270 output; with no area
        // the input is still recycled when asked, and null is returned.
        if (area != null) {

            BitmapEdit bitmapEdit = new BitmapEdit();
            bitmapEdit.saveBitmapToNative(originalImage);
            if (removeInputImage) {
                recycleBitmap(originalImage);
            }
            int resizeHeight = (int)(ID_CARD_WIDTH * ID_CARD_ASPECT_RATIO);
            bitmapEdit.perspectiveNativeImage(area, ID_CARD_WIDTH, resizeHeight);
            bitmap = bitmapEdit.getBitmapFromNativeImage();
            bitmapEdit.releaseNativeImage();

        } else {
            if (removeInputImage) {
                recycleBitmap(originalImage);
            }
        }

        return bitmap;
    }

    public double getBlurValue(byte[] cameraPreviewImage, int width, int height) {

        // Missing data or a non-positive size returns 1.0 without native work; null is passed as
        // the found area.
        if(cameraPreviewImage == null || width <= 0 || height <= 0) {
            return 1.0;
        }

        return BlurDetection.getBlurValue2(cameraPreviewImage, width, height, null,
                                           true, false);
    }

    public double getBlurValue(byte[] cameraPreviewImage, int width, int height,
                             Rect area, int cameraSensorOrientation) {

        if(cameraPreviewImage == null || width <= 0 || height <= 0 || area == null) {
            return 1.0;
        }

        int[] rotatedArea = null;
        // Turns area into sensor-frame coordinates; only 0, 90, 180 and 270 are handled, and any
        // other angle leaves rotatedArea null, which yields 1.0.
        switch (cameraSensorOrientation) {

            case 0:

                rotatedArea = new int[] { area.left, area.top, area.right, area.bottom };

                break;

            case 90:

                // E.g. width 1280, height 720 and area (100, 200, 300, 400) give (200, 420, 400,
                // 620).
                rotatedArea = new int[] { area.top, height - area.right, area.bottom, height - area.left };

                break;

            case 180:

                rotatedArea = new int[] { width - area.right, height - area.bottom, width - area.left, height - area.top };

                break;


            case 270:

                rotatedArea = new int[] { width - area.bottom, area.left, width -area.top, area.right };

                break;

        }

        // The rotated area must fit inside the frame, with right at most width - 1 and bottom at
        // most height - 1, or 1.0 is returned; (200, 420, 400, 620) fits a 1280 x 720 frame.
        Rect rotatedROI = new Rect(0, 0, width - 1, height - 1);

        if (rotatedArea != null &&
                rotatedROI.contains(rotatedArea[0], rotatedArea[1], rotatedArea[2], rotatedArea[3]) ) {

            return BlurDetection.getBlurValue2(cameraPreviewImage, width, height,
                    rotatedArea, true, false);
        }

        return 1.0;
    }

    public double getBlurValue(Bitmap originalImage) {

        if(originalImage == null || originalImage.isRecycled()) {
            return 1.0;
        }

        return BlurDetection.getBlurValue(originalImage, null, true, false);
    }

    public double getBlurValue(Bitmap originalImage, Rect area) {

        if(originalImage == null || originalImage.isRecycled() || area == null) {
            return 1.0;
        }

        int[] foundArea = new int[] { area.left, area.top, area.right, area.bottom };
        double laplacianBlurValue = BlurDetection.getBlurValue(originalImage, foundArea, true,  false);

        // NaN and values above 0.75 come back unchanged, and 0.5 or less also comes back as is;
        // only values above 0.5 and up to 0.75 can be changed by the second measure.
        if (Double.isNaN(laplacianBlurValue) || laplacianBlurValue > 0.75) {
            return laplacianBlurValue;
        }

        double laplacianMaskValue = laplacianBlurValue;

        if (laplacianBlurValue > 0.5) {

            foundArea = new int[] { area.left, area.top, area.right, area.bottom };
            double convolve3x3 = BlurDetection.getBlurValue_convolve3x3(originalImage, foundArea);

            // Only a 3x3 result below 3 changes the value: laplacian 0.6 with convolve 1 gives (10
            // - 1 + 0.6) / 10 = 0.96, and with convolve 0 the 1.06 is capped to 1.0.
            if (convolve3x3 < 3) {
                double mask_ratio = 10;
                laplacianMaskValue = Math.min( (mask_ratio - convolve3x3 + laplacianBlurValue) / mask_ratio, 1.0);
            }
        }

        return laplacianMaskValue;
    }

    /**
     * Null or already recycled bitmaps are skipped, so a second call has no further effect.
     */
    protected static void recycleBitmap(Bitmap bitmap) {

        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        bitmap.recycle();
        bitmap = null;
    }

    public Bitmap cropImage(Bitmap inBitmap, Rect area, int resizeWidth, int resizeHeight, boolean removeInputImage) {

        if(inBitmap == null || inBitmap.isRecycled()) {
            return null;
        }
        // Every invalid argument returns null before any native work, so in those cases the input
        // is never recycled.
        if(area == null || area.isEmpty()) {
            return null;
        }
        if(resizeWidth <= 0 || resizeHeight <= 0) {
            return null;
        }

        BitmapEdit bitmapEdit = new BitmapEdit();
        bitmapEdit.saveBitmapToNative(inBitmap);
        if (removeInputImage) {
            inBitmap.recycle();
        }
        // Crop runs before resize, so area is in input-bitmap pixels and the resize applies only
        // to the cropped part.
        bitmapEdit.cropNativeImage(area);
        bitmapEdit.resizeNativeImage(resizeWidth, resizeHeight);
        Bitmap resultBitmap = bitmapEdit.getBitmapFromNativeImage();
        bitmapEdit.releaseNativeImage();

        return resultBitmap;
    }

    public int checkAreaSimilar(int type, byte[] cameraPreviewImage, int width, int height,
                                 int[] lastArea, Rect previewGuideline, int cameraOrientation) {

        // lastArea brings the previous frame's eight corner values in and takes the new ones out;
        // it needs at least SIZE_ID_CARD_AREA_ARRAY entries, or the final arraycopy throws.
        if (cameraPreviewImage == null || lastArea == null) {
            return FIND_AREA_FAIL;
        }

        if (type == TYPE_DOCUMENT_A4) {
            return FIND_AREA_FAIL;
        }

        int mode;
        boolean white = false;
        boolean check;

        if (type == TYPE_DOCUMENT_A4) {
            mode = DocumentArea.FIND_DOCUMENT;
            white = false;
            check = true;
        }
        else if (type == TYPE_IDCARD) {
            mode = DocumentArea.FIND_IDCARD;
            white = true;
            check = true;
        }
        else {
            return FIND_AREA_FAIL;
        }

        int[] detectedArea = new int[SIZE_ID_CARD_AREA_ARRAY];

        // For ID cards a sensor angle of 90 or 270 gives mode 0x100 (the vertical flag), and any
        // other angle gives 0x200 (the horizontal flag).
        if (cameraOrientation == 90 || cameraOrientation == 270) {

            if (type == TYPE_IDCARD) {
                mode |= DocumentArea.FIND_ORIENTATION_VERTICAL;
            }
            else {
                mode |= DocumentArea.FIND_ORIENTATION_HORIZONTAL;
            }
        }
        else {

            if (type == TYPE_IDCARD) {
                mode |= DocumentArea.FIND_ORIENTATION_HORIZONTAL;
            }
            else {
                mode |= DocumentArea.FIND_ORIENTATION_VERTICAL;
            }
        }

        // 가이드 영역 (프리뷰 좌표)
        Rect whitebox = new Rect();

        int findResult;

        // Without a guideline the whole frame is searched and whitebox covers all of it, so the
        // later offset adds 0; the row stride is taken to be width.
        if (previewGuideline == null || previewGuideline.isEmpty()) {
            int bytesPerRow = width;
            findResult = DocumentArea.findOnPreview(mode, cameraPreviewImage, width, height, bytesPerRow, white, check, detectedArea);
            whitebox.set(0, 0, width, height);
        }
        else {

            Rect guideline = new Rect();

            // Rotates the guideline as the blur area is rotated: with orientation 90, height 720
            // and guideline (100, 200, 600, 500) it becomes (200, 120, 500, 620).
            switch (cameraOrientation) {
                case 90: {
                    guideline.set(previewGuideline.top, height - previewGuideline.right, previewGuideline.bottom, height - previewGuideline.left);
                    break;
                }
                case 180: {
                    guideline.set(width - previewGuideline.right, height - previewGuideline.bottom, width - previewGuideline.left, height - previewGuideline.top);
                    break;
                }
                case 270: {
                    guideline.set(width - previewGuideline.bottom, previewGuideline.left, width - previewGuideline.top, previewGuideline.right);
                    break;
                }
                default: {
                    guideline.set(previewGuideline.left, previewGuideline.top, previewGuideline.right, previewGuideline.bottom);
                    break;
                }
            }


            // Rejects negative origins and extents larger than the frame; the example above is 300
            // x 500, which fits in 1280 x 720.
            if (guideline.left < 0 || guideline.top < 0
                    || guideline.width() > width || guideline.height() > height) {
                return FIND_AREA_FAIL;
            }

            int bytesPerRow = width;
            findResult = DocumentArea.findOnPreviewCrop(mode, cameraPreviewImage, width, height, bytesPerRow,
                    guideline.left, guideline.top, guideline.right, guideline.bottom,
                    white, check, detectedArea);


            if (findResult == DocumentArea.FIND_FAIL) {
                return FIND_AREA_FAIL;
            }

            whitebox.set(guideline);
        }

        //  찾은 사각형이 사용자 입력 영역 내 있는지 확인하여, 바깥쪽이면 실패 처리
        if (findResult == DocumentArea.FIND_SUCCESS) {

            boolean success = true;
            // Corners come back relative to the searched window, so each x must lie in 0..width-1
            // and each y in 0..height-1 of that window, or the frame fails.
            Rect previewRect = new Rect(0, 0, whitebox.width(), whitebox.height());

            for (int i = 0; i < SIZE_ID_CARD_AREA_ARRAY; i += 2) {
                if (!previewRect.contains(detectedArea[i], detectedArea[i + 1])) {
                    success = false;
                    break;
                }
            }

            if (!success) {
                return FIND_AREA_FAIL;
            }
        }

        if (findResult == DocumentArea.FIND_SUCCESS) {

            // Shifts corners into full-frame coordinates, e.g. (10, 20) in a window whose top-left
            // is (200, 120) becomes (210, 140).
            for (int i = 0; i < SIZE_ID_CARD_AREA_ARRAY; i += 2) {
                detectedArea[i] += whitebox.left;
                detectedArea[i + 1] += whitebox.top;
            }

            boolean areaCheckResult = AreaCheck.check(lastArea, detectedArea);
            // lastArea is overwritten on each successful find, whether or not AreaCheck judged the
            // frames similar, so the next frame is compared with this one.
            System.arraycopy(detectedArea, 0, lastArea, 0, detectedArea.length);

            if (areaCheckResult) {
                return FIND_AREA_SIMILAR; // 이전과 유사
            }

            return FIND_AREA_DIFFERENT; // 이전과 다른 화면
        }

        return FIND_AREA_FAIL;
    }

    protected static Bitmap preprocessingOnPreview(byte[] cameraPreviewImage, int width, int height, int degree, Rect cropRect, int resizeWidth, int resizeHeight) {
        BitmapEdit bitmapEdit = new BitmapEdit();
        // The preview is copied into native memory before the arguments are checked, which is why
        // the invalid-crop branch below releases it before returning null.
        bitmapEdit.savePreviewToNative(cameraPreviewImage, width, height);

        // Uses the same angle normalization as rotateImage; rotation runs before the crop, so
        // cropRect is in rotated-image coordinates.
        if(degree < 0) {
            degree = 360 + degree;
        }
        degree = degree % 360;

        if(degree != 0) {
            bitmapEdit.rotateNativeImage(degree);
        }
        if(cropRect == null || cropRect.isEmpty()
                || resizeWidth <= 0 || resizeHeight <= 0) {
            bitmapEdit.releaseNativeImage();
            return null;
        }

        bitmapEdit.cropNativeImage(cropRect);
        bitmapEdit.resizeNativeImage(resizeWidth, resizeHeight);
        Bitmap resultBitmap = bitmapEdit.getBitmapFromNativeImage();
        bitmapEdit.releaseNativeImage();

        return resultBitmap;
    }
}
