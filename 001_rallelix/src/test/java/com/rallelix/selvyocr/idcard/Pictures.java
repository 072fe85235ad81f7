package com.rallelix.selvyocr.idcard;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Pictures that the tests draw: grey levels as int[] planes, turned into Bitmaps or NV21 frames. */
final class Pictures {

    /** A checkerboard of black and white cells. */
    static int[] checkerboard(int width, int height, int cell) {
        int[] grey = new int[width * height];
        for (int i = 0; i < grey.length; i++) {
            grey[i] = ((i % width / cell + i / width / cell) % 2) * 255;
        }
        return grey;
    }

    /** A 5x5 box blur of the plane. */
    static int[] smoothed(int[] grey, int width, int height) {
        int[] out = new int[grey.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sum = 0, count = 0;
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        int sx = x + dx, sy = y + dy;
                        if (sx >= 0 && sy >= 0 && sx < width && sy < height) {
                            sum += grey[sy * width + sx];
                            count++;
                        }
                    }
                }
                out[y * width + x] = sum / count;
            }
        }
        return out;
    }

    /** A dark plane with a bright card over [left,right) x [top,bottom). */
    static int[] card(int width, int height, int left, int top, int right, int bottom) {
        int[] grey = new int[width * height];
        for (int i = 0; i < grey.length; i++) {
            int x = i % width, y = i / width;
            grey[i] = x >= left && x < right && y >= top && y < bottom ? 220 : 30;
        }
        return grey;
    }

    static Bitmap bitmap(int[] grey, int width, int height) {
        int[] argb = new int[grey.length];
        for (int i = 0; i < grey.length; i++) {
            argb[i] = Color.rgb(grey[i], grey[i], grey[i]);
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /** An NV21 frame with the plane as Y and no colour. */
    static byte[] nv21(int[] grey, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i < grey.length ? grey[i] : 128);
        }
        return frame;
    }

    private Pictures() {
    }
}
