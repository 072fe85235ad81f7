/*
 * Plain stand-in for the maker's ID card recognition engine and licence validator in
 * libSelvyOCRforIdCard.so, which can't be had and are not rebuilt. The licence validator always
 * refuses and knows no expiry date; the engine fails to initialise and recognises nothing.
 */
#include <jni.h>

#define ENGINE_FAILURE 1
#define TYPE_UNKNOWN (-1)

#define RECOGNIZER(name) Java_com_rallelix_selvyocr_idcard_recognizer_SelvyIDCardRecognizer_##name

JNIEXPORT jboolean JNICALL RECOGNIZER(nIsValidLicense)(JNIEnv *env, jclass clazz, jobject context, jstring licenseFilePath)
{
    return JNI_FALSE;
}

JNIEXPORT jintArray JNICALL RECOGNIZER(nGetExpiredDate)(JNIEnv *env, jclass clazz, jobject context, jstring licenseFilePath)
{
    return NULL;
}

JNIEXPORT jint JNICALL RECOGNIZER(nInitialize)(JNIEnv *env, jobject thiz, jobject context, jstring romPaths, jint option,
                                               jboolean enableRecognizeAddress)
{
    return ENGINE_FAILURE;
}

JNIEXPORT void JNICALL RECOGNIZER(nRecognize)(JNIEnv *env, jobject thiz, jobject image)
{
}

JNIEXPORT jint JNICALL RECOGNIZER(nRecognize2)(JNIEnv *env, jobject thiz, jobject image, jint option, jboolean isLive,
                                               jintArray outputVal)
{
    return ENGINE_FAILURE;
}

JNIEXPORT jint JNICALL RECOGNIZER(nRecognizeRTR)(JNIEnv *env, jobject thiz, jintArray srcData, jint imageWidth,
                                                 jint imageHeight, jint option, jboolean isLive, jintArray outputVal)
{
    return ENGINE_FAILURE;
}

JNIEXPORT void JNICALL RECOGNIZER(nFinalize)(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jint JNICALL RECOGNIZER(nGetType)(JNIEnv *env, jobject thiz)
{
    return TYPE_UNKNOWN;
}

JNIEXPORT jobjectArray JNICALL RECOGNIZER(nGetResult)(JNIEnv *env, jobject thiz, jstring agreementKey)
{
    return NULL;
}

JNIEXPORT jintArray JNICALL RECOGNIZER(nGetRRNRect)(JNIEnv *env, jobject thiz, jint imageWidth, jint imageHeight,
                                                    jboolean isInputImage)
{
    return NULL;
}

JNIEXPORT jintArray JNICALL RECOGNIZER(nGetRRNRectRange)(JNIEnv *env, jobject thiz, jobject image, jboolean isInputImage,
                                                         jint startIdx, jint len)
{
    return NULL;
}

JNIEXPORT jintArray JNICALL RECOGNIZER(nGetPhotoRect)(JNIEnv *env, jobject thiz, jint imageWidth, jint imageHeight, jint type)
{
    return NULL;
}

JNIEXPORT jintArray JNICALL RECOGNIZER(nGetLicenseNumberRect)(JNIEnv *env, jobject thiz, jint imageWidth, jint imageHeight,
                                                              jboolean isInputImage)
{
    return NULL;
}

JNIEXPORT jintArray JNICALL RECOGNIZER(nGetLicenseMiddleNumberRect)(JNIEnv *env, jobject thiz, jobject image,
                                                                    jboolean isInputImage)
{
    return NULL;
}

JNIEXPORT jintArray JNICALL RECOGNIZER(nGetIssuedDateRect)(JNIEnv *env, jobject thiz, jint imageWidth, jint imageHeight,
                                                           jboolean isInputImage)
{
    return NULL;
}

JNIEXPORT jboolean JNICALL RECOGNIZER(nIsValidCard)(JNIEnv *env, jobject thiz, jobject image, jint type, jboolean isInputImage)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL RECOGNIZER(nIsValidResult)(JNIEnv *env, jobject thiz)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL RECOGNIZER(nIsValidRegistrationNumber)(JNIEnv *env, jobject thiz)
{
    return JNI_FALSE;
}
