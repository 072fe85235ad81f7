/*
 * Declares three static native blur measures: one over a Bitmap, one over preview bytes with their
 * width and height, and a 3x3 convolution variant, each given a found area to work on.
 */
package com.rallelix.selvyimageprocessing;

import android.graphics.Bitmap;

public class BlurDetection {

    static {
        SelvyImageProcessing.init();
    }

    public static native double getBlurValue(Bitmap bitmap, int[] foundAreaPoint, boolean laplacian, boolean resizeThumbnail);

    public native static double getBlurValue2(byte[] yuvData, int width, int height, int[] foundAreaPoint, boolean laplacian, boolean resizeThumbnail);

    public static native double getBlurValue_convolve3x3(Bitmap bitmap, int[] foundAreaPoint);

}
