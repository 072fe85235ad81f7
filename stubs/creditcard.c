/*
 * Replacement for the maker's libSelvyOCRCreditCard.so, which can't be had: the real image and
 * cipher work of SelvyCreditCardRecognizer (preview conversion, blur scores) and of
 * com.rallelix.selvyocr.creditcard.selvycipher.CipherAES. The recognition engine and the licence
 * validator are plain stand-ins, in creditcard_standin.c.
 */
#include <stdlib.h>

#include "shared.h"

#define IMAGE_FORMAT_NV21 17

#define RECOGNIZER(name) Java_com_rallelix_selvyocr_creditcard_recognizer_SelvyCreditCardRecognizer_##name

/* Crops an NV21 frame, end coordinates inclusive, to ARGB; other formats leave outRGB as it is. */
JNIEXPORT void JNICALL RECOGNIZER(nCvtPreview2RGB)(JNIEnv *env, jobject thiz, jbyteArray data, jint width, jint height,
                                                   jint imageFormat, jint startX, jint startY, jint endX, jint endY,
                                                   jintArray outRGB)
{
    int outWidth = endX - startX + 1, outHeight = endY - startY + 1;
    if (data == NULL || outRGB == NULL || imageFormat != IMAGE_FORMAT_NV21 || width <= 0 || height <= 0
            || outWidth <= 0 || outHeight <= 0) {
        return;
    }
    uint8_t *nv21 = frame_bytes(env, data, nv21_size(width, height));
    if (nv21 == NULL) {
        return;
    }
    uint32_t *argb = malloc((size_t) outWidth * outHeight * 4);
    nv21_to_argb(nv21, width, height, startX, startY, endX + 1, endY + 1, argb);
    free(nv21);
    (*env)->SetIntArrayRegion(env, outRGB, 0, outWidth * outHeight, (const jint *) argb);
    free(argb);
}

JNIEXPORT jfloat JNICALL RECOGNIZER(nGetBlurValue)(JNIEnv *env, jobject thiz, jintArray data, jint width, jint height)
{
    if (data == NULL || width <= 0 || height <= 0) {
        return 1.0f;
    }
    uint32_t *argb = malloc((size_t) width * height * 4);
    (*env)->GetIntArrayRegion(env, data, 0, width * height, (jint *) argb);
    if ((*env)->ExceptionCheck(env)) {
        free(argb);
        return 1.0f;
    }
    uint8_t *grey = malloc((size_t) width * height);
    argb_to_grey(argb, width * height, grey);
    free(argb);
    float score = (float) blur_score(grey, width, 0, 0, width, height, 0);
    free(grey);
    return score;
}

/* The Y plane of a preview frame. */
JNIEXPORT jfloat JNICALL RECOGNIZER(nGetBlurValue2)(JNIEnv *env, jobject thiz, jbyteArray yuvData, jint width, jint height)
{
    if (yuvData == NULL || width <= 0 || height <= 0) {
        return 1.0f;
    }
    uint8_t *grey = frame_bytes(env, yuvData, width * height);
    if (grey == NULL) {
        return 1.0f;
    }
    float score = (float) blur_score(grey, width, 0, 0, width, height, 0);
    free(grey);
    return score;
}

JNIEXPORT jbyteArray JNICALL
Java_com_rallelix_selvyocr_creditcard_selvycipher_CipherAES_nEncrypt(JNIEnv *env, jclass clazz, jbyteArray data,
                                                                    jbyteArray key, jbyteArray iv)
{
    return aes_cbc(env, data, key, iv, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_rallelix_selvyocr_creditcard_selvycipher_CipherAES_nDecrypt(JNIEnv *env, jclass clazz, jbyteArray data,
                                                                    jbyteArray key, jbyteArray iv)
{
    return aes_cbc(env, data, key, iv, 0);
}
