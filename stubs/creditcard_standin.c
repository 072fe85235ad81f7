/*
 * Plain stand-in for the maker's credit card recognition engine and licence validator in
 * libSelvyOCRCreditCard.so, which can't be had and are not rebuilt. The licence validator always
 * refuses and knows no expiry date; the engine fails to initialise and recognises nothing.
 */
#include <jni.h>

#define ENGINE_FAILURE 1

#define RECOGNIZER(name) Java_com_rallelix_selvyocr_creditcard_recognizer_SelvyCreditCardRecognizer_##name

JNIEXPORT jboolean JNICALL RECOGNIZER(nIsValidLicense)(JNIEnv *env, jclass clazz, jobject context, jstring licensePath)
{
    return JNI_FALSE;
}

JNIEXPORT jintArray JNICALL RECOGNIZER(nGetExpiredDate)(JNIEnv *env, jclass clazz, jobject context, jstring licensePath)
{
    return NULL;
}

JNIEXPORT jint JNICALL RECOGNIZER(nInitialize)(JNIEnv *env, jobject thiz, jobject context, jstring textRomFile,
                                               jstring charRomFile, jstring dcRomFile, jint analData)
{
    return ENGINE_FAILURE;
}

JNIEXPORT jint JNICALL RECOGNIZER(nRecognize)(JNIEnv *env, jobject thiz, jintArray data, jint width, jint height,
                                              jobjectArray outputs)
{
    return ENGINE_FAILURE;
}

JNIEXPORT void JNICALL RECOGNIZER(nFinalize)(JNIEnv *env, jobject thiz)
{
}
