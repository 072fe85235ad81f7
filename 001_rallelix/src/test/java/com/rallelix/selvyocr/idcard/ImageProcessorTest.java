/*
 * Exercises the ID card image helpers on grey pictures drawn by Pictures: ImageProcessor rotation,
 * cropping, blur scores and card-area tracking, the BitmapEdit find-and-straighten path, and the
 * AreaCheck overlap test. Each test builds its own plane, turns it into a Bitmap or an NV21 frame
 * and checks the returned sizes, pixels, codes or scores. checkAreaSimilar shares state with its
 * caller through the lastArea array, which one call fills and the next compares against, so those
 * calls must run in order. BitmapEdit is driven as save, find, straighten, release.
 */
package com.rallelix.selvyocr.idcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.rallelix.selvyimageprocessing.BitmapEdit;
import com.rallelix.selvyimageprocessing.DocumentArea;
import com.rallelix.selvyimageprocessing.SelvyImageProcessing;
import com.rallelix.selvyocr.idcard.util.AreaCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {

    private static final int W = 640, H = 480;
    /**
     * Corners of the card that Pictures.card draws over [160,480) x [120,320), as x,y pairs
     * clockwise from top left; right and bottom are the last covered pixels, 479 and 319, not the
     * exclusive bounds.
     */
    private static final int[] CARD_CORNERS = {160, 120, 479, 120, 479, 319, 160, 319};

    private final ImageProcessor processor = new ImageProcessor(RuntimeEnvironment.getApplication());

    @Test
    public void librariesLoadFromJavaLibraryPath() {
        // In the normal test run the native libraries are found on java.library.path, so init
        // succeeds without a folder load.
        assertTrue(SelvyImageProcessing.init());
    }

    @Test
    public void rotateImageTurnsClockwise() {
        Bitmap input = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        input.setPixel(3, 5, Color.RED);

        Bitmap rotated = processor.rotateImage(input, 90, false);
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        // Turning the 40x20 picture clockwise by 90 maps (x, y) to (height - 1 - y, x), so the red
        // pixel at (3,5) lands at (14,3) of the 20x40 result.
        assertEquals(Color.RED, rotated.getPixel(20 - 1 - 5, 3));

        // With true the source Bitmap is recycled, as the next line checks; -90 turns it back, so
        // the red pixel returns to (3,5).
        Bitmap back = processor.rotateImage(rotated, -90, true);
        assertTrue(rotated.isRecycled());
        assertEquals(Color.RED, back.getPixel(3, 5));
    }

    @Test
    public void cropImageKeepsTheAreaScaledToTheSize() {
        int[] argb = new int[100 * 60];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = i % 100 < 50 ? Color.RED : Color.BLUE;
        }
        Bitmap input = Bitmap.createBitmap(argb, 100, 60, Bitmap.Config.ARGB_8888);

        // The 40x40 area from (50,10) to (90,50) lies wholly in the blue half (x from 50) and is
        // scaled to 20x30, so both corner pixels stay blue.
        Bitmap cropped = processor.cropImage(input, new Rect(50, 10, 90, 50), 20, 30, false);
        assertEquals(20, cropped.getWidth());
        assertEquals(30, cropped.getHeight());
        assertEquals(Color.BLUE, cropped.getPixel(0, 0));
        assertEquals(Color.BLUE, cropped.getPixel(19, 29));

        // An area of zero width, left equal to right, gives null instead of a Bitmap.
        assertNull(processor.cropImage(input, new Rect(10, 10, 10, 40), 20, 30, false));
    }

    @Test
    public void blurValueIsLowerForASharpPictureThanForASmoothedCopy() {
        int[] sharp = Pictures.checkerboard(W, H, 6);
        int[] smooth = Pictures.smoothed(sharp, W, H);
        Rect area = new Rect(100, 100, 300, 200);

        double sharpBitmap = processor.getBlurValue(Pictures.bitmap(sharp, W, H));
        // A higher score means blurrier: the 5x5 box-blurred copy scores above the sharp
        // checkerboard in all four overloads.
        assertTrue(sharpBitmap >= 0 && sharpBitmap < processor.getBlurValue(Pictures.bitmap(smooth, W, H)));
        assertTrue(processor.getBlurValue(Pictures.bitmap(sharp, W, H), area)
                < processor.getBlurValue(Pictures.bitmap(smooth, W, H), area));
        assertTrue(processor.getBlurValue(Pictures.nv21(sharp, W, H), W, H)
                < processor.getBlurValue(Pictures.nv21(smooth, W, H), W, H));
        assertTrue(processor.getBlurValue(Pictures.nv21(sharp, W, H), W, H, area, 90)
                < processor.getBlurValue(Pictures.nv21(smooth, W, H), W, H, area, 90));
    }

    @Test
    public void blurValueOfBadInputIsOne() {
        byte[] frame = Pictures.nv21(Pictures.checkerboard(W, H, 6), W, H);
        assertEquals(1.0, processor.getBlurValue((Bitmap) null), 0);
        assertEquals(1.0, processor.getBlurValue(null, W, H), 0);
        // A null area counts as bad input here, unlike the null guideline that checkAreaSimilar
        // accepts.
        assertEquals(1.0, processor.getBlurValue(frame, W, H, null, 0), 0);
        // an area reaching the frame's edge, and an unknown sensor orientation
        assertEquals(1.0, processor.getBlurValue(frame, W, H, new Rect(0, 0, W, H), 0), 0);
        assertEquals(1.0, processor.getBlurValue(frame, W, H, new Rect(10, 10, 50, 50), 45), 0);
    }

    @Test
    public void checkAreaSimilarFollowsTheCardBetweenFrames() {
        byte[] frame = Pictures.nv21(Pictures.card(W, H, 160, 120, 480, 320), W, H);
        // The array starts zeroed, so the first call has nothing to match, reports DIFFERENT and
        // stores the found corners.
        int[] lastArea = new int[ImageProcessor.SIZE_ID_CARD_AREA_ARRAY];

        assertEquals(ImageProcessor.FIND_AREA_DIFFERENT,
                processor.checkAreaSimilar(ImageProcessor.TYPE_IDCARD, frame, W, H, lastArea, null, 0));
        assertNear(CARD_CORNERS, lastArea);
        // The same frame again matches the stored corners.
        assertEquals(ImageProcessor.FIND_AREA_SIMILAR,
                processor.checkAreaSimilar(ImageProcessor.TYPE_IDCARD, frame, W, H, lastArea, null, 0));

        // Within a guideline the corners come back in frame coordinates.
        int[] guided = new int[ImageProcessor.SIZE_ID_CARD_AREA_ARRAY];
        assertEquals(ImageProcessor.FIND_AREA_DIFFERENT, processor.checkAreaSimilar(ImageProcessor.TYPE_IDCARD,
                frame, W, H, guided, new Rect(100, 80, 560, 400), 0));
        assertNear(CARD_CORNERS, guided);
    }

    @Test
    public void checkAreaSimilarFailsWithoutACard() {
        int[] lastArea = new int[ImageProcessor.SIZE_ID_CARD_AREA_ARRAY];
        // An all-zero Y plane with neutral chroma holds no edges, so no card is found.
        byte[] plain = Pictures.nv21(new int[W * H], W, H);
        byte[] card = Pictures.nv21(Pictures.card(W, H, 160, 120, 480, 320), W, H);

        assertEquals(ImageProcessor.FIND_AREA_FAIL,
                processor.checkAreaSimilar(ImageProcessor.TYPE_IDCARD, plain, W, H, lastArea, null, 0));
        // A card wider than high is not taken for one held upright in a sensor turned by 90.
        assertEquals(ImageProcessor.FIND_AREA_FAIL,
                processor.checkAreaSimilar(ImageProcessor.TYPE_IDCARD, card, W, H, lastArea, null, 90));
        assertEquals(ImageProcessor.FIND_AREA_FAIL,
                processor.checkAreaSimilar(ImageProcessor.TYPE_DOCUMENT_A4, card, W, H, lastArea, null, 0));
        assertEquals(ImageProcessor.FIND_AREA_FAIL, processor.checkAreaSimilar(ImageProcessor.TYPE_IDCARD,
                card, W, H, lastArea, new Rect(-10, 0, 100, 100), 0));
        // None of the failing calls wrote into lastArea, which still holds only zeros.
        assertArrayEquals(new int[ImageProcessor.SIZE_ID_CARD_AREA_ARRAY], lastArea);
    }

    @Test
    public void bitmapEditFindsAndStraightensTheCardInAHeldImage() {
        BitmapEdit edit = new BitmapEdit();
        int[] area = new int[8];
        // With no frame saved yet, the search fails.
        assertEquals(DocumentArea.FIND_FAIL, edit.findCompareNativeImage(DocumentArea.FIND_IDCARD, area, true));

        edit.savePreviewToNative(Pictures.nv21(Pictures.card(W, H, 160, 120, 480, 320), W, H), W, H);
        assertEquals(DocumentArea.FIND_SUCCESS, edit.findCompareNativeImage(
                DocumentArea.FIND_IDCARD | DocumentArea.FIND_ORIENTATION_HORIZONTAL, area, true));
        assertNear(CARD_CORNERS, area);
        // The card is 320 wide and 200 high, so the ratio is 200/320 = 0.625, accepted within
        // 0.03.
        assertEquals(200f / 320f, DocumentArea.getAspectRatio(area, W, H), 0.03f);

        // Both sampled points, 2 pixels in from opposite corners, hold the card grey 220, so the
        // warp took in no dark background.
        edit.perspectiveNativeImage(area, 100, 60);
        Bitmap straightened = edit.getBitmapFromNativeImage();
        assertEquals(100, straightened.getWidth());
        assertEquals(60, straightened.getHeight());
        assertEquals(Color.rgb(220, 220, 220), straightened.getPixel(2, 2));
        assertEquals(Color.rgb(220, 220, 220), straightened.getPixel(97, 57));

        edit.releaseNativeImage();
        assertNull(edit.getBitmapFromNativeImage());
    }

    @Test
    public void areaCheckNeedsAnOverlapOfOver85PercentOfBothAreas() {
        int[] square = {0, 0, 100, 0, 100, 100, 0, 100};
        assertTrue(AreaCheck.check(square, square.clone()));
        // Shifted by 10 the overlap is 90x100 = 9000, 90 percent of each square: accepted; shifted
        // by 20 it is 80 percent: refused.
        assertTrue(AreaCheck.check(square, new int[] {10, 0, 110, 0, 110, 100, 10, 100}));
        assertFalse(AreaCheck.check(square, new int[] {20, 0, 120, 0, 120, 100, 20, 100}));
        // This box holds all of the square, but the overlap of 10000 is only about 69 percent of
        // its 14400, so both areas must pass.
        assertFalse(AreaCheck.check(square, new int[] {0, 0, 120, 0, 120, 120, 0, 120}));
        assertFalse(AreaCheck.check(null, square));
        assertFalse(AreaCheck.check(square, null));
    }

    /**
     * Compares only the first expected.length entries, each within 3 pixels, naming the failing
     * index.
     */
    private static void assertNear(int[] expected, int[] actual) {
        for (int i = 0; i < expected.length; i++) {
            assertEquals("coordinate " + i, expected[i], actual[i], 3);
        }
    }
}
