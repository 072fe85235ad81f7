/*
 * Holds mode and result constants plus static native finders that look for an outline in a preview
 * byte buffer, whole or cropped to a window, and write its corners into foundAreaPoint.
 */
package com.rallelix.selvyimageprocessing;

public class DocumentArea {

    static {
        SelvyImageProcessing.init();
    }

    public static final int FIND_IDCARD = 0;
    public static final int FIND_DOCUMENT = 2;
    /**
     * Orientation flags sit above the low mode bits and are ORed onto a base mode, e.g.
     * FIND_IDCARD | FIND_ORIENTATION_HORIZONTAL gives 0x200.
     */
    public static final int FIND_ORIENTATION_VERTICAL = 0x00000100; // 길쭉한 이미지
    public static final int FIND_ORIENTATION_HORIZONTAL = 0x00000200; // 넓은 이미지

    // return type
    public static final int FIND_SUCCESS = 1;
    public static final int FIND_FAIL = 2;

    /**
     * ImageProcessor passes an eight-element array here and, on FIND_SUCCESS, reads four (x, y)
     * corners back from it.
     */
    public native static int findOnPreview(int mode, byte[] nv21, int w, int h, int bytesPerRow, boolean whiteBalance, boolean check, int[] foundAreaPoint);

    public native static int findOnPreviewCrop(int mode, byte[] nv21, int w, int h, int bytesPerRow, int cropLeft, int cropTop, int cropRight, int cropBottom, boolean whiteBalance, boolean check, int[] foundAreaPoint);

    public static native float getAspectRatio(int[] foundAreaPoint, int width, int height);
}
