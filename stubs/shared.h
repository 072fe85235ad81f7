/*
 * Replacement for the maker's native libraries, which can't be had: helpers shared by
 * libSelvyOCRforIdCard.so and libSelvyOCRCreditCard.so (pixel conversion, blur scores, AES).
 */
#ifndef SELVY_STUBS_SHARED_H
#define SELVY_STUBS_SHARED_H

#include <jni.h>
#include <stdint.h>

/* The first count bytes of a Java byte array; NULL with a pending exception when it is shorter. */
uint8_t *frame_bytes(JNIEnv *env, jbyteArray frame, int count);

/* NV21 (Y plane, then interleaved V/U at half resolution) to opaque ARGB over [left,right) x
 * [top,bottom); pixels outside the frame come out black. */
void nv21_to_argb(const uint8_t *nv21, int width, int height,
                  int left, int top, int right, int bottom, uint32_t *out);

/* Bytes that an NV21 frame of this size holds. */
int nv21_size(int width, int height);

/* Luminance of ARGB pixels. */
void argb_to_grey(const uint32_t *argb, int count, uint8_t *grey);

/* Blur score in [0,1], higher is blurrier, from the variance of the Laplacian over
 * [left,right) x [top,bottom) of a grey plane; 1.0 for an area too small to measure.
 * thumbnail: measure on every n-th pixel, so that the longer side is about 320 samples. */
double blur_score(const uint8_t *grey, int stride, int left, int top, int right, int bottom,
                  int thumbnail);

/* Mean absolute response of a 3x3 high-pass filter (centre less its neighbours' mean), in grey
 * levels. */
double high_pass_mean(const uint8_t *grey, int stride, int left, int top, int right, int bottom);

/* AES-256-CBC with PKCS#7 padding; NULL for a wrong key or IV length or a failed decryption. */
jbyteArray aes_cbc(JNIEnv *env, jbyteArray data, jbyteArray key, jbyteArray iv, int encrypt);

#endif
