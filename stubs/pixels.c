/*
 * Replacement for the maker's native image code, shared by both libraries: NV21 to ARGB, grey
 * levels and the blur scores.
 */
#include <stdlib.h>

#include "shared.h"

static int clamp255(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* Rows of the interleaved V/U plane are the width rounded up to even. */
static int uv_stride(int width)
{
    return width + (width & 1);
}

uint8_t *frame_bytes(JNIEnv *env, jbyteArray frame, int count)
{
    uint8_t *bytes = malloc(count + 1);
    (*env)->GetByteArrayRegion(env, frame, 0, count, (jbyte *) bytes);
    if ((*env)->ExceptionCheck(env)) {
        free(bytes);
        return NULL;
    }
    return bytes;
}

int nv21_size(int width, int height)
{
    return width * height + uv_stride(width) * ((height + 1) / 2);
}

void nv21_to_argb(const uint8_t *nv21, int width, int height,
                  int left, int top, int right, int bottom, uint32_t *out)
{
    const uint8_t *vu = nv21 + width * height;
    for (int y = top; y < bottom; y++) {
        for (int x = left; x < right; x++) {
            if (x < 0 || y < 0 || x >= width || y >= height) {
                *out++ = 0xFF000000u;
                continue;
            }
            int lum = nv21[y * width + x];
            const uint8_t *pair = vu + (y / 2) * uv_stride(width) + (x & ~1);
            int v = pair[0] - 128, u = pair[1] - 128;
            /* Full-range BT.601, as a camera's JPEG-range preview frames are. */
            int r = clamp255(lum + ((1436 * v) >> 10));
            int g = clamp255(lum - ((352 * u + 731 * v) >> 10));
            int b = clamp255(lum + ((1815 * u) >> 10));
            *out++ = 0xFF000000u | (uint32_t) r << 16 | (uint32_t) g << 8 | (uint32_t) b;
        }
    }
}

void argb_to_grey(const uint32_t *argb, int count, uint8_t *grey)
{
    for (int i = 0; i < count; i++) {
        uint32_t p = argb[i];
        grey[i] = (uint8_t) ((299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000);
    }
}

double blur_score(const uint8_t *grey, int stride, int left, int top, int right, int bottom,
                  int thumbnail)
{
    int step = 1;
    if (thumbnail) {
        int longer = right - left > bottom - top ? right - left : bottom - top;
        step = longer > 320 ? longer / 320 : 1;
    }
    double sum = 0, sumSquares = 0;
    long count = 0;
    for (int y = top + step; y + step < bottom; y += step) {
        for (int x = left + step; x + step < right; x += step) {
            const uint8_t *p = grey + y * stride + x;
            int laplacian = p[-step] + p[step] + p[-step * stride] + p[step * stride] - 4 * p[0];
            sum += laplacian;
            sumSquares += (double) laplacian * laplacian;
            count++;
        }
    }
    if (count == 0) {
        return 1.0;
    }
    double mean = sum / count;
    double variance = sumSquares / count - mean * mean;
    /* A variance of 100 grey levels squared scores 0.5; sharp photos score far lower. */
    return 100.0 / (100.0 + variance);
}

double high_pass_mean(const uint8_t *grey, int stride, int left, int top, int right, int bottom)
{
    double sum = 0;
    long count = 0;
    for (int y = top + 1; y + 1 < bottom; y++) {
        for (int x = left + 1; x + 1 < right; x++) {
            const uint8_t *p = grey + y * stride + x;
            int neighbours = p[-stride - 1] + p[-stride] + p[-stride + 1] + p[-1] + p[1]
                    + p[stride - 1] + p[stride] + p[stride + 1];
            int response = 8 * p[0] - neighbours;
            sum += response < 0 ? -response : response;
            count++;
        }
    }
    return count == 0 ? 0.0 : sum / count / 8.0;
}
