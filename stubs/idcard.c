/*
 * Replacement for the maker's libSelvyOCRforIdCard.so, which can't be had: the real image and
 * cipher work behind com.rallelix.selvyimageprocessing (BitmapEdit, BlurDetection, DocumentArea)
 * and com.rallelix.selvycipher.CipherAES. The recognition engine and the licence validator are
 * plain stand-ins, in idcard_standin.c.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "shared.h"

#define FIND_SUCCESS 1
#define FIND_FAIL 2
#define FIND_ORIENTATION_VERTICAL 0x100
#define FIND_ORIENTATION_HORIZONTAL 0x200

/* The native image that a BitmapEdit holds through a direct ByteBuffer. */
typedef struct {
    int32_t width;
    int32_t height;
    uint32_t *pixels; /* ARGB, row by row */
} NativeImage;

static NativeImage *native_image(JNIEnv *env, jobject buffer)
{
    return buffer == NULL ? NULL : (NativeImage *) (*env)->GetDirectBufferAddress(env, buffer);
}

static jobject wrap_pixels(JNIEnv *env, uint32_t *pixels, int width, int height)
{
    NativeImage *image = malloc(sizeof *image);
    image->width = width;
    image->height = height;
    image->pixels = pixels;
    return (*env)->NewDirectByteBuffer(env, image, sizeof *image);
}

static void replace_pixels(NativeImage *image, uint32_t *pixels, int width, int height)
{
    free(image->pixels);
    image->pixels = pixels;
    image->width = width;
    image->height = height;
}

/* A Bitmap's ARGB pixels, read through Bitmap.getPixels; NULL with a pending exception. */
static uint32_t *bitmap_pixels(JNIEnv *env, jobject bitmap, int *width, int *height)
{
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    *width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    *height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    int count = *width * *height;
    jintArray array = (*env)->NewIntArray(env, count);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           array, 0, *width, 0, 0, *width, *height);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    uint32_t *pixels = malloc((size_t) count * 4 + 4);
    (*env)->GetIntArrayRegion(env, array, 0, count, (jint *) pixels);
    return pixels;
}

/* A Bitmap's grey levels; NULL for a null Bitmap or with a pending exception. */
static uint8_t *bitmap_grey(JNIEnv *env, jobject bitmap, int *width, int *height)
{
    uint32_t *pixels = bitmap == NULL ? NULL : bitmap_pixels(env, bitmap, width, height);
    if (pixels == NULL) {
        return NULL;
    }
    uint8_t *grey = malloc((size_t) *width * *height + 1);
    argb_to_grey(pixels, *width * *height, grey);
    free(pixels);
    return grey;
}

/* An ARGB_8888 Bitmap of the pixels; NULL for an empty image. */
static jobject make_bitmap(JNIEnv *env, const uint32_t *pixels, int width, int height)
{
    if (width <= 0 || height <= 0) {
        return NULL;
    }
    jintArray array = (*env)->NewIntArray(env, width * height);
    (*env)->SetIntArrayRegion(env, array, 0, width * height, (const jint *) pixels);
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb8888 = (*env)->GetStaticObjectField(env, configClass,
            (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bitmapClass, create, array, width, height, argb8888);
}

/* The Y plane of a frame, rows bytesPerRow apart; NULL with a pending exception when short. */
static uint8_t *luminance(JNIEnv *env, jbyteArray frame, int width, int height, int bytesPerRow)
{
    return frame_bytes(env, frame, (height - 1) * bytesPerRow + width);
}

/* The area {left, top, right, bottom} clipped to the image, or the whole image for NULL. */
static void blur_area(JNIEnv *env, jintArray area, int width, int height, int box[4])
{
    box[0] = 0;
    box[1] = 0;
    box[2] = width;
    box[3] = height;
    if (area != NULL) {
        jint given[4];
        (*env)->GetIntArrayRegion(env, area, 0, 4, given);
        box[0] = given[0] > 0 ? given[0] : 0;
        box[1] = given[1] > 0 ? given[1] : 0;
        box[2] = given[2] < width ? given[2] : width;
        box[3] = given[3] < height ? given[3] : height;
    }
}

/* Bilinear sample at (x, y), clamped to the image. */
static uint32_t sample(const NativeImage *image, double x, double y)
{
    x = x < 0 ? 0 : (x > image->width - 1 ? image->width - 1 : x);
    y = y < 0 ? 0 : (y > image->height - 1 ? image->height - 1 : y);
    int x0 = (int) x, y0 = (int) y;
    int x1 = x0 + 1 < image->width ? x0 + 1 : x0, y1 = y0 + 1 < image->height ? y0 + 1 : y0;
    double fx = x - x0, fy = y - y0;
    const uint32_t *p = image->pixels;
    uint32_t a = p[y0 * image->width + x0], b = p[y0 * image->width + x1];
    uint32_t c = p[y1 * image->width + x0], d = p[y1 * image->width + x1];
    uint32_t result = 0;
    for (int shift = 0; shift < 32; shift += 8) {
        double top = ((a >> shift) & 0xFF) * (1 - fx) + ((b >> shift) & 0xFF) * fx;
        double bottom = ((c >> shift) & 0xFF) * (1 - fx) + ((d >> shift) & 0xFF) * fx;
        result |= (uint32_t) (top * (1 - fy) + bottom * fy + 0.5) << shift;
    }
    return result;
}

/*
 * Finds a card that stands apart from the background of a grey plane: Otsu's threshold splits
 * the picture, the side that the border does not belong to is the foreground, and its largest
 * 4-connected region clear of the plane's edges gives the corners (top-left, top-right,
 * bottom-right, bottom-left, as x,y pairs relative to the plane's origin), written into
 * foundAreaPoint on success. check asks that the region fill its quadrilateral; the orientation
 * flags of mode ask for a shape wider or taller than it is high or wide.
 */
static int find_card(JNIEnv *env, const uint8_t *grey, int stride, int width, int height, int mode, int check,
                     jintArray foundAreaPoint)
{
    int longer = width > height ? width : height;
    int step = (longer + 399) / 400;
    int w = width / step, h = height / step;
    if (w < 8 || h < 8) {
        return FIND_FAIL;
    }
    int total = w * h;
    uint8_t *small = malloc(total);
    long hist[256] = {0};
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int sum = 0;
            for (int dy = 0; dy < step; dy++) {
                for (int dx = 0; dx < step; dx++) {
                    sum += grey[(y * step + dy) * stride + x * step + dx];
                }
            }
            small[y * w + x] = (uint8_t) (sum / (step * step));
            hist[small[y * w + x]]++;
        }
    }

    double sumAll = 0, sumLow = 0, best = -1, meanLow = 0, meanHigh = 0;
    long countLow = 0;
    int threshold = 0;
    for (int i = 0; i < 256; i++) {
        sumAll += (double) i * hist[i];
    }
    for (int t = 0; t < 255; t++) {
        countLow += hist[t];
        sumLow += (double) t * hist[t];
        if (countLow == 0 || countLow == total) {
            continue;
        }
        double low = sumLow / countLow, high = (sumAll - sumLow) / (total - countLow);
        double between = (double) countLow * (total - countLow) * (high - low) * (high - low);
        if (between > best) {
            best = between;
            threshold = t;
            meanLow = low;
            meanHigh = high;
        }
    }

    double borderSum = 0;
    for (int x = 0; x < w; x++) {
        borderSum += small[x] + small[(h - 1) * w + x];
    }
    for (int y = 1; y < h - 1; y++) {
        borderSum += small[y * w] + small[y * w + w - 1];
    }
    int backgroundBright = borderSum / (2 * w + 2 * (h - 2)) > threshold;

    uint8_t *mask = malloc(total);
    for (int i = 0; i < total; i++) {
        mask[i] = backgroundBright ? small[i] <= threshold : small[i] > threshold;
    }

    int *stack = malloc(sizeof(int) * total);
    int bestCount = 0, bestCorner[4] = {0};
    for (int start = 0; start < total; start++) {
        if (!mask[start]) {
            continue;
        }
        /* Corner candidates: least x+y, most x-y, most x+y, least x-y. */
        int count = 0, top = 0, corner[4] = {start, start, start, start}, touchesEdge = 0;
        mask[start] = 0;
        stack[top++] = start;
        while (top > 0) {
            int i = stack[--top], x = i % w, y = i / w;
            count++;
            touchesEdge |= x == 0 || y == 0 || x == w - 1 || y == h - 1;
            if (x + y < corner[0] % w + corner[0] / w) corner[0] = i;
            if (x - y > corner[1] % w - corner[1] / w) corner[1] = i;
            if (x + y > corner[2] % w + corner[2] / w) corner[2] = i;
            if (x - y < corner[3] % w - corner[3] / w) corner[3] = i;
            int next[4] = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
            for (int k = 0; k < 4; k++) {
                if (next[k] >= 0 && mask[next[k]]) {
                    mask[next[k]] = 0;
                    stack[top++] = next[k];
                }
            }
        }
        if (count > bestCount && !touchesEdge) {
            bestCount = count;
            memcpy(bestCorner, corner, sizeof corner);
        }
    }
    free(stack);
    free(mask);
    free(small);

    /* Too little contrast or too small a region: no card stands apart. */
    if (meanHigh - meanLow < 24 || bestCount < total / 20) {
        return FIND_FAIL;
    }
    double px[4], py[4], area = 0;
    for (int k = 0; k < 4; k++) {
        px[k] = bestCorner[k] % w;
        py[k] = bestCorner[k] / w;
    }
    for (int k = 0; k < 4; k++) {
        area += px[k] * py[(k + 1) % 4] - px[(k + 1) % 4] * py[k];
    }
    area = fabs(area) / 2;
    double quadWidth = hypot(px[1] - px[0], py[1] - py[0]) + hypot(px[2] - px[3], py[2] - py[3]);
    double quadHeight = hypot(px[3] - px[0], py[3] - py[0]) + hypot(px[2] - px[1], py[2] - py[1]);
    if (check && (area <= 0 || bestCount < 0.75 * area)) {
        return FIND_FAIL;
    }
    if (((mode & FIND_ORIENTATION_HORIZONTAL) && quadWidth <= quadHeight)
            || ((mode & FIND_ORIENTATION_VERTICAL) && quadHeight <= quadWidth)) {
        return FIND_FAIL;
    }
    jint corners[8];
    for (int k = 0; k < 4; k++) {
        int x = (int) px[k] * step + step / 2, y = (int) py[k] * step + step / 2;
        corners[2 * k] = x < width ? x : width - 1;
        corners[2 * k + 1] = y < height ? y : height - 1;
    }
    (*env)->SetIntArrayRegion(env, foundAreaPoint, 0, 8, corners);
    return FIND_SUCCESS;
}

static jint find_on_frame(JNIEnv *env, jint mode, jbyteArray nv21, jint w, jint h, jint bytesPerRow,
                          int left, int top, int right, int bottom, jboolean check, jintArray foundAreaPoint)
{
    left = left > 0 ? left : 0;
    top = top > 0 ? top : 0;
    right = right < w ? right : w;
    bottom = bottom < h ? bottom : h;
    if (nv21 == NULL || right <= left || bottom <= top) {
        return FIND_FAIL;
    }
    uint8_t *grey = luminance(env, nv21, w, h, bytesPerRow);
    if (grey == NULL) {
        return FIND_FAIL;
    }
    int result = find_card(env, grey + top * bytesPerRow + left, bytesPerRow, right - left, bottom - top,
                           mode, check, foundAreaPoint);
    free(grey);
    return result;
}

/* ---- com.rallelix.selvyimageprocessing.BitmapEdit ---- */

JNIEXPORT jobject JNICALL
Java_com_rallelix_selvyimageprocessing_BitmapEdit_saveBitmap(JNIEnv *env, jobject thiz, jobject bitmap)
{
    if (bitmap == NULL) {
        return NULL;
    }
    int width, height;
    uint32_t *pixels = bitmap_pixels(env, bitmap, &width, &height);
    return pixels == NULL ? NULL : wrap_pixels(env, pixels, width, height);
}

JNIEXPORT jobject JNICALL
Java_com_rallelix_selvyimageprocessing_BitmapEdit_savePreview(JNIEnv *env, jobject thiz, jbyteArray preview,
                                                             jint width, jint height)
{
    if (preview == NULL || width <= 0 || height <= 0) {
        return NULL;
    }
    uint8_t *nv21 = frame_bytes(env, preview, nv21_size(width, height));
    if (nv21 == NULL) {
        return NULL;
    }
    uint32_t *pixels = malloc((size_t) width * height * 4);
    nv21_to_argb(nv21, width, height, 0, 0, width, height, pixels);
    free(nv21);
    return wrap_pixels(env, pixels, width, height);
}

/* Clockwise; right angles move the pixels exactly, other angles widen the canvas to hold the
 * turned picture, transparent around it. */
JNIEXPORT void JNICALL
Java_com_rallelix_selvyimageprocessing_BitmapEdit_rotateBitmap(JNIEnv *env, jobject thiz, jint degree, jobject buffer)
{
    NativeImage *image = native_image(env, buffer);
    degree = ((degree % 360) + 360) % 360;
    if (image == NULL || degree == 0) {
        return;
    }
    int w = image->width, h = image->height;
    if (degree % 90 == 0) {
        int newWidth = degree == 180 ? w : h, newHeight = degree == 180 ? h : w;
        uint32_t *rotated = malloc((size_t) w * h * 4);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int target = degree == 90 ? x * newWidth + (h - 1 - y)
                        : degree == 180 ? (h - 1 - y) * w + (w - 1 - x)
                        : (w - 1 - x) * newWidth + y;
                rotated[target] = image->pixels[y * w + x];
            }
        }
        replace_pixels(image, rotated, newWidth, newHeight);
        return;
    }
    double c = cos(degree * M_PI / 180), s = sin(degree * M_PI / 180);
    int newWidth = (int) ceil(fabs(w * c) + fabs(h * s) - 1e-9);
    int newHeight = (int) ceil(fabs(w * s) + fabs(h * c) - 1e-9);
    uint32_t *rotated = malloc((size_t) newWidth * newHeight * 4);
    for (int y = 0; y < newHeight; y++) {
        for (int x = 0; x < newWidth; x++) {
            double dx = x + 0.5 - newWidth / 2.0, dy = y + 0.5 - newHeight / 2.0;
            int sx = (int) floor(dx * c + dy * s + w / 2.0), sy = (int) floor(-dx * s + dy * c + h / 2.0);
            rotated[y * newWidth + x] = sx >= 0 && sy >= 0 && sx < w && sy < h ? image->pixels[sy * w + sx] : 0;
        }
    }
    replace_pixels(image, rotated, newWidth, newHeight);
}

/* Keeps [left,right) x [top,bottom), as in Rect, clipped to the image. */
JNIEXPORT void JNICALL
Java_com_rallelix_selvyimageprocessing_BitmapEdit_cropBitmap(JNIEnv *env, jobject thiz, jint left, jint top,
                                                            jint right, jint bottom, jobject buffer)
{
    NativeImage *image = native_image(env, buffer);
    if (image == NULL) {
        return;
    }
    left = left > 0 ? left : 0;
    top = top > 0 ? top : 0;
    right = right < image->width ? right : image->width;
    bottom = bottom < image->height ? bottom : image->height;
    int width = right > left ? right - left : 0, height = bottom > top ? bottom - top : 0;
    uint32_t *cropped = malloc((size_t) width * height * 4 + 4);
    for (int y = 0; y < height; y++) {
        memcpy(cropped + y * width, image->pixels + (top + y) * image->width + left, (size_t) width * 4);
    }
    replace_pixels(image, cropped, width, height);
}

JNIEXPORT void JNICALL
Java_com_rallelix_selvyimageprocessing_BitmapEdit_resizeBitmap(JNIEnv *env, jobject thiz, jint resizeWidth,
                                                              jint resizeHeight, jobject buffer)
{
    NativeImage *image = native_image(env, buffer);
    if (image == NULL || resizeWidth <= 0 || resizeHeight <= 0 || image->width <= 0 || image->height <= 0) {
        return;
    }
    uint32_t *resized = malloc((size_t) resizeWidth * resizeHeight * 4);
    double scaleX = (double) image->width / resizeWidth, scaleY = (double) image->height / resizeHeight;
    for (int y = 0; y < resizeHeight; y++) {
        for (int x = 0; x < resizeWidth; x++) {
            resized[y * resizeWidth + x] = sample(image, (x + 0.5) * scaleX - 0.5, (y + 0.5) * scaleY - 0.5);
        }
    }
    replace_pixels(image, resized, resizeWidth, resizeHeight);
}

/* Maps the quadrilateral (top-left, top-right, bottom-right, bottom-left) onto a
 * resizeWidth x resizeHeight rectangle through the projective map of the unit square. */
JNIEXPORT void JNICALL
Java_com_rallelix_selvyimageprocessing_BitmapEdit_perspectiveBitmap(JNIEnv *env, jobject thiz, jintArray area,
                                                                   jint resizeWidth, jint resizeHeight, jobject buffer)
{
    NativeImage *image = native_image(env, buffer);
    if (image == NULL || area == NULL || resizeWidth <= 0 || resizeHeight <= 0 || image->width <= 0 || image->height <= 0) {
        return;
    }
    jint q[8];
    (*env)->GetIntArrayRegion(env, area, 0, 8, q);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    double x0 = q[0], y0 = q[1], x1 = q[2], y1 = q[3], x2 = q[4], y2 = q[5], x3 = q[6], y3 = q[7];
    double sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3, g = 0, h = 0;
    if (sx != 0 || sy != 0) {
        double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
        double den = dx1 * dy2 - dx2 * dy1;
        if (den != 0) {
            g = (sx * dy2 - dx2 * sy) / den;
            h = (dx1 * sy - sx * dy1) / den;
        }
    }
    double a = x1 - x0 + g * x1, b = x3 - x0 + h * x3, d = y1 - y0 + g * y1, e = y3 - y0 + h * y3;
    uint32_t *warped = malloc((size_t) resizeWidth * resizeHeight * 4);
    for (int y = 0; y < resizeHeight; y++) {
        double v = resizeHeight > 1 ? (double) y / (resizeHeight - 1) : 0;
        for (int x = 0; x < resizeWidth; x++) {
            double u = resizeWidth > 1 ? (double) x / (resizeWidth - 1) : 0;
            double z = g * u + h * v + 1;
            warped[y * resizeWidth + x] = sample(image, (a * u + b * v + x0) / z, (d * u + e * v + y0) / z);
        }
    }
    replace_pixels(image, warped, resizeWidth, resizeHeight);
}

/* The document search of DocumentArea on the held image. */
JNIEXPORT jint JNICALL
Java_com_rallelix_selvyimageprocessing_BitmapEdit_findCompare(JNIEnv *env, jobject thiz, jint mode, jintArray area,
                                                             jobject buffer, jboolean whiteBalance)
{
    NativeImage *image = native_image(env, buffer);
    if (image == NULL || area == NULL) {
        return FIND_FAIL;
    }
    uint8_t *grey = malloc((size_t) image->width * image->height + 1);
    argb_to_grey(image->pixels, image->width * image->height, grey);
    int result = find_card(env, grey, image->width, image->width, image->height, mode, 1, area);
    free(grey);
    return result;
}

JNIEXPORT jobject JNICALL
Java_com_rallelix_selvyimageprocessing_BitmapEdit_getBitmap(JNIEnv *env, jobject thiz, jobject buffer)
{
    NativeImage *image = native_image(env, buffer);
    return image == NULL ? NULL : make_bitmap(env, image->pixels, image->width, image->height);
}

JNIEXPORT void JNICALL
Java_com_rallelix_selvyimageprocessing_BitmapEdit_releaseBitmap(JNIEnv *env, jobject thiz, jobject buffer)
{
    NativeImage *image = native_image(env, buffer);
    if (image != NULL) {
        free(image->pixels);
        free(image);
    }
}

/* ---- com.rallelix.selvyimageprocessing.BlurDetection ---- */

/* Every caller asks for the Laplacian, the one measure here. */
JNIEXPORT jdouble JNICALL
Java_com_rallelix_selvyimageprocessing_BlurDetection_getBlurValue(JNIEnv *env, jclass clazz, jobject bitmap,
                                                                  jintArray foundAreaPoint, jboolean laplacian,
                                                                  jboolean resizeThumbnail)
{
    int width, height, box[4];
    uint8_t *grey = bitmap_grey(env, bitmap, &width, &height);
    if (grey == NULL) {
        return 1.0;
    }
    blur_area(env, foundAreaPoint, width, height, box);
    double score = blur_score(grey, width, box[0], box[1], box[2], box[3], resizeThumbnail);
    free(grey);
    return score;
}

JNIEXPORT jdouble JNICALL
Java_com_rallelix_selvyimageprocessing_BlurDetection_getBlurValue2(JNIEnv *env, jclass clazz, jbyteArray yuvData,
                                                                   jint width, jint height, jintArray foundAreaPoint,
                                                                   jboolean laplacian, jboolean resizeThumbnail)
{
    if (yuvData == NULL || width <= 0 || height <= 0) {
        return 1.0;
    }
    uint8_t *grey = luminance(env, yuvData, width, height, width);
    if (grey == NULL) {
        return 1.0;
    }
    int box[4];
    blur_area(env, foundAreaPoint, width, height, box);
    double score = blur_score(grey, width, box[0], box[1], box[2], box[3], resizeThumbnail);
    free(grey);
    return score;
}

JNIEXPORT jdouble JNICALL
Java_com_rallelix_selvyimageprocessing_BlurDetection_getBlurValue_1convolve3x3(JNIEnv *env, jclass clazz,
                                                                               jobject bitmap, jintArray foundAreaPoint)
{
    int width, height, box[4];
    uint8_t *grey = bitmap_grey(env, bitmap, &width, &height);
    if (grey == NULL) {
        return 0.0;
    }
    blur_area(env, foundAreaPoint, width, height, box);
    double mean = high_pass_mean(grey, width, box[0], box[1], box[2], box[3]);
    free(grey);
    return mean;
}

/* ---- com.rallelix.selvyimageprocessing.DocumentArea ---- */

JNIEXPORT jint JNICALL
Java_com_rallelix_selvyimageprocessing_DocumentArea_findOnPreview(JNIEnv *env, jclass clazz, jint mode,
                                                                  jbyteArray nv21, jint w, jint h, jint bytesPerRow,
                                                                  jboolean whiteBalance, jboolean check,
                                                                  jintArray foundAreaPoint)
{
    return find_on_frame(env, mode, nv21, w, h, bytesPerRow, 0, 0, w, h, check, foundAreaPoint);
}

/* The corners are relative to the crop's top-left. */
JNIEXPORT jint JNICALL
Java_com_rallelix_selvyimageprocessing_DocumentArea_findOnPreviewCrop(JNIEnv *env, jclass clazz, jint mode,
                                                                      jbyteArray nv21, jint w, jint h, jint bytesPerRow,
                                                                      jint cropLeft, jint cropTop, jint cropRight,
                                                                      jint cropBottom, jboolean whiteBalance,
                                                                      jboolean check, jintArray foundAreaPoint)
{
    return find_on_frame(env, mode, nv21, w, h, bytesPerRow, cropLeft, cropTop, cropRight, cropBottom, check,
                         foundAreaPoint);
}

/* Mean height over mean width of the quadrilateral. */
JNIEXPORT jfloat JNICALL
Java_com_rallelix_selvyimageprocessing_DocumentArea_getAspectRatio(JNIEnv *env, jclass clazz, jintArray foundAreaPoint,
                                                                   jint width, jint height)
{
    jint q[8];
    if (foundAreaPoint == NULL || (*env)->GetArrayLength(env, foundAreaPoint) < 8) {
        return 0;
    }
    (*env)->GetIntArrayRegion(env, foundAreaPoint, 0, 8, q);
    double quadWidth = hypot(q[2] - q[0], q[3] - q[1]) + hypot(q[4] - q[6], q[5] - q[7]);
    double quadHeight = hypot(q[6] - q[0], q[7] - q[1]) + hypot(q[4] - q[2], q[5] - q[3]);
    return quadWidth == 0 ? 0 : (jfloat) (quadHeight / quadWidth);
}

/* ---- com.rallelix.selvycipher.CipherAES ---- */

JNIEXPORT jbyteArray JNICALL
Java_com_rallelix_selvycipher_CipherAES_nEncrypt(JNIEnv *env, jclass clazz, jbyteArray data, jbyteArray key, jbyteArray iv)
{
    return aes_cbc(env, data, key, iv, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_rallelix_selvycipher_CipherAES_nDecrypt(JNIEnv *env, jclass clazz, jbyteArray data, jbyteArray key, jbyteArray iv)
{
    return aes_cbc(env, data, key, iv, 0);
}
