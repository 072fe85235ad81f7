/*
 * Holds at most one native image per instance and edits it in place. A save call copies a Bitmap
 * or a camera preview into native memory, the rotate, crop, resize and perspective calls change
 * that image, getBitmapFromNativeImage copies it back out as a Bitmap, and releaseNativeImage
 * frees it. Before any save, or after a release, the edit calls do nothing,
 * getBitmapFromNativeImage returns null and findCompareNativeImage returns FIND_FAIL, so callers
 * save first and release when done.
 */
package com.rallelix.selvyimageprocessing;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class BitmapEdit {

    static {
        SelvyImageProcessing.init();
    }

    /**
     * Native image handle shared by all instance methods; null means nothing is held, and only the
     * save and release methods change it.
     */
    private ByteBuffer mNativeImage = null;

    private native ByteBuffer saveBitmap(Bitmap bitmap);

    private native ByteBuffer savePreview(byte[] preview, int previewWidth, int previewHeight);

    private native void rotateBitmap(int degree, ByteBuffer image);

    private native void cropBitmap(int left, int top, int right, int bottom, ByteBuffer image);

    private native void resizeBitmap(int resizeWidth, int resizeHeight, ByteBuffer image);

    private native void perspectiveBitmap(int[] area, int resizeWidth, int resizeHeight, ByteBuffer image);

    private native int findCompare(int mode, int[] area, ByteBuffer image, boolean whiteBalance);

    private native Bitmap getBitmap(ByteBuffer image);

    private native void releaseBitmap(ByteBuffer image);


    public void saveBitmapToNative(Bitmap bitmap) {
        // Frees the image already held before the handle is replaced, so saving twice does not
        // leave the first native buffer without a reference.
        if(mNativeImage != null) {
            releaseNativeImage();
        }
        mNativeImage = saveBitmap(bitmap);
    }

    public void rotateNativeImage(int degree) {
        if(mNativeImage == null) {
            return;
        }
        rotateBitmap(degree, mNativeImage);
    }

    /**
     * cropRect is read field by field, so it must not be null; its edges go to native code as
     * left, top, right, bottom.
     */
    public void cropNativeImage(Rect cropRect) {
        if(mNativeImage == null) {
            return;
        }
        cropBitmap(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom, mNativeImage);
    }

    public void resizeNativeImage(int resizeWidth, int resizeHeight) {
        if(mNativeImage == null) {
            return;
        }
        resizeBitmap(resizeWidth, resizeHeight, mNativeImage);
    }

    public void perspectiveNativeImage(int[] area, int resizeWidth, int resizeHeight) {
        if(mNativeImage == null) {
            return;
        }
        perspectiveBitmap(area, resizeWidth, resizeHeight, mNativeImage);
    }

    public int findCompareNativeImage(int mode, int[] foundArea, boolean whiteBalance) {
        if(mNativeImage == null) {
            return DocumentArea.FIND_FAIL;
        }
        return findCompare(mode, foundArea, mNativeImage, whiteBalance);
    }

    public Bitmap getBitmapFromNativeImage() {
        if(mNativeImage == null) {
            return null;
        }
        return getBitmap(mNativeImage);
    }

    public void releaseNativeImage() {
        if(mNativeImage == null) {
            return;
        }
        releaseBitmap(mNativeImage);
        mNativeImage = null;
    }

    public void savePreviewToNative(byte[] preview, int previewWidth, int previewHeight) {
        if(mNativeImage != null) {
            releaseNativeImage();
        }
        mNativeImage = savePreview(preview, previewWidth, previewHeight);
    }
}
